// Stand-in for ModernGUI's DirtyMask: what a screen must redo before its next frame or input.
package com.melvatra.moderngui.core;

public enum DirtyMask {
	/** Compose the node tree again (and lay it out). */
	STRUCTURE,
	/** Lay the existing tree out again. */
	LAYOUT
}
