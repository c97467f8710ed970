// Stand-in for ModernGUI's DensityLevel: how tightly a screen packs its nodes.
package com.melvatra.moderngui.theme;

public enum DensityLevel {
	COMPACT,
	COMFORTABLE
}
