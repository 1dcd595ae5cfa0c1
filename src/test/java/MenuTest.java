/*
 * Covers the way from launch to the main menu and then each menu option. Intro frames are timed by
 * polling canvas fields every 10 ms, and dialogs are steered with Phone.choose. The text a screen
 * shows is checked by the identity of its textTable array, except the title prompt, which is
 * compared by content.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The intro, the story, the sound question, the title screen and the main menu. */
public class MenuTest {

	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void startShowsFourIntroFramesCentredOnTheirColoursFullScreen() {
		Phone.start();
		// View 5 is the intro, and the screen size comes from the emulator's 240 x 320 resizable
		// device.
		Phone.until(() -> Phone.canvas().view == 5, 3000);
		assertEquals(240, GameEngine.screenWidth);
		assertEquals(320, GameEngine.screenHeight);
		long[] shown = new long[4];
		int[] colours = {0x000000, 0x202060, 0x602020, 0x000000};
		Object last = null;
		int frame = -1;
		while (Phone.canvas().view != 15) {
			GameCanvas canvas = Phone.canvas();
			Object image = canvas.image;
			// A different image object marks a new frame; the time it first appears is kept to
			// measure how long each frame stays.
			if (image != null && image != last && canvas.view == 5) {
				last = image;
				shown[++frame] = System.currentTimeMillis();
				// During the intro, scrollPos holds the frame's background colour.
				assertEquals(colours[frame], canvas.scrollPos);
			}
			Phone.sleep(10);
		}
		assertEquals(3, frame);
		for (int i = 1; i < 4; i++) {
			long gap = shown[i] - shown[i - 1];
			// Each of the four frames must stay between 1.5 and 3 seconds.
			assertTrue("frame " + i + " after " + gap + " ms", gap > 1500 && gap < 3000);
		}
		// The frame image is drawn 50 px left of the screen centre.
		assertEquals(GameEngine.centerX - 50, Phone.canvas().imageX);
	}

	@Test
	public void storyShowsOneRowPerKeyOrAfterFifteenSeconds() {
		Phone.start();
		Phone.until(() -> Phone.canvas().view == 15, 15000);
		assertEquals(GameEngine.textTable[4], Phone.canvas().text);
		assertEquals(0, Phone.canvas().scrollPos);
		Phone.press(Phone.FIRE);
		// One tap shows the next row at once, checked with no wait beyond the tap's own sleeps.
		assertEquals(1, Phone.canvas().scrollPos);
		// Without a key, the next row appears within 16 s, so the automatic advance is allowed
		// about fifteen seconds.
		Phone.until(() -> Phone.canvas().scrollPos == 2, 16000);
		Phone.press(Phone.FIRE);
		// A tap after that leaves the story for the sound question, view 14.
		Phone.until(() -> Phone.canvas().view == 14, 2000);
	}

	@Test
	public void soundQuestionLeftSoftKeySaysNo() {
		Phone.start();
		Phone.toTitle(false);
		assertFalse(GameEngine.soundOn);
	}

	@Test
	public void soundQuestionRightSoftKeySaysYes() {
		Phone.start();
		Phone.toTitle(true);
		assertTrue(GameEngine.soundOn);
	}

	@Test
	public void titleBlinksItsPromptAndFireOpensTheMenu() {
		Phone.start();
		Phone.toTitle(false);
		GameScreen title = (GameScreen) Phone.scene();
		// The title background spans the full 240 px width, and its prompt matches text 0 by
		// content.
		assertEquals(240, title.background.getWidth());
		assertArrayEquals(GameEngine.textTable[0], title.promptPanel.title);
		int before = title.frameCount;
		Phone.sleep(300);
		// frameCount keeps rising while no key is pressed, so the title keeps animating.
		assertTrue(title.frameCount > before);
		assertEquals(0, title.phase);
		Phone.press(Phone.FIRE);
		Phone.until(() -> title.choiceActive > 0, 2000);
		// Fire moves the title to phase 1 and opens the menu (text 14) with its cursor on option
		// 0.
		assertEquals(1, title.phase);
		assertSame(GameEngine.textTable[14], title.dialogText);
		assertEquals(0, title.choiceIndex);
		// An option that starts with 'I' is passed over both ways.
		GameEngine.textTable[14][GameScene.indexOfNth(GameEngine.textTable[14], 1)] = 'I';
		// With option 1 starting with 'I', down goes from 0 to 2 and up from 2 back to 0.
		Phone.press(Phone.DOWN);
		assertEquals(2, title.choiceIndex);
		Phone.press(Phone.UP);
		assertEquals(0, title.choiceIndex);
	}

	@Test
	public void soundLineSwitchesSoundAndShowsIt() {
		Phone.start();
		Phone.toMenu(false);
		Phone.choose(2);
		Phone.until(() -> GameEngine.soundOn, 2000);
		// The menu reopens after the change, and only then is its first glyph row checked: text 13
		// with sound on, text 12 with it off.
		Phone.until(() -> Phone.scene().choiceActive > 0, 2000);
		assertSame(GameEngine.textTable[13], Phone.scene().glyphs[0]);
		Phone.choose(2);
		Phone.until(() -> !GameEngine.soundOn, 2000);
		Phone.until(() -> Phone.scene().choiceActive > 0, 2000);
		assertSame(GameEngine.textTable[12], Phone.scene().glyphs[0]);
	}

	@Test
	public void newGameAsksTheDifficultyWhichTheLeftSoftKeyCancels() {
		Phone.start();
		Phone.toMenu(false);
		GameScene menu = Phone.scene();
		Phone.choose(0);
		Phone.until(() -> menu.dialogText == GameEngine.textTable[21], 2000);
		// The difficulty dialog opens with its cursor on option 1, and the left soft key cancels
		// back to the menu.
		assertEquals(1, menu.choiceIndex);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> menu.dialogText == GameEngine.textTable[14], 2000);
		Phone.choose(0);
		Phone.until(() -> menu.dialogText == GameEngine.textTable[21], 2000);
		Phone.choose(2);
		Phone.until(() -> Phone.scene() instanceof GameLevel, 5000);
		// Choosing difficulty 2 starts a level whose cursor is 2 and stores 2 as the saved level.
		assertEquals(2, Phone.scene().cursor);
		assertEquals(2, GameEngine.savedLevel);
	}

	@Test
	public void continueWithNothingSavedStartsANewGame() {
		Phone.start();
		Phone.toMenu(false);
		GameScene menu = Phone.scene();
		// Phone.start cleared any save, so continue falls back to the difficulty dialog, and
		// option 0 starts a new game with no extra data.
		Phone.choose(1);
		Phone.until(() -> menu.dialogText == GameEngine.textTable[21], 2000);
		Phone.choose(0);
		Phone.until(() -> Phone.scene() instanceof GameLevel, 5000);
		assertNull(GameEngine.extraData);
		assertEquals(0, GameEngine.savedLevel);
	}

	@Test
	public void highScoresShowTheThreeSlotsUntilFire() {
		Phone.start();
		Phone.toMenu(false);
		// The slot is set after the menu is open, so the score screen must read the live statics
		// when it is built.
		GameEngine.saveSlots[1] = 42;
		Phone.choose(3);
		Phone.until(() -> Phone.scene() instanceof GameScreen && ((GameScreen) Phone.scene()).kind == 1, 3000);
		GameScreen scores = (GameScreen) Phone.scene();
		Phone.until(() -> scores.sprites[2] != null, 2000);
		for (int i = 0; i < 3; i++) {
			// Row i is labelled with text 22 + i, and its third item holds the score as decimal
			// text.
			assertSame(GameEngine.textTable[22 + i], scores.sprites[i].items[0]);
		}
		assertEquals("42", new String(scores.sprites[1].items[2]));
		Phone.sleep(300);
		Phone.press(Phone.FIRE);
		Phone.until(Phone::atTitle, 3000);
	}

	@Test
	public void creditsScrollUntilFire() {
		Phone.start();
		Phone.toMenu(false);
		Phone.choose(4);
		Phone.until(() -> Phone.canvas().view == 11, 3000);
		assertSame(GameEngine.textTable[34], Phone.canvas().text);
		// scrollPos passing 20 within 3 s shows the credits scrolling without a key.
		Phone.until(() -> Phone.canvas().scrollPos > 20, 3000);
		Phone.press(Phone.FIRE);
		Phone.until(Phone::atTitle, 3000);
	}

	@Test
	public void exitAsksAndNoReturnsToTheMenuAndYesEndsTheMidlet() {
		Phone.start();
		Phone.toMenu(false);
		GameScene menu = Phone.scene();
		Phone.choose(5);
		Phone.until(() -> menu.dialogText == GameEngine.textTable[18], 2000);
		assertSame(GameEngine.textTable[16], menu.hint);
		// "No" returns to the main menu with the game still running; "yes" ends the MIDlet.
		Phone.choose(1);
		Phone.until(() -> menu.dialogText == GameEngine.textTable[14], 2000);
		assertTrue(Phone.running());
		Phone.choose(5);
		Phone.until(() -> menu.dialogText == GameEngine.textTable[18], 2000);
		Phone.choose(0);
		Phone.until(() -> !Phone.running(), 3000);
	}
}
