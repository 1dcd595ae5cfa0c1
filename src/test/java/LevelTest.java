/*
 * Plays the game end to end through Phone. Each test starts the MIDlet in the headless emulator,
 * taps through menus and help pages, then holds keys or sets public fields of the running
 * GameLevel and watches what follows. Checks wait with Phone.until because the game thread moves
 * on by itself. Some tests also read the "cs" record store to see what a level end or an autosave
 * leaves behind. Every test must call Phone.start before anything else, and the @After stop ends
 * the game thread so the next start sees freshly reset engine statics.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** A level: play, its end, the pause menu, autosave and continue. */
public class LevelTest {

	/**
	 * Runs after failing tests too, so a game thread never carries on into the next test's start.
	 */
	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void newGameOpensWithPanelsAndHelpPagesThenPlays() {
		Phone.start();
		// Sound is answered with no, and menu option 0 opens the difficulty dialog (text 21, as
		// MenuTest shows); option 1 of it starts the level.
		Phone.toMenu(false);
		Phone.choose(0);
		Phone.choose(1);
		Phone.until(() -> Phone.scene() instanceof GameLevel, 8000);
		GameLevel level = (GameLevel) Phone.scene();
		// The first help page is known by its HUD title; == requires the HUD to hold the table's
		// own array, not an equal copy.
		Phone.until(() -> level.hud != null && level.hud.title == GameEngine.textTable[28], 5000);
		assertSame(GameEngine.textTable[33], level.panelRight.title);
		assertSame(GameEngine.textTable[9], level.panelBottom.title);
		// The extra wait lets the page set its key mask first, since InputCanvas.setMask ignores a
		// key that is already down until it is released.
		Phone.sleep(200);
		Phone.press(Phone.FIRE);
		Phone.until(() -> level.hud.title == GameEngine.textTable[29], 2000);
		Phone.sleep(200);
		// The left soft key leaves the help pages on the second one, so play starts without the
		// third page being shown.
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> level.mode == 1, 2000);
		assertEquals(500, level.fuel);
		assertEquals(level.groundY, level.player.y);
	}

	@Test
	public void rightDrivesUpJumpsAndLandsLeftBrakesThenHopsBack() {
		Phone.start();
		GameLevel level = Phone.toLevel(1);
		// With no obstacles on the road, nothing can knock the player back while the drive is
		// measured.
		clearRoad(level);
		Actor player = level.player;
		int startX = player.x;
		int scroller = level.scroller.x;
		// Held for 1.5 s, right builds power past 3000, moves the player more than 60 px, scrolls
		// both the camera and the scroller, and counts distance.
		Phone.hold(Phone.RIGHT, 1500);
		assertEquals(1, player.animIndex);
		assertTrue(level.power > 3000);
		assertTrue(player.x > startX + 60);
		assertTrue(level.world.cameraX > 0);
		assertTrue(level.distance > 0);
		assertNotEquals(scroller, level.scroller.x);
		Phone.until(() -> level.fuel < 500, 2000);
		// UP is pressed directly instead of tapped, so it stays down until the player is more than
		// 30 px above the ground.
		Phone.canvas().keyPressed(Phone.UP);
		Phone.until(() -> player.y < level.groundY - 30, 2000);
		Phone.canvas().keyReleased(Phone.UP);
		// Landing puts y back on groundY, and animation 1 returns because the player is still
		// moving.
		Phone.until(() -> player.y == level.groundY && player.animIndex == 1, 3000);
		// Holding left for 2.5 s brakes: animation 0 and power below 3000 mark the stop.
		Phone.hold(Phone.LEFT, 2500);
		Phone.until(() -> player.animIndex == 0, 2000);
		assertTrue(level.power < 3000);
		int stopped = player.x;
		// A further left tap from a standstill hops the player backwards, and it must end on the
		// ground.
		Phone.press(Phone.LEFT);
		Phone.until(() -> player.animIndex == 0 && player.x < stopped, 3000);
		assertEquals(level.groundY, player.y);
	}

	@Test
	public void pickupAddsFuelAndObstacleCostsFuelAndKnocksBack() {
		Phone.start();
		GameLevel level = Phone.toLevel(0);
		clearRoad(level);
		Actor player = level.player;
		// bullets[5] is used as the pickup, placed on the ground 60 px ahead so driving right
		// reaches it.
		Actor pickup = Phone.put(level.bullets[5], player.x + 60, level.groundY);
		Phone.canvas().keyPressed(Phone.RIGHT);
		Phone.until(() -> pickup.animIndex != 0, 3000);
		Phone.canvas().keyReleased(Phone.RIGHT);
		// After the pickup, fuel must sit above 505 even with the burn from driving.
		Phone.until(() -> level.fuel > 505, 500);
		int fuel = level.fuel;
		// enemies[5] is the rock, 22 px above groundY, the same height RulesTest.hit uses.
		Actor rock = Phone.put(level.enemies[5], player.x + 60, level.groundY - 22);
		Phone.canvas().keyPressed(Phone.RIGHT);
		Phone.until(() -> rock.animIndex == 6, 3000);
		Phone.canvas().keyReleased(Phone.RIGHT);
		// More than 15 fuel is lost; RulesTest shows a hit alone costs 20.
		assertTrue(level.fuel < fuel - 15);
		assertTrue(player.x < rock.x);
	}

	@Test
	public void fuelGoneLosesAndStoresTheDistanceAsHighScore() throws Exception {
		Phone.start();
		// Difficulty 2 writes its score to saveSlots[2], which is checked below.
		GameLevel level = Phone.toLevel(2);
		Phone.canvas().keyPressed(Phone.RIGHT);
		Phone.until(() -> level.distance > 0, 3000);
		// With one unit left, the next burn empties the tank while the player drives.
		level.fuel = 1;
		Phone.canvas().keyReleased(Phone.RIGHT);
		Phone.until(() -> level.mode == 2, 3000);
		assertFalse(level.success);
		assertSame(GameEngine.textTable[7], level.panelRight.title);
		assertSame(GameEngine.textTable[31], level.hud.title);
		int distance = level.distance;
		// Fire leaves the end panel for view 10, which shows "distance N" and flags a new high
		// score.
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.canvas().view == 10 && Phone.canvas().panel != null, 3000);
		assertSame(GameEngine.textTable[26], Phone.canvas().panel.title);
		assertEquals("distance " + distance, new String(Phone.canvas().text));
		assertTrue(Phone.canvas().newHighScore);
		assertEquals(distance, GameEngine.saveSlots[2]);
		RecordStore store = RecordStore.openRecordStore("cs", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The record begins with the three slot ints, so the third int read is slot 2, and the
		// flag after it is false because a lost game leaves nothing to resume.
		record.readInt();
		record.readInt();
		assertEquals(distance, record.readInt());
		assertFalse(record.readBoolean());
		Phone.sleep(300);
		Phone.press(Phone.FIRE);
		Phone.until(Phone::atTitle, 3000);
		Phone.press(Phone.FIRE);
		// Menu option 3 is the score table; its third row's value must show the stored distance as
		// text.
		Phone.choose(3);
		Phone.until(() -> Phone.scene() instanceof GameScreen && ((GameScreen) Phone.scene()).sprites[2] != null, 3000);
		assertEquals("" + distance, new String(((GameScreen) Phone.scene()).sprites[2].items[2]));
	}

	@Test
	public void mapEndWithFuelLeftWinsThenCreditsAndScore() {
		Phone.start();
		GameLevel level = Phone.toLevel(0);
		Phone.canvas().keyPressed(Phone.RIGHT);
		// Driving must have started so the level notices the jump past the map's end.
		Phone.until(() -> level.player.animIndex == 1, 3000);
		// Placing the player 40 px past mapWidth ends the map with fuel still left.
		level.player.setPosition(level.world.mapWidth + 40, level.player.y);
		Phone.until(() -> level.mode == 2, 3000);
		// Right stays down until the end is detected, so the player does not stop short of the
		// end.
		Phone.canvas().keyReleased(Phone.RIGHT);
		assertTrue(level.success);
		assertSame(GameEngine.textTable[6], level.panelRight.title);
		assertSame(GameEngine.textTable[32], level.hud.title);
		Phone.sleep(200);
		Phone.press(Phone.FIRE);
		// A win passes through view 11, the credits (MenuTest reaches it with menu option 4),
		// before the score view 10.
		Phone.until(() -> Phone.canvas().view == 11, 3000);
		Phone.sleep(300);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.canvas().view == 10, 3000);
		// Difficulty 0 scores into slot 0, and even a jump to the end counts more than 260
		// distance.
		assertEquals(level.distance, GameEngine.saveSlots[0]);
		assertTrue(level.distance > 260);
	}

	@Test
	public void pauseMenuContinuesShowsHelpSwitchesSoundAndQuitsOnlyWhenAsked() {
		Phone.start();
		GameLevel level = Phone.toLevel(1);
		// The right soft key opens the pause menu (text 20), and option 0 closes it and lets play
		// go on.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> level.dialogText == GameEngine.textTable[20], 2000);
		Phone.choose(0);
		Phone.until(() -> level.choiceActive == 0 && !level.busy, 2000);
		// The left soft key opens the same menu, and option 1 shows the help pages with bottom
		// panel text 8 in place of the 9 shown at a new game.
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(1);
		Phone.until(() -> level.hud.title == GameEngine.textTable[28], 2000);
		assertSame(GameEngine.textTable[8], level.panelBottom.title);
		// Three fire taps page through all the help and return to the pause menu.
		for (int page = 0; page < 3; page++) {
			Phone.sleep(200);
			Phone.press(Phone.FIRE);
		}
		// Option 2 turns sound on, since the game was entered with sound off.
		Phone.choose(2);
		Phone.until(() -> GameEngine.soundOn, 2000);
		// Option 3 asks for confirmation (text 18, hint 17); "no" (option 1) goes back, "yes"
		// (option 0) quits to the title.
		Phone.choose(3);
		Phone.until(() -> level.dialogText == GameEngine.textTable[18], 2000);
		assertSame(GameEngine.textTable[17], level.hint);
		Phone.choose(1);
		Phone.until(() -> level.dialogText == GameEngine.textTable[20], 2000);
		Phone.choose(3);
		Phone.until(() -> level.dialogText == GameEngine.textTable[18], 2000);
		Phone.choose(0);
		Phone.until(Phone::atTitle, 3000);
		// Quitting in the middle of a level leaves a saved game to resume.
		assertTrue(GameEngine.hasExtraData);
	}

	@Test
	public void phonePauseOpensThePauseMenuAndExitEndsTheMidlet() {
		Phone.start();
		GameLevel level = Phone.toLevel(1);
		((BRiver) Phone.canvas().midlet).pauseApp();
		Phone.until(() -> level.dialogText == GameEngine.textTable[20], 2000);
		// Option 4 asks with hint 16, the same hint the main menu's exit shows, and yes ends the
		// MIDlet.
		Phone.choose(4);
		Phone.until(() -> level.dialogText == GameEngine.textTable[18], 2000);
		assertSame(GameEngine.textTable[16], level.hint);
		Phone.choose(0);
		Phone.until(() -> !Phone.running(), 3000);
	}

	@Test
	public void autosaveIsResumedByContinueAfterARestart() throws Exception {
		// Deleting the emulator's store directory means no record from an earlier run is loaded;
		// "--rms file" keeps records on disk across the stop and start below.
		deleteFiles(new File(System.getProperty("user.home"), ".microemulator"));
		Phone.start("--rms", "file");
		GameLevel level = Phone.toLevel(1);
		Phone.canvas().keyPressed(Phone.RIGHT);
		Phone.until(() -> level.player.animIndex == 1, 3000);
		// Jumping to x 5050 triggers the autosave, whose data starts with distance 50 and then
		// fuel.
		level.player.setPosition(5050, level.player.y);
		Phone.until(() -> GameEngine.extraData != null, 3000);
		Phone.canvas().keyReleased(Phone.RIGHT);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameEngine.extraData));
		assertEquals(50, saved.readInt());
		int fuel = saved.readInt();
		// Phone.start clears the engine statics, so anything the resumed level knows must come
		// from the file store.
		Phone.stop();
		Phone.start("--rms", "file");
		Phone.toMenu(false);
		assertTrue(GameEngine.hasExtraData);
		// With a save present, the menu opens with its cursor on option 1, so fire alone
		// continues.
		assertEquals(1, Phone.scene().choiceIndex);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.scene() instanceof GameLevel && ((GameLevel) Phone.scene()).mode == 1, 8000);
		GameLevel resumed = (GameLevel) Phone.scene();
		assertEquals(50, resumed.distance);
		// The resumed level is near the saved spot, within 300 px of 5000, and has at most 9 fuel
		// less than was saved, allowing for burn since loading.
		assertEquals(5000, resumed.player.x, 300);
		assertTrue(resumed.fuel <= fuel && resumed.fuel > fuel - 10);
	}

	/** No more sections are spawned and the obstacles already out are taken off the road. */
	static void clearRoad(GameLevel level) {
		level.scrollX = Integer.MAX_VALUE;
		// The pause gives the game thread a pass with the new scrollX before the obstacles are
		// moved off the road.
		Phone.sleep(100);
		for (int i = 0; i < level.enemies.length; i++) {
			level.enemies[i].setPosition(-1000, 0);
		}
	}

	private static void deleteFiles(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion;
		// children go first because File.delete does not remove a directory that still has
		// entries.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteFiles(children[i]);
		}
		file.delete();
	}
}
