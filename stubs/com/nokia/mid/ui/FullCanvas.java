// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen. */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
