// Stand-in for ModernGUI's LogicalGuiScale: converts between gui-scaled coordinates (what screens
// lay out in) and logical coordinates (the window's real pixels at the window's gui scale).
package com.melvatra.moderngui.scale;

import net.minecraft.client.Minecraft;

public final class LogicalGuiScale {
	private final double realGuiScale;

	private LogicalGuiScale(double realGuiScale) {
		this.realGuiScale = realGuiScale > 0 ? realGuiScale : 1.0;
	}

	/** The scale for a screen of the given gui-scaled size: the window's gui scale. */
	public static LogicalGuiScale fromScreen(Minecraft minecraft, int width, int height) {
		return new LogicalGuiScale(minecraft.getWindow().getGuiScale());
	}

	/** A given number of logical units per gui unit (1 keeps gui units; ModernScreen's overrides). */
	public static LogicalGuiScale of(double realGuiScale) {
		return new LogicalGuiScale(realGuiScale);
	}

	/** Real pixels per gui unit. */
	public double realGuiScale() {
		return realGuiScale;
	}

	/** Gui units per real pixel (a pose scale that draws logical coordinates at their pixels). */
	public float inverseScale() {
		return (float) (1.0 / realGuiScale);
	}

	public int toLogicalX(int scaledX) {
		return (int) Math.round(scaledX * realGuiScale);
	}

	public int toLogicalY(int scaledY) {
		return (int) Math.round(scaledY * realGuiScale);
	}

	public double toLogicalX(double scaledX) {
		return scaledX * realGuiScale;
	}

	public double toLogicalY(double scaledY) {
		return scaledY * realGuiScale;
	}

	/** The gui unit a logical pixel lies in. */
	public int toScaledX(int logicalX) {
		return (int) Math.floor(logicalX / realGuiScale);
	}

	public int toScaledY(int logicalY) {
		return (int) Math.floor(logicalY / realGuiScale);
	}
}
