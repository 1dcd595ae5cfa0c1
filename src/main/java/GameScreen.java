/*
 * A menu-style scene whose behaviour depends on kind. Kind 0 draws a background image with a
 * blinking prompt and opens the main menu on fire. Kind 1 shows three panels built from the save
 * slots over a scrolling background and closes on fire or left soft key. Kind 3 steps through rows
 * of buffer on fire or a soft key. Because level is -1 and showBoard is off, runLoop skips its
 * intro and outro and soft keys do not open the pause menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScene {

	public int frameCount;
	public char[] buffer;
	public int counter;
	public int kind;
	public Image background;
    public MenuPanel promptPanel;
    public MenuPanel[] sprites;
    public int selection;
	public Actor menu;
	public int rowStart;
	public int state;
    public int menuHeight;
    public int menuY;

	{
		sprites = new MenuPanel[3];
	}

	public GameScreen(int mode) {
		kind = mode;
		menuHeight = GameEngine.multiplyFixed(GameEngine.screenHeight, 150);
		menuY = GameEngine.multiplyFixed(GameEngine.screenHeight, 900);
		// menuHeight is rounded down to an even number.
		menuHeight -= menuHeight % 2;
	}

	@Override
	public final void advance(int delta) {
		// Only counts time here; it drives the blinking of the prompt.
		frameCount += delta;
	}

	@Override
	public final int processInput(int keys) {
		int result = keys;
		// 224 is fire and both soft keys. When counter passes the last row, findRowStart fails,
		// the previous row is kept and the scene finishes.
		if (kind == 3 && (keys & 224) != 0) {
			counter++;
			int prevRowStart = rowStart;
			rowStart = GameEngine.findRowStart(buffer, 0, counter);
			if (rowStart < 0) {
				rowStart = prevRowStart;
				finished = true;
			}
		}
		if (kind == 0) {
			// The menu starts on entry 1 when extra data exists, otherwise on 0.
			state = GameEngine.hasExtraData ? 1 : 0;
			if ((keys & 32) != 0) {
				int choice = state;
				do {
					phase = 1;
					GameEngine.state = 0;
					glyphs[0] = GameEngine.textTable[GameEngine.soundOn ? 13 : 12];
					choice = chooseOption(GameEngine.textTable[14], choice, GameEngine.centerX, menuY, 0, 108, menuHeight, true, false, null);
					// getLineStart turns the menu index into a state code. 2 toggles sound and
					// reopens the menu; 0, or 1 without extra data, asks a follow-up from text 21
					// where cancel goes back; 3 always reopens the menu; 6 needs confirmation from
					// text 18.
					state = GameEngine.getLineStart(15, choice);
					if (state == 2) {
						GameEngine.setSoundEnabled(!GameEngine.soundOn);
						GameEngine.playSound(0);
						continue;
					}
					if (state == 0 || state == 1 && !GameEngine.hasExtraData) {
						selection = chooseOption(GameEngine.textTable[21], 1, GameEngine.centerX, menuY, 0, 108, menuHeight, true, true, null);
						if (selection == -1) {
							continue;
						}
					}
					if (state != 3 && (state != 6 || chooseOption(GameEngine.textTable[18], 0, GameEngine.centerX, GameEngine.centerY, 0, 170, 104, true, true, GameEngine.textTable[16]) == 0)) {
						break;
					}
				} while (true);
				// state and selection hold the outcome when the scene finishes.
				finished = true;
			}
		}
		// 96 is fire or left soft key.
		if (kind == 1 && (keys & 96) != 0) {
			finished = true;
		}
		return result;
	}

	@Override
	public final void reset() {
		frameCount = 0;
		rowStart = 0;
		GameEngine.state = 0;
		if (kind == 0) {
			menu = new Actor();
			menu.setPosition(0, 0);
		}
		if (kind == 1) {
			GameEngine.state = 2;
		}
	}

	@Override
	public final void loadLevel() throws Exception {
		// A negative level makes runLoop skip its intro and outro and makes runMenu use text 19.
		level = -1;
		promptPanel = GameEngine.createPanel();
		showBoard = false;
		if (kind == 1) {
			panelRight.title = GameEngine.textTable[1];
			panelBottom.title = GameEngine.textTable[8];
			background = GameEngine.reader.getSectionImage(24);
			short[] anchors = {6, 3, 10};
			short[] fonts = {0, 1, 1};
			short[] offsets = {100, 420, 940};
			short[] padX = {0, 3, 0};
			short[] padY = {0, 0, -2};
			// Panels are spaced evenly: with a screen height of 320 and baseX 100, margin is 60
			// and the rows sit at 100, 160 and 220.
			int baseX = GameEngine.multiplyFixed(GameEngine.screenHeight, 340);
			int margin = (GameEngine.screenHeight - 2 * baseX) / 2;
			for (int i = 0; i < 3; i++) {
				sprites[i] = GameEngine.createPanel();
				sprites[i].setSize(GameEngine.screenWidth, 0);
				sprites[i].framed = false;
				sprites[i].itemPadX = padX;
				sprites[i].itemPadY = padY;
				sprites[i].setPosition(GameEngine.centerX, baseX + margin * i);
				char[] empty = "".toCharArray();
				// Each panel shows a title, a blank line and the slot's number.
				char[][] lines = {GameEngine.textTable[22 + i], empty, GameEngine.intToChars(GameEngine.saveSlots[i])};
				sprites[i].setItems(lines, fonts, offsets, anchors);
			}
		}
		if (kind == 0) {
			background = GameEngine.reader.loadImage("sp.png");
			promptPanel.title = GameEngine.textTable[0];
			promptPanel.setSize(108, menuHeight);
			promptPanel.setPosition(GameEngine.centerX, menuY);
			GameEngine.playSound(0);
		}
	}

	@Override
	public final void render(Graphics graphics) {
		if (kind == 1) {
			GameEngine.drawScrolling(graphics, background, 80, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			drawPanels(graphics, false);
			for (int i = 0; i < 3; i++) {
				sprites[i].paint(graphics);
			}
		}
		if (kind == 0) {
			GameEngine.clipToScreen(graphics);
			int offsetY = 0;
			// The image is centered horizontally (anchor 17 is HCENTER|TOP), and vertically when
			// it is shorter than the screen. Black fills the screen only when the image is also
			// narrower.
			if (background.getHeight() < GameEngine.screenHeight) {
				offsetY = (GameEngine.screenHeight - background.getHeight()) / 2;
			}
			if (offsetY > 0 && background.getWidth() < GameEngine.screenWidth) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			}
			graphics.drawImage(background, GameEngine.centerX, offsetY, 17);
			// The prompt shows for 1600 of every 3000 ticks of frameCount, and only before the
			// menu has opened (phase 0).
			if (phase == 0 && frameCount % 3000 < 1600) {
				promptPanel.paint(graphics);
			}
		}
	}
}
