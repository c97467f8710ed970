// Stand-in for ModernGUI's DensityProfile: the gaps and paddings (logical units) of a density level.
package com.melvatra.moderngui.theme;

public record DensityProfile(DensityLevel level, int spacing, int padding, int buttonPadding) {
	public static DensityProfile forLevel(DensityLevel level) {
		return switch (level) {
			case COMPACT -> new DensityProfile(level, 6, 6, 10);
			case COMFORTABLE -> new DensityProfile(level, 10, 10, 16);
		};
	}
}
