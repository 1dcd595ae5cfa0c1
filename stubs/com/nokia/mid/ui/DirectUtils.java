// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new DirectGraphics() {
		};
	}
}
