// Stand-in for ModernGUI's UiTypography: text scale (font units to logical units), the gap
// between wrapped lines, and the factor for secondary text (muted labels and button captions).
package com.melvatra.moderngui.theme;

public record UiTypography(float scale, int lineGap, float secondaryScale) {
	public static final UiTypography DEFAULT = new UiTypography(1.0f, 2, 1.0f);

	public float secondaryTextScale() {
		return scale * secondaryScale;
	}
}
