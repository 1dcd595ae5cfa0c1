/*
 * Turns key events into bit flags and lets the game loops poll them. keyPressed and keyReleased
 * set bits in pressedKeys and releasedKeys: 2 up, 4 down, 8 left, 16 right, 32 fire, 64 and 128
 * the two soft keys, and higher bits for the other digits, star and pound. takeKeys reads one
 * snapshot per frame, setMask and pollKeys add edge detection for menus, waitFor blocks on top of
 * pollKeys, and repaintNow forces a synchronous repaint.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class InputCanvas extends FullCanvas implements Runnable {

	public int pressedKeys;
	public int releasedKeys;
	public int lastKeys;
	public int mask;
	public int state;
	public boolean repainted;
	public boolean ready;

	{
		ready = false;
		pressedKeys = 0;
		releasedKeys = 0;
		lastKeys = 0;
	}

	@Override
	public void run() {
	}

	/**
	 * Reports a one-shot 64 press that the next takeKeys clears; hideNotify uses it, so losing the
	 * screen acts like the left soft key.
	 */
	public final void markSoftKey() {
		pressedKeys |= 64;
		releasedKeys |= 64;
	}

	/**
	 * Returns every bit pressed since the last call, then keeps only the bits not released
	 * meanwhile, so a press and release between two calls is still seen once.
	 */
	public final int takeKeys() {
		lastKeys = pressedKeys;
		pressedKeys &= ~releasedKeys;
		releasedKeys = 0;
		return lastKeys;
	}

	@Override
	public void hideNotify() {
		markSoftKey();
	}

	/**
	 * Clears the given bits from pressedKeys, so a held key is not reported again until it is
	 * pressed anew.
	 */
	public final boolean wasPressed(int key) {
		boolean pressed = (lastKeys & key) != 0;
		pressedKeys &= ~key;
		return pressed;
	}

	/**
	 * timeout 0 waits without limit. A positive timeout counts down by the tick delta and ends the
	 * wait when it reaches or passes zero; the exact-zero case is pushed to -1 so the loop stops.
	 * A keyMask of 0 means fire. Returns the masked keys, or 0 on timeout.
	 */
	public final int waitFor(int timeout, int keyMask) {
		int hit = 0;
		if (keyMask == 0) {
			keyMask = 32;
		}
		setMask(keyMask);
		GameEngine.resetTimer();
		while (((timeout >= 0 ? 1 : 0) & (hit == 0 ? 1 : 0)) != 0) {
			GameEngine.sleep(2L);
			hit = pollKeys();
			if (timeout != 0 && (timeout -= GameEngine.getTickDelta()) == 0) {
				timeout--;
			}
		}
		return hit & keyMask;
	}

	// Keys already held when the mask is set are ignored until released.
	public final void setMask(int mask) {
		this.mask = mask;
		if ((takeKeys() & mask) != 0) {
			state = 0;
			return;
		}
		state = 1;
	}

	/**
	 * Returns masked keys only in state 1. In state 0 it waits until no masked key is held, then
	 * switches to 1.
	 */
	public final int pollKeys() {
		int keys = takeKeys() & mask;
		if (state == 1 && keys != 0) {
			return keys;
		}
		if (state == 0 && keys == 0) {
			state = 1;
		}
		return 0;
	}

	@Override
	public void keyPressed(int keyCode) {
		switch (keyCode) {
			case KEY_NUM2:
				pressedKeys |= 2;
				return;
			case KEY_NUM8:
				pressedKeys |= 4;
				return;
			case KEY_NUM4:
				pressedKeys |= 8;
				return;
			case KEY_NUM6:
				pressedKeys |= 16;
				return;
			case KEY_NUM5:
				pressedKeys |= 32;
				return;
			case KEY_NUM0:
				pressedKeys |= 256;
				return;
			case KEY_STAR:
				pressedKeys |= 512;
				return;
			case KEY_POUND:
				pressedKeys |= 1024;
				return;
			case KEY_NUM1:
				pressedKeys |= 2048;
				return;
			case KEY_NUM3:
				pressedKeys |= 4096;
				return;
			case KEY_NUM7:
				pressedKeys |= 8192;
				return;
			case KEY_NUM9:
				pressedKeys |= 16384;
				return;
			default:
				int action = 0;
				try {
					action = getGameAction(keyCode);
				} catch (Exception exception) {
				}
				switch (action) {
					case UP:
						pressedKeys |= 2;
						return;
					case DOWN:
						pressedKeys |= 4;
						return;
					case LEFT:
						pressedKeys |= 8;
						return;
					case RIGHT:
						pressedKeys |= 16;
						return;
					case FIRE:
						pressedKeys |= 32;
						return;
					default:
						// Soft keys are matched only by raw code.
						if (keyCode == -6 || keyCode == 6) {
							pressedKeys |= 64;
						}
						// A raw -6 or 6 sets 64 and still reaches this check, which only -7 or 7
						// passes.
						if (keyCode == -7 || keyCode == 7) {
							pressedKeys |= 128;
							return;
						}
						return;
				}
		}
	}

	@Override
	public void keyReleased(int keyCode) {
		switch (keyCode) {
			case KEY_NUM2:
				releasedKeys |= 2;
				return;
			case KEY_NUM8:
				releasedKeys |= 4;
				return;
			case KEY_NUM4:
				releasedKeys |= 8;
				return;
			case KEY_NUM6:
				releasedKeys |= 16;
				return;
			case KEY_NUM5:
				releasedKeys |= 32;
				return;
			case KEY_NUM0:
				releasedKeys |= 256;
				return;
			case KEY_STAR:
				releasedKeys |= 512;
				return;
			case KEY_POUND:
				releasedKeys |= 1024;
				return;
			case KEY_NUM1:
				releasedKeys |= 2048;
				return;
			case KEY_NUM3:
				releasedKeys |= 4096;
				return;
			case KEY_NUM7:
				releasedKeys |= 8192;
				return;
			case KEY_NUM9:
				releasedKeys |= 16384;
				return;
			default:
				int action = 0;
				try {
					action = getGameAction(keyCode);
				} catch (Exception exception) {
				}
				switch (action) {
					case UP:
						releasedKeys |= 2;
						return;
					case DOWN:
						releasedKeys |= 4;
						return;
					case LEFT:
						releasedKeys |= 8;
						return;
					case RIGHT:
						releasedKeys |= 16;
						return;
					case FIRE:
						releasedKeys |= 32;
						return;
					default:
						if (keyCode == -6 || keyCode == 6) {
							releasedKeys |= 64;
						}
						if (keyCode == -7 || keyCode == 7) {
							releasedKeys |= 128;
							return;
						}
						return;
				}
		}
	}

	/**
	 * repainted is cleared first; after serviceRepaints it yields up to five times while it stays
	 * false. Exceptions are swallowed.
	 */
	public final void repaintNow() {
		repainted = false;
		try {
			repaint();
			serviceRepaints();
			int tries = 0;
			while (!repainted && tries < 5) {
				try {
					Thread.yield();
					tries++;
				} catch (Exception exception) {
				}
			}
			return;
		} catch (Exception exception) {
			return;
		}
	}
}
