// Stand-in for ModernGUI's UiContext: what a node needs while laying out, painting and handling
// input: font, theme, density, typography, the logical scale and the mouse in logical units.
package com.melvatra.moderngui.core;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.melvatra.moderngui.theme.DensityProfile;
import com.melvatra.moderngui.theme.ThemePreset;
import com.melvatra.moderngui.theme.ThemeTokens;
import com.melvatra.moderngui.theme.UiTypography;

import net.minecraft.client.gui.Font;

public final class UiContext {
	private final Font font;
	private final ThemeTokens theme;
	private final DensityProfile density;
	private final UiTypography typography;
	private final LogicalGuiScale guiScale;
	private final int mouseX;
	private final int mouseY;
	private final float partialTick;

	public UiContext(Font font, ThemeTokens theme, DensityProfile density, UiTypography typography,
			LogicalGuiScale guiScale, int mouseX, int mouseY, float partialTick) {
		this.font = font;
		this.theme = theme;
		this.density = density;
		this.typography = typography;
		this.guiScale = guiScale;
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		this.partialTick = partialTick;
	}

	public Font font() {
		return font;
	}

	/** The screen's theme; null when the screen set none. */
	public ThemeTokens theme() {
		return theme;
	}

	/** The screen's theme, or the default preset when it set none (for the built-in nodes). */
	public ThemeTokens tokens() {
		return theme != null ? theme : ThemePreset.EMBER.tokens();
	}

	public DensityProfile density() {
		return density;
	}

	public UiTypography typography() {
		return typography;
	}

	public LogicalGuiScale guiScale() {
		return guiScale;
	}

	public int mouseX() {
		return mouseX;
	}

	public int mouseY() {
		return mouseY;
	}

	public float partialTick() {
		return partialTick;
	}
}
