/*
 * Screen-facing view of a GuiContext that subclasses receive in compose. Most methods forward
 * directly to the wrapped context. theme and spacing instead build a ModernTheme or SpacingScale
 * from it on every call. unwrap hands back the raw context for framework code that needs it.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.GuiScaleManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.SpacingScale;

import net.minecraft.client.gui.Font;

public final class ModernScreenContext {
    private final GuiContext inner;

    private ModernScreenContext(GuiContext inner) {
        this.inner = inner;
    }

    /**
     * Stores a reference to the context, so every later read returns the wrapped context's value
     * at the time of the call.
     */
    public static ModernScreenContext wrap(GuiContext ctx) {
        return new ModernScreenContext(ctx);
    }

    public GuiContext unwrap() {
        return inner;
    }

    public Font font() {
        return inner.font();
    }

    public ModernTheme theme() {
        // Creates a new record on each call. Record equality means two results over the same
        // tokens compare equal.
        return ModernTheme.of(inner.theme());
    }

    public GuiScaleManager scale() {
        return inner.scale();
    }

    public Density density() {
        return inner.density();
    }

    public SpacingScale spacing() {
        // Spacing is derived from the whole inner context, not from density alone.
        return SpacingScale.forContext(inner);
    }

    public int viewportWidth() {
        return inner.viewportWidth();
    }

    public int viewportHeight() {
        return inner.viewportHeight();
    }

    public int mouseX() {
        return inner.mouseX();
    }

    public int mouseY() {
        return inner.mouseY();
    }

    /**
     * The compactness and density-level getters forward unchanged. The overall, horizontal and
     * vertical density levels are read separately and are not combined here.
     */
    public boolean isCompact() {
        return inner.isCompact();
    }

    public UiScalePreset uiScalePreset() {
        return inner.uiScalePreset();
    }

    public int densityLevel() {
        return inner.densityLevel();
    }

    public int horizontalDensityLevel() {
        return inner.horizontalDensityLevel();
    }

    public int verticalDensityLevel() {
        return inner.verticalDensityLevel();
    }

    public ChartPreferenceKind chartPreferenceKind() {
        return inner.chartPreferenceKind();
    }
}
