/*
 * Computes one fixed scale factor per instance and turns base pixel values into scaled sizes and
 * narrow or short viewport checks. The constructor reads the window's GUI scale once, maps it to
 * an automatic factor, multiplies by the preset's layout multiplier and clamps the product. Every
 * later method only reads that stored factor and the viewport size, so a new instance is needed
 * after the window scale or preset changes.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Centralized scaling policy. Module sizes go through {@link #scaled(int)} /
 * {@link #spacing(int, Density)}.
 */
public final class GuiScaleManager {
    private final int viewportWidth;
    private final int viewportHeight;
    private final float effectiveScale;
    private final UiScalePreset preset;

    public GuiScaleManager(int viewportWidth, int viewportHeight) {
        this(viewportWidth, viewportHeight, UiScalePreset.MS);
    }

    public GuiScaleManager(int viewportWidth, int viewportHeight, UiScalePreset preset) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        // A null preset falls back to MS, so preset() never returns null.
        this.preset = preset == null ? UiScalePreset.MS : preset;
        Minecraft mc = Minecraft.getInstance();
        // The GUI scale is truncated to an int, and 2 is used when no client instance is
        // available.
        int guiScale = mc != null ? (int) mc.getWindow().getGuiScale() : 2;
        // Each GUI-scale step away from 2 adds or removes 8%: scale 4 gives 1.16 and scale 1 gives
        // 0.92.
        float auto = 1.0f + (guiScale - 2) * 0.08f;
        float userDelta = 0.0f; // user preference disabled; preset applies layout-level multiplier
        // Clamped to 0.55..1.65. For example, scale 6 with XLS gives 1.32 × 1.28 ≈ 1.69, which is
        // capped at 1.65.
        effectiveScale = Mth.clamp(auto * (1.0f + userDelta) * this.preset.layoutMultiplier(), 0.55f, 1.65f);
    }

    public UiScalePreset preset() {
        return preset;
    }

    public int scaled(int px) {
        // The result is never below 1, so px of 0 or less still yields 1.
        return Math.max(1, Math.round(px * effectiveScale));
    }

    public int scaled(int px, float multiplier) {
        // The multiplier is floored at 0.1 before use, so zero or negative multipliers can't
        // collapse the size.
        return Math.max(1, Math.round(px * effectiveScale * Math.max(0.1f, multiplier)));
    }

    public int spacing(int tokenPx, Density density) {
        float mul = density == Density.COMPACT ? 0.78f : 1.0f;
        return Math.max(1, Math.round(tokenPx * effectiveScale * mul));
    }

    public boolean isNarrow() {
        // The 480 threshold is scaled too, so a larger effective scale makes the same viewport
        // count as narrow sooner.
        return viewportWidth < scaled(480);
    }

    public boolean isShort() {
        return viewportHeight < scaled(320);
    }

    public int viewportWidth() {
        return viewportWidth;
    }

    public int viewportHeight() {
        return viewportHeight;
    }

    public float effectiveScale() {
        return effectiveScale;
    }
}
