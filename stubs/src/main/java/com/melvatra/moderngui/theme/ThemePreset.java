// Stand-in for ModernGUI's ThemePreset: named built-in themes.
package com.melvatra.moderngui.theme;

public enum ThemePreset {
	EMBER(new ThemeTokens("ember", 0xF0120E0C, 0xF01C1714, 0xF0282019, 0xFF4A3A30, 0xFFF2E8DC,
			0xFFB8A898, 0xFFCF6E2F, 0xFFE88A4A, 0xFF63E078, 0xFFE7D263, 0xFFE06B6B, 0xA0000000, 4));

	private final ThemeTokens tokens;

	ThemePreset(ThemeTokens tokens) {
		this.tokens = tokens;
	}

	public ThemeTokens tokens() {
		return tokens;
	}
}
