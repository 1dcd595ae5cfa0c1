// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// only what the game calls.
package com.nokia.mid.ui;

/** The extended graphics of a Graphics; the game calls none of its members. */
public interface DirectGraphics {
}
