/*
 * Checks exact game rules by running one step at a time. Each level test parks a level in its
 * pause menu, sets public fields, places a rock, and calls advance with a chosen number of
 * milliseconds, then compares the fields with exact values. The save test writes a record with
 * saveGame, reads it byte by byte, and loads it back. The text helpers are called on small tables
 * built in the test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on, through the public members of a level that runs in the MIDlet. */
public class RulesTest {

	@After
	public void stop() {
		Phone.stop();
	}

	/** A level held in its pause menu, so only the test advances it. */
	private static GameLevel pausedLevel() {
		Phone.start();
		GameLevel level = Phone.toLevel(0);
		// With the road cleared, the only rock the player can meet is the one a test places.
		LevelTest.clearRoad(level);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> level.choiceActive > 0, 2000);
		return level;
	}

	/** Places the player at x (having come from prevX, at height above ground) by a rock at rockX. */
	private static Actor hit(GameLevel level, int prevX, int x, int height, int rockX) {
		// enemies[0] is reused for every hit, so each call puts it back in animation 0 at rockX.
		Actor rock = Phone.put(level.enemies[0], rockX, level.groundY - 22);
		// Animation 2 is used in the air and 0 on the ground, matching what the checks expect
		// afterwards.
		level.player.setAnimation(height > 0 ? 2 : 0);
		// Two moves, so the player's last move runs from prevX to x; the side it came from is
		// taken from that move.
		level.player.setPosition(prevX, level.groundY - height);
		level.player.setPosition(x, level.groundY - height);
		// A 1 ms step resolves the hit while burning almost no time.
		level.advance(1);
		return rock;
	}

	@Test
	public void obstacleHitKnocksBackByTheSideItCameFrom() {
		GameLevel level = pausedLevel();
		// 100 px past the camera keeps the rock within the visible road.
		int x = level.world.cameraX + 100;
		// From the left: pushed back left, power and 20 fuel lost, the rock knocked away.
		level.offsetY = 5000;
		level.power = 8000;
		int fuel = level.fuel;
		Actor rock = hit(level, x - 40, x - 10, 0, x);
		// The hit knocks the rock 8 px right into animation 6, puts the player back at prevX,
		// zeroes power, sets offsetX to -10000, takes 20 fuel, and sets player animation 5.
		assertEquals(6, rock.animIndex);
		assertEquals(x + 8, rock.x);
		assertEquals(x - 40, level.player.x);
		assertEquals(-4000, level.offsetY);
		assertEquals(-10000, level.offsetX);
		assertEquals(0, level.power);
		assertEquals(fuel - 20, level.fuel);
		assertEquals(5, level.player.animIndex);
		// From the right: pushed back right.
		level.offsetY = -5000;
		hit(level, x + 30, x + 10, 0, x);
		assertEquals(4000, level.offsetY);
		// From above while falling: bounced up, and it stays in the air.
		level.offsetX = 2000;
		level.offsetY = 3000;
		hit(level, x + 2, x + 2, 10, x);
		assertEquals(-10000, level.offsetX);
		assertEquals(3000, level.offsetY);
		assertEquals(2, level.player.animIndex);
		// High enough above the rock nothing happens.
		rock = hit(level, x + 2, x + 2, 40, x);
		// At 40 px above the ground the rock stays in animation 0, so no hit occurred.
		assertEquals(0, rock.animIndex);
	}

	@Test
	public void fuelBurnsOneEvery200msAndEvery170msPastDistance500() {
		GameLevel level = pausedLevel();
		level.player.setAnimation(0);
		level.boosting = true;
		// Clearing fuelDrain removes leftover time so the count starts from zero.
		level.fuelDrain = 0;
		int fuel = level.fuel;
		// Worked case: 401 ms at one unit per 200 ms burns 2, with 1 ms left over.
		level.advance(401);
		assertEquals(fuel - 2, level.fuel);
		level.fuelDrain = 0;
		level.distance = 600;
		// Past distance 500 the period is 170 ms: 511 ms burns 3 more, 5 in all.
		level.checkpoint = 600;
		level.advance(511);
		assertEquals(fuel - 5, level.fuel);
		level.boosting = false;
		// Without boosting, 1000 ms burns nothing.
		level.advance(1000);
		assertEquals(fuel - 5, level.fuel);
	}

	@Test
	public void saveGameWritesTheRecordThatLoadGameReads() throws Exception {
		Phone.start();
		Phone.toTitle(false);
		GameEngine.saveSlots = new int[] {7, 8, 9};
		GameEngine.hasExtraData = true;
		GameEngine.setSavedLevel(2);
		GameEngine.savedProgress = 61;
		GameEngine.saveGame(new byte[] {1, 2, 3});
		RecordStore store = RecordStore.openRecordStore("cs", false);
		assertEquals(1, store.getNumRecords());
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// Record layout: three slot ints, the resume flag, savedLevel, savedProgress, the data
		// length, then the data bytes and nothing after.
		assertEquals(7, record.readInt());
		assertEquals(8, record.readInt());
		assertEquals(9, record.readInt());
		assertTrue(record.readBoolean());
		assertEquals(2, record.readInt());
		assertEquals(61, record.readInt());
		assertEquals(3, record.readInt());
		assertEquals(3, record.skipBytes(3));
		assertEquals(-1, record.read());
		// The statics are cleared so loadGame must restore every one of them from the record.
		GameEngine.saveSlots = new int[3];
		GameEngine.hasExtraData = false;
		GameEngine.setSavedLevel(0);
		assertArrayEquals(new byte[] {1, 2, 3}, GameEngine.loadGame());
		assertArrayEquals(new int[] {7, 8, 9}, GameEngine.saveSlots);
		assertTrue(GameEngine.hasExtraData);
		assertEquals(2, GameEngine.savedLevel);
		assertEquals(61, GameEngine.savedProgress);
		// Without a game to resume only the slots and the flag are kept.
		GameEngine.hasExtraData = false;
		GameEngine.saveGame(null);
		store = RecordStore.openRecordStore("cs", false);
		// 13 bytes is three ints plus the flag, with nothing written after it.
		assertEquals(13, store.getRecord(1).length);
		store.closeRecordStore();
		assertNull(GameEngine.loadGame());
		assertFalse(GameEngine.hasExtraData);
	}

	@Test
	public void textHelpersFindFieldsRowsAndLines() {
		char[][] table = GameEngine.textTable;
		// The table is swapped inside try/finally so the shared textTable comes back even when an
		// assertion fails.
		try {
			GameEngine.textTable = new char[][] {"0N1N2N4N5N6".toCharArray(), "12N".toCharArray()};
			assertEquals(0, GameEngine.getLineStart(0, 0));
			assertEquals(4, GameEngine.getLineStart(0, 3));
			assertEquals(6, GameEngine.getLineStart(0, 5));
			assertEquals(-1, GameEngine.getLineStart(0, 6));
			assertEquals(-1, GameEngine.getLineStart(1, 1));
		} finally {
			GameEngine.textTable = table;
		}
		assertEquals(2, GameEngine.countLines("abNcd".toCharArray(), 0));
		// A trailing N does not start a line, and counting from 0 stops at R: 2 lines, while
		// counting from 6 gives 3.
		assertEquals(1, GameEngine.countLines("abN".toCharArray(), 0));
		assertEquals(2, GameEngine.countLines("abNcdRefNghNij".toCharArray(), 0));
		assertEquals(3, GameEngine.countLines("abNcdRefNghNij".toCharArray(), 6));
		char[] rows = "abRcdNefRgh".toCharArray();
		assertEquals(0, GameEngine.findRowStart(rows, 0, 0));
		assertEquals(6, GameEngine.findRowStart(rows, 1, 1));
		assertEquals(9, GameEngine.findRowStart(rows, 2, 0));
		assertEquals(-1, GameEngine.findRowStart(rows, 3, 0));
		char[] digits = new char[8];
		assertEquals(3, GameEngine.formatNumber(digits, 305, 0, 0, false));
		assertEquals("305", new String(digits, 0, 3));
		// Worked case: 1234 with the decimal flag becomes "12.34", and 5 is padded to "0.05"; the
		// count of chars written is returned.
		assertEquals(5, GameEngine.formatNumber(digits, 1234, 0, 0, true));
		assertEquals("12.34", new String(digits, 0, 5));
		assertEquals(4, GameEngine.formatNumber(digits, 5, 0, 0, true));
		assertEquals("0.05", new String(digits, 0, 4));
		// Written from offset 1 with width 3, 7 becomes "007".
		assertEquals(4, GameEngine.formatNumber(digits, 7, 1, 3, false));
		assertEquals("007", new String(digits, 1, 3));
	}
}
