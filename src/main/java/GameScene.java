/*
 * Drives one scene of the game. runLoop builds the shared panels and calls initialize, which asks
 * the subclass to loadLevel and reset. It then plays an intro or restores a save, repeats input,
 * timing and advance until finished is set, and ends with an outro. Subclasses plug in through
 * loadLevel, reset, advance, processInput, render, readMap and getSaveData. drawScene is the paint
 * side: it reads the fields that the loop and chooseOption write (mode, busy, choiceActive,
 * dialogText, choiceIndex), so the modal menus draw themselves through repaintNow while their own
 * loops run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScene {

	/**
	 * Ticks elapsed this frame, capped at 80 by runLoop; added to totalTime and subtracted from
	 * delay and timeLeft.
	 */
	public int frameTime;
    /**
     * While positive, panelLeft is shown; runLoop counts it down by frameTime.
     */
    public int delay;
	public int speed;
	public int timeLeft;
	public int totalTime;
    public int offsetX;
    public int offsetY;
	public MenuPanel panelLeft;
	public MenuPanel panelRight;
	public MenuPanel panelBottom;
	public TileMapView world;
	public int currentKey;
	/**
	 * Lines that option text refers to with '#' plus a digit; runMenu and GameScreen put the sound
	 * label in row 0.
	 */
	public char[][] glyphs;
	public Image overlay;
	public short[] overlayPos;
	/**
	 * Number of copies of the overlayPos region drawn in a centered row at the bottom while mode
	 * is 1.
	 */
	public int overlayCount;
	public boolean showBoard;
	public char[] dialogText;
	public InputCanvas input;
	public boolean finished;
	public boolean needsClear;
	public int cursor;
	public int result;
	public boolean success;
	public int choiceIndex;
	public int level;
	public int choiceCount;
	/**
	 * Nonzero while chooseOption runs; tells drawScene to draw the current option.
	 */
	public int choiceActive;
	public int dialogX;
	public int dialogY;
	public MenuPanel choiceCursor;
	/**
	 * Set while runMenu is open, so drawScene tiles the overlay image over the scene.
	 */
	public boolean busy;
	public char[] hint;
	public int hintX;
	public int hintY;
	/**
	 * runLoop sets 0 before play, 1 during play and 2 after it; drawScene draws overlay tiles in 1
	 * and the panels and hud in 0 and 2.
	 */
	public int mode;
	public int phase;
	public boolean paused;
	public MenuPanel hud;

	{
		needsClear = true;
		speed = 50;
		overlayCount = 0;
		busy = false;
		choiceActive = 0;
		showBoard = true;
		paused = false;
	}

	/**
	 * Draws count copies of the region described by tiles in a row centered on x, with step pixels
	 * between copies and the top edge at y - tiles[3]; tiles[2] is each copy's advance. With count
	 * 3, tiles[2] 10 and step 4 the row is 3*10+2*4 = 38 wide, so drawing starts at x-19.
	 */
	public static void drawTiles(Graphics graphics, Image image, short[] tiles, int count, int x, int y, int step) {
		int startX = x - (tiles[2] * count + step * (count - 1)) / 2;
		GameEngine.clipToScreen(graphics);
		for (int k = 1; k <= count; k++) {
			Actor.drawRegionRect(image, graphics, tiles, 0, startX, y - tiles[3], 20);
			startX += tiles[2] + step;
		}
	}

	/**
	 * Ends the play loop with result 0, which runLoop treats as a normal finish and follows with
	 * the outro when level >= 0.
	 */
	public final void setSuccess(boolean success) {
		this.success = success;
		finished = true;
		result = 0;
	}

	public final void setPosition(int magnitude, int angle) {
		offsetX = (int) GameEngine.scaleBySin(magnitude, angle);
		offsetY = (int) GameEngine.scaleByCos(magnitude, angle);
	}

	/**
	 * The shift binds after the addition, so the whole sum is halved: start 2, step 1, count 4
	 * gives (8+16)>>1 = 12.
	 */
	public static int sumSeries(int start, int step, int count) {
		return start * count + step * count * count >> 1;
	}

	/**
	 * Shows three consecutive text entries from start in the hud, waiting for fire or left soft
	 * key (mask 96) after each; a left soft key (64) skips the rest.
	 */
	public final void playSequence(int start) {
		for (int k = 0; k < 3; k++) {
			hud.title = GameEngine.textTable[start + k];
			input.repaintNow();
			if (input.waitFor(0, 96) == 64) {
				return;
			}
		}
	}

	/**
	 * Returns 0 after setSuccess, the runMenu choice when that is positive, 5 when an exception
	 * ends the scene, and otherwise -1.
	 */
	public final int runLoop(byte[] saveData) throws Exception {
		// Stays -1 unless setSuccess, runMenu or the exception handler changes it.
		result = -1;
		panelRight = GameEngine.createPanel();
		panelBottom = GameEngine.createPanel();
		hud = GameEngine.createPanel();
		panelLeft = GameEngine.createPanel();
		panelRight.setSize(211, 42);
		panelRight.setPosition(GameEngine.centerX, GameEngine.bottomY);
		panelBottom.setSize(211, 42);
		panelBottom.setPosition(GameEngine.centerX, GameEngine.baseY);
		hud.setSize(211, 168);
		hud.setPosition(GameEngine.centerX, GameEngine.centerY);
		// Five rows, so '#' references in option text can use digits 0 to 4.
		glyphs = new char[5][];
		try {
			initialize();
			GameEngine.resetTimer();
			GameEngine.resetCanvasFlag();
			// A fresh start shows the intro in mode 0 for scenes with level >= 0; save data is
			// restored through readMap instead and skips the intro.
			if (saveData == null) {
				if (level >= 0) {
					GameEngine.state = 0;
					mode = 0;
					panelRight.title = GameEngine.textTable[33];
					panelBottom.title = GameEngine.textTable[9];
					advance(0);
					playSequence(28);
				}
			} else {
				readMap(saveData);
			}
			mode = 1;
			GameEngine.resetCanvasFlag();
			// totalTime counts only time spent in the play loop.
			totalTime = 0;
			needsClear = true;
			while (!finished) {
				int keys = input.takeKeys();
				if (showBoard) {
					GameEngine.state = 5;
					// 192 is both soft keys (64|128); either one opens the pause menu while
					// showBoard is set.
					if ((keys & 192) != 0) {
						result = runMenu();
						GameEngine.state = 0;
						// The returned ticks are discarded, so the next frameTime does not include
						// time spent in the menu.
						GameEngine.getTickDelta();
						GameEngine.resetCanvasFlag();
						// A positive choice (3 or 4 from runMenu) leaves the scene with that
						// result; 0 resumes play.
						if (result > 0) {
							break;
						}
						needsClear = true;
					}
				}
				frameTime = GameEngine.getTickDelta();
				// The cap keeps a long stall from advancing the scene by more than 80 in one step.
				if (frameTime > 80) {
					frameTime = 80;
				}
				totalTime += frameTime;
				delay -= frameTime;
				if (delay > 0) {
					panelLeft.visible = true;
				} else {
					panelLeft.visible = false;
				}
				int action = processInput(keys);
				// Clears the bits processInput returned, so a held key is not reported again next
				// frame.
				input.wasPressed(action);
				if (!finished) {
					timeLeft -= frameTime;
					advance(frameTime);
				}
				// When paused is set, the repaint runs with input.ready true, then the game is
				// saved from getSaveData and the flag is cleared.
				if (paused) {
					input.ready = true;
				}
				input.repaintNow();
				if (paused) {
					input.ready = false;
					GameEngine.saveGame(getSaveData());
					paused = false;
				}
				GameEngine.sleep(2L);
			}
			// The outro runs only after a normal finish (result 0) with level >= 0; it shows text
			// chosen by success and waits for fire.
			if (result == 0 && level >= 0) {
				GameEngine.state = 0;
				mode = 2;
				GameEngine.resetCanvasFlag();
				advance(0);
				panelRight.title = GameEngine.textTable[success ? 6 : 7];
				hud.title = GameEngine.textTable[success ? 32 : 31];
				panelBottom.title = GameEngine.textTable[10];
				input.repaintNow();
				input.waitFor(0, 32);
			}
		} catch (Exception ex) {
			// Any exception during setup or play ends the scene with result 5.
			result = 5;
		}
		return result;
	}

	public void readMap(byte[] data) throws Exception {
	}

	public byte[] getSaveData() throws Exception {
		return null;
	}

	// Options are separated by 'N'; an option starting with 'I' is skipped while scrolling.
	public final int chooseOption(char[] options, int index, int x, int y, int maxChoices, int hintX, int hintY, boolean animate, boolean cancellable, char[] hintText) {
		choiceActive = 1;
		dialogText = options;
		choiceCount = 1;
		choiceIndex = index;
		dialogX = x;
		dialogY = y;
		this.hintX = hintX;
		this.hintY = hintY;
		hint = hintText;
		if (cancellable) {
			GameEngine.state = 2;
		}
		for (int k = 0; k < options.length; k++) {
			if (options[k] == 'N') {
				choiceCount++;
			}
		}
		if (maxChoices != 0 && choiceCount > maxChoices) {
			choiceCount = maxChoices + 1;
		}
		// 102 covers up, down, fire and left soft key; a key already held is ignored until
		// released.
		input.setMask(102);
		int key = 0;
		GameEngine.getTickDelta();
		choiceCursor = GameEngine.createPanel();
		choiceCursor.setSize(hintX, hintY);
		choiceCursor.setPosition(x, y);
		while ((key & 32) == 0) {
			int tick = GameEngine.getTickDelta();
			if (animate) {
				advance(tick);
			}
			if (((key = input.pollKeys()) & 2) != 0) {
				input.setMask(102);
				choiceIndex--;
				if (choiceIndex < 0) {
					choiceIndex = 0;
				} else if (options[indexOfNth(options, choiceIndex)] == 'I') {
					choiceIndex += choiceIndex > 0 ? -1 : 1;
				}
			}
			if ((key & 4) != 0) {
				input.setMask(102);
				choiceIndex++;
				if (choiceIndex >= choiceCount) {
					choiceIndex = choiceCount - 1;
				} else if (options[indexOfNth(options, choiceIndex)] == 'I') {
					choiceIndex += choiceIndex < choiceCount - 1 ? 1 : -1;
				}
			}
			if (cancellable && (key & 64) != 0) {
				choiceIndex = -1;
				break;
			}
			input.repaintNow();
			GameEngine.sleep(2L);
		}
		// Clearing these stops drawScene from painting the dialog.
		choiceCursor = null;
		choiceActive = 0;
		dialogText = null;
		return choiceIndex;
	}

	/**
	 * Returns the index just after the nth 'N', 0 for n = 0, or -1 when there are fewer than n
	 * separators. For "abNcdNe" and n = 2 it finds 'N' at 2, moves to 3, finds 'N' at 5 and
	 * returns 6.
	 */
	public static int indexOfNth(char[] chars, int n) {
		int index = 0;
		for (int count = 0; count < n && index != -1; count++) {
			if ((index = GameEngine.indexOfChar(chars, 'N', index)) != -1) {
				index++;
			}
		}
		return index;
	}

	public final int runMenu() {
		busy = true;
		int choice = 0;
		int index = 0;
		int picked;
		do {
			glyphs[0] = GameEngine.soundOn ? GameEngine.textTable[13] : GameEngine.textTable[12];
			// A positive pick from text 19 is raised by one to match the numbering used for text
			// 20 below, so 1 there acts as 2 here.
			int textId = level >= 0 ? 20 : 19;
			index = picked = chooseOption(GameEngine.textTable[textId], index, GameEngine.centerX, GameEngine.centerY, 0, 170, 74, false, true, null);
			if (textId == 19 && picked > 0) {
				picked++;
			}
			// 0 or -1 (cancel) closes the menu; -1 is returned as 0, so runLoop resumes play.
			if (picked <= 0) {
				break;
			}
			// Replays the intro sequence with the menu overlay off, then restores mode.
			if (picked == 1) {
				int savedMode = mode;
				busy = false;
				mode = 0;
				panelBottom.title = GameEngine.textTable[8];
				playSequence(28);
				mode = savedMode;
				busy = true;
			}
			if (picked == 2) {
				GameEngine.setSoundEnabled(!GameEngine.soundOn);
			}
		} while (picked != 3 && picked != 4 || chooseOption(GameEngine.textTable[18], 0, GameEngine.centerX, GameEngine.centerY, 0, 170, 104, false, true, GameEngine.textTable[picked == 3 ? 17 : 16]) != 0);
		busy = false;
		if (picked == -1) {
			picked = 0;
		}
		return picked;
	}

	public final void initialize() throws Exception {
		// loadLevel runs only while world is null; if it leaves world null, an empty TileMapView
		// is used.
		if (world == null) {
			loadLevel();
			if (world == null) {
				world = new TileMapView();
			}
		}
		world.reset();
		phase = 0;
		if (world != null) {
			world.setCamera(0, 0);
		}
		// Subclass reset runs after the camera is zeroed and before sprites and widgets are
		// finished.
		reset();
		finished = false;
		world.finishSprites();
		world.finishWidgets();
	}

	public final void updateSprites(int delta) {
		for (int k = 0; k < world.sprites.length; k++) {
			world.sprites[k].advance(delta);
		}
	}

	public final void updateButtons(int delta) {
		for (int k = 0; k < world.widgets.length; k++) {
			world.widgets[k].update(delta);
		}
	}

	public int getKeyState() {
		return currentKey;
	}

	public void collide(Actor[] actors) {
	}

	public abstract void loadLevel() throws Exception;

	public abstract void reset();

	/**
	 * Default per-frame step: sprites, then widgets, then collide over the sprites.
	 */
	public void advance(int delta) {
		updateSprites(delta);
		updateButtons(delta);
		collide(world.sprites);
	}

	public int processInput(int keys) {
		return 0;
	}

	public final void drawPanels(Graphics graphics, boolean framed) {
		GameEngine.drawFrame(graphics, framed ? 0 : 1);
		panelRight.paint(graphics);
		panelBottom.paint(graphics);
	}

	public final void drawScene(Graphics graphics) {
		// The full black clear happens once after needsClear is set, not every frame.
		if (needsClear) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			needsClear = false;
		}
		render(graphics);
		if (panelLeft.visible) {
			panelLeft.paint(graphics);
		}
		if (mode == 1) {
			if (overlayCount > 0 && overlay != null) {
				drawTiles(graphics, overlay, overlayPos, overlayCount, GameEngine.centerX, GameEngine.screenHeight, 4);
			}
		} else if (mode == 0 || mode == 2) {
			drawPanels(graphics, true);
			hud.paint(graphics);
		}
		// Drawn after the scene and panels so it covers them, but before the dialog text.
		if (busy) {
			GameEngine.tileImage(graphics, GameEngine.overlayImage, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		}
		if (choiceActive > 0) {
			// The current option spans from just after the choiceIndex-th 'N' up to the next 'N'
			// or the end of the text.
			int start = indexOfNth(dialogText, choiceIndex);
			int end;
			if ((end = GameEngine.indexOfChar(dialogText, 'N', start)) == -1) {
				end = dialogText.length;
			}
			int textY = dialogY;
			if (hintX > 0 && hintY > 0) {
				choiceCursor.paint(graphics);
				if (hint != null) {
					// The hint sits above the option by a height derived from hintY, and the
					// option moves down by the same amount.
					int hintHeight = GameEngine.multiplyFixed(hintY, 200);
					GameEngine.drawTextBlock(graphics, hint, 0, 0, GameEngine.screenHeight, dialogX, textY - hintHeight, 3, 0, 18, 0);
					textY += hintHeight;
				}
			}
			int length = end - start;
			// "#<digit>" refers to a line in glyphs
			if (dialogText[start] == '#') {
				// The character after '#' minus '0' gives the glyphs row.
				int row = dialogText[start + 1] - 48;
				GameEngine.drawText(0, graphics, glyphs[row], dialogX, textY, 3, 0, 0);
			} else {
				GameEngine.drawGlyphs(0, graphics, dialogText, start, start, length, dialogX, textY, 3, 0, 0);
			}
			// Arrows 17 pixels above and below show that earlier or later options exist.
			if (choiceIndex > 0) {
				GameEngine.drawText(0, graphics, GameEngine.leftAngleChars, dialogX, textY - 17, 3, 0, 0);
			}
			if (choiceIndex < choiceCount - 1) {
				GameEngine.drawText(0, graphics, GameEngine.rightAngleChars, dialogX, textY + 17, 3, 0, 0);
			}
		}
	}

	public void render(Graphics graphics) {
		world.paint(graphics);
	}
}
