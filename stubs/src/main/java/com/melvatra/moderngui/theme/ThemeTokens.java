// Stand-in for ModernGUI's ThemeTokens: the colours (ARGB) and corner radius a screen paints with.
package com.melvatra.moderngui.theme;

public record ThemeTokens(String id, int background, int surface, int surfaceRaised, int border,
		int textPrimary, int textSecondary, int accent, int accentHover, int success, int warning,
		int error, int scrim, int cornerRadius) {
}
