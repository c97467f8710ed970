// Stand-in for ModernGUI's ButtonStyle: how a button is painted.
package com.melvatra.moderngui.widget;

public enum ButtonStyle {
	PRIMARY,
	SECONDARY,
	GHOST,
	DESTRUCTIVE
}
