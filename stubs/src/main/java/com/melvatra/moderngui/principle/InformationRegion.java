// Stand-in for ModernGUI's InformationRegion: which part of the screen's information a container holds.
package com.melvatra.moderngui.principle;

public enum InformationRegion {
	PRIMARY,
	SECONDARY
}
