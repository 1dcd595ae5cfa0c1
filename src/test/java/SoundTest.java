/*
 * Checks that each game moment starts its sound slot, by polling GameEngine.sound's players array.
 * MIDI players report their own state; WAV players are checked through their private clip, read by
 * reflection. The tests also check that the sound thread outlives overlapping requests and data
 * that is not a sound.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.Test;

/** Music and effects through MMAPI, played to the stand-in speaker on a machine with no card. */
public class SoundTest {

	@After
	public void stop() {
		Phone.stop();
	}

	/** MIDI players report STARTED; the emulator's WAV player reports no state, so its clip is asked. */
	private static boolean started(int slot) throws Exception {
		Player player = GameEngine.sound.players[slot];
		if (player == null) {
			return false;
		}
		// Type 0 slots are MIDI; the others are the WAV kind.
		if (GameEngine.sound.types[slot] == 0) {
			return player.getState() == Player.STARTED;
		}
		Field field = player.getClass().getDeclaredField("clip");
		field.setAccessible(true);
		Clip clip = (Clip) field.get(player);
		// A frame position above 0 also counts a short clip that has already finished.
		return clip != null && (clip.isRunning() || clip.getFramePosition() > 0);
	}

	private static void until(int slot) {
		Phone.until(() -> {
			try {
				return started(slot);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 3000);
	}

	private static boolean soundThreadAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				// The thread is found by any frame in SoundPlayer, so no handle to it is needed.
				if (frame.getClassName().equals("SoundPlayer") && thread.isAlive()) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void eachSoundPlaysAtItsMoment() throws Exception {
		Phone.start();
		Phone.toTitle(true);
		until(0);
		Phone.press(Phone.FIRE);
		Phone.choose(4);
		// Credits start slot 1 and release slot 0.
		until(1);
		assertNull(GameEngine.sound.players[0]);
		Phone.sleep(300);
		Phone.press(Phone.FIRE);
		Phone.until(Phone::atTitle, 3000);
		GameLevel level = Phone.toLevel(0);
		LevelTest.clearRoad(level);
		Actor pickup = Phone.put(level.bullets[5], level.player.x + 60, level.groundY);
		Phone.canvas().keyPressed(Phone.RIGHT);
		// Slot 2 plays on the pickup and slot 3 on the rock hit while right is held.
		until(2);
		Actor rock = Phone.put(level.enemies[5], level.player.x + 60, level.groundY - 22);
		until(3);
		Phone.canvas().keyReleased(Phone.RIGHT);
		assertTrue(soundThreadAlive());
	}

	@Test
	public void aSoundAskedForWhileOneIsReadiedOrAfterOneThatFailsStillPlays() throws Exception {
		Phone.start();
		Phone.toTitle(true);
		until(0);
		// The second comes while the first is still being made, which takes tens of milliseconds.
		GameEngine.playSound(1);
		Phone.sleep(10);
		GameEngine.playSound(2);
		until(2);
		assertNull(GameEngine.sound.players[1]);
		// Slot 4 holds data that is no sound.
		GameEngine.sound.store(new byte[] {1, 2, 3}, 0, 4);
		GameEngine.playSound(4);
		// The failed slot 4 must not stop slot 3 from playing next.
		GameEngine.playSound(3);
		until(3);
		assertTrue(soundThreadAlive());
	}

	@Test
	public void soundOffStopsWhatPlaysAndPlaysNothingAfter() throws Exception {
		Phone.start();
		Phone.toMenu(false);
		// With sound answered no, the title music never starts.
		assertNull(GameEngine.sound.players[0]);
		Phone.choose(2);
		until(0);
		Phone.until(() -> Phone.scene().choiceActive > 0, 2000);
		Phone.choose(2);
		Phone.until(() -> !GameEngine.soundOn, 2000);
		Phone.sleep(300);
		// Turning sound off releases the playing slot, and the credits then start nothing.
		assertNull(GameEngine.sound.players[0]);
		Phone.choose(4);
		Phone.until(() -> Phone.canvas().view == 11, 3000);
		Phone.sleep(500);
		assertNull(GameEngine.sound.players[1]);
	}
}
