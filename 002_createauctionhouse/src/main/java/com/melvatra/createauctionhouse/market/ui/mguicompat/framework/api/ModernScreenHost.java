/*
 * Base class for framework screens. Subclasses implement compose, which buildContent calls with a
 * ModernScreenContext wrapped around the GuiContext it receives. buildContent keeps that wrapper
 * for context() and rejects a null tree. The class also exposes overlay control and theme and
 * density setters in the modern API types. Its scale, density and chart overrides only forward to
 * RootGuiHost.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

import net.minecraft.network.chat.Component;

public abstract class ModernScreenHost extends RootGuiHost {

    /**
     * The super::overlays reference is bound to this instance. Each overlay call therefore reads
     * the stack that RootGuiHost.overlays returns at that time, instead of one captured during
     * construction.
     */
    private final ModernOverlayController overlayApi =
            new ModernOverlayController(super::overlays);

    /**
     * Null until buildContent first runs, and replaced on every later call.
     */
    private ModernScreenContext screenContext;

    protected ModernScreenHost(Component title) {
        super(title);
    }

    public final ModernOverlayController overlay() {
        return overlayApi;
    }

    public final ModernScreenContext context() {
        // Returns null if called before content has been built.
        return screenContext;
    }

    @Override
    protected final GuiComponent buildContent(GuiContext ctx) {
        screenContext = ModernScreenContext.wrap(ctx);
        GuiComponent tree = compose(screenContext);
        if (tree == null) {
            throw new IllegalStateException(
                    getClass().getSimpleName() + ".compose() returned null");
        }
        return tree;
    }

    protected abstract GuiComponent compose(ModernScreenContext context);

    public void setModernTheme(ModernTheme theme) {
        // Only the tokens are stored. modernTheme later returns a new wrapper that is equal to
        // this one as a record, not the same instance.
        setTheme(theme.tokens());
    }

    public ModernTheme modernTheme() {
        return ModernTheme.of(theme());
    }

    public void setModernDensity(Density density) {
        setDensity(density);
    }

    @Override
    public void setTheme(ThemeTokens t) {
        super.setTheme(t);
    }

    @Override
    public void setDensity(Density d) {
        super.setDensity(d);
    }

    @Override
    public UiScalePreset uiScalePreset() {
        return super.uiScalePreset();
    }

    @Override
    public void setUiScalePreset(UiScalePreset preset) {
        super.setUiScalePreset(preset);
    }

    @Override
    public void cycleUiScalePreset() {
        super.cycleUiScalePreset();
    }

    @Override
    public int densityLevel() {
        return super.densityLevel();
    }

    @Override
    public void setDensityLevel(int level) {
        super.setDensityLevel(level);
    }

    @Override
    public int horizontalDensityLevel() {
        return super.horizontalDensityLevel();
    }

    @Override
    public void setHorizontalDensityLevel(int level) {
        super.setHorizontalDensityLevel(level);
    }

    @Override
    public int verticalDensityLevel() {
        return super.verticalDensityLevel();
    }

    @Override
    public void setVerticalDensityLevel(int level) {
        super.setVerticalDensityLevel(level);
    }

    @Override
    public ChartPreferenceKind chartPreferenceKind() {
        return super.chartPreferenceKind();
    }

    @Override
    public void setChartPreferenceKind(ChartPreferenceKind kind) {
        super.setChartPreferenceKind(kind);
    }
}
