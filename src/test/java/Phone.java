import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BRiver as the emulator does, in MicroEmulator's headless launcher with the system class
 * loader, so a test sees the game's own GameEngine, and plays it through GameEngine.canvas.
 */
final class Phone {
	// Key codes of the phone's keypad (InputCanvas): 2 up, 4 left, 6 right, 8 down, 5 fire.
	static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// GameEngine.init turns the table into running totals, so each start gets the table back.
	private static final int[] SECTIONS = ValueTable.values.clone();

	private static Thread game;

	private Phone() {
	}

	/** Starts the game on a 240 x 320 device; extra arguments go to the emulator (--rms file). */
	static void start(String... extra) {
		stop();
		System.arraycopy(SECTIONS, 0, ValueTable.values, 0, SECTIONS.length);
		GameEngine.canvas = null;
		GameEngine.hasExtraData = false;
		GameEngine.extraData = null;
		GameEngine.saveSlots = new int[3];
		GameEngine.soundOn = true;
		GameEngine.state = 0;
		List<String> args = new ArrayList<>(
			Arrays.asList("--appclassloader", "system", "--resizableDevice", "240", "320"));
		args.addAll(Arrays.asList(extra));
		args.add("BRiver");
		Headless.main(args.toArray(new String[0]));
		until(() -> GameEngine.canvas != null, 5000);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					game = thread;
				}
			}
		}
	}

	static GameCanvas canvas() {
		return (GameCanvas) GameEngine.canvas;
	}

	/** True while the game's thread runs and the emulator still holds BRiver. */
	static boolean running() {
		return game != null && game.isAlive() && MIDletBridge.getCurrentMIDlet() instanceof BRiver;
	}

	/**
	 * A short tap: pressed, held for a frame or two, released. It waits a little first, as a
	 * player does: a key held when the game starts to listen counts only once it is released.
	 */
	static void press(int key) {
		sleep(150);
		canvas().keyPressed(key);
		sleep(60);
		canvas().keyReleased(key);
		sleep(120);
	}

	static void hold(int key, int millis) {
		canvas().keyPressed(key);
		sleep(millis);
		canvas().keyReleased(key);
		sleep(60);
	}

	/** Waits until the condition holds, failing after millis. */
	static void until(BooleanSupplier condition, int millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			sleep(20);
		}
	}

	/** Through the intro frames, the story and the sound question (fire: yes) to the title. */
	static void toTitle(boolean sound) {
		until(() -> canvas().view == 15, 15000);
		while (canvas().view == 15) {
			press(FIRE);
		}
		until(() -> canvas().view == 14, 3000);
		sleep(200);
		press(sound ? RIGHT_SOFT : LEFT_SOFT);
		until(() -> canvas().screen instanceof GameScreen, 3000);
		sleep(300);
	}

	/** The scene the canvas runs now. */
	static GameScene scene() {
		return canvas().screen;
	}

	/** True on the title screen, where each pass of the menu loop starts. */
	static boolean atTitle() {
		return scene() instanceof GameScreen && ((GameScreen) scene()).kind == 0;
	}

	/** Moves the open option dialog's cursor to index and takes it with fire. */
	static void choose(int index) {
		until(() -> scene() != null && scene().choiceActive > 0, 3000);
		while (scene().choiceIndex != index) {
			press(scene().choiceIndex < index ? DOWN : UP);
		}
		press(FIRE);
	}

	/** Through the intro to the title screen, and from it into the main menu. */
	static void toMenu(boolean sound) {
		toTitle(sound);
		openMenu();
	}

	/** From the title screen into the main menu. */
	static void openMenu() {
		sleep(300);
		press(FIRE);
		until(() -> scene().choiceActive > 0, 3000);
	}

	/**
	 * From the title screen (reached with sound off if need be), a new game at the difficulty
	 * given, through the help pages, to play.
	 */
	static GameLevel toLevel(int difficulty) {
		if (!atTitle()) {
			toTitle(false);
		}
		openMenu();
		choose(0);
		until(() -> scene().dialogText == GameEngine.textTable[21], 2000);
		choose(difficulty);
		until(() -> scene() instanceof GameLevel, 8000);
		GameLevel level = (GameLevel) scene();
		for (int page = 0; page < 3; page++) {
			char[] text = GameEngine.textTable[28 + page];
			until(() -> level.hud != null && level.hud.title == text, 5000);
			sleep(200);
			press(FIRE);
		}
		until(() -> level.mode == 1, 2000);
		return level;
	}

	/** Puts a pickup or an obstacle out on the road, waiting in its animation 0. */
	static Actor put(Actor actor, int x, int y) {
		actor.setAnimation(0);
		actor.alive = true;
		actor.setPosition(x, y);
		return actor;
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends the game's thread, which only a stop can reach in the middle of its loops. */
	@SuppressWarnings("removal")
	static void stop() {
		if (GameEngine.sound != null) {
			// A negative index ends the sound thread.
			GameEngine.stopSound();
			synchronized (GameEngine.sound) {
				GameEngine.sound.currentIndex = -1;
				GameEngine.sound.notify();
			}
		}
		while (game != null && game.isAlive()) {
			game.stop();
			sleep(50);
		}
		game = null;
	}
}
