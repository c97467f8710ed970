/*
 * Screen that hands all legacy work to an inner BridgeHost: subclasses supply the legacy tree
 * through compose(ModernScreenContext), and the modern compose(UiContext) returns a
 * LegacyRootBridgeNode that forwards rendering and input to that host. Most public methods pass
 * settings straight through to the host, while the two dirty-marking methods mark both the legacy
 * host and this modern screen. init and tick are forwarded so the host follows the screen's
 * lifecycle, with tick using the last mouse position recorded by mouseMoved.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.adapter;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernOverlayController;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernTheme;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome.ScreenChromeOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorPolicy;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;
import com.melvatra.moderngui.api.ModernScreen;
import com.melvatra.moderngui.core.DirtyMask;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Modern screen that runs a legacy root host.
 * <p>
 * Lifecycle is owned by a {@link BridgeHost} created in the constructor; the modern root node is a
 * {@link LegacyRootBridgeNode} that forwards rendering and input to that host.
 */
public abstract class LegacyModernScreenHost extends ModernScreen implements LegacyScreenSurface {

    private final BridgeHost bridgeHost;
    /**
     * Replaced each time compose(UiContext) runs.
     */
    private LegacyRootBridgeNode rootNode;
    /**
     * Recorded in mouseMoved because tick has no mouse arguments; truncated to int, and 0,0 until
     * the first move.
     */
    private int lastMouseX;
    private int lastMouseY;

    protected LegacyModernScreenHost(Component title) {
        super(title);
        // Built inside the screen's constructor, so BridgeHost's constructor runs before any
        // subclass constructor body.
        this.bridgeHost = new BridgeHost(title);
        // The host gets this screen as its surface for size, font, title and dirty marking.
        this.bridgeHost.attachSurface(this);
    }

    /**
     * Legacy tree factory called by BridgeHost; distinct from the modern compose(UiContext)
     * overload below.
     */
    protected abstract GuiComponent compose(ModernScreenContext context);

    public final ModernOverlayController marketOverlay() {
        return bridgeHost.overlay();
    }

    protected final ModernScreenContext context() {
        return bridgeHost.context();
    }

    /** Context of the bridge host, for adapters. */
    public ModernScreenContext modernContext() {
        return context();
    }

    /**
     * Marks both sides: the legacy host's layout and this screen's modern LAYOUT mask.
     */
    public void markLayoutDirty() {
        bridgeHost.markLayoutDirty();
        markModernLayoutDirty();
    }

    /**
     * Same pairing as markLayoutDirty, using the structure flags.
     */
    public void markStructureDirty() {
        bridgeHost.markStructureDirty();
        markModernStructureDirty();
    }

    protected void setShellOptions(ScreenChromeOptions options) {
        bridgeHost.setShellOptions(options);
    }

    protected void setPreferencesFamilyKey(String familyKey) {
        bridgeHost.setPreferencesFamilyKey(familyKey);
    }

    public void setModernTheme(ModernTheme theme) {
        bridgeHost.setModernTheme(theme);
    }

    public void setLegacyDensity(Density density) {
        bridgeHost.setDensity(density);
    }

    public void setLegacyTheme(ThemeTokens tokens) {
        bridgeHost.setTheme(tokens);
    }

    public ThemeTokens legacyTheme() {
        return bridgeHost.theme();
    }

    public Density legacyDensity() {
        return bridgeHost.density();
    }

    public UiScalePreset uiScalePreset() {
        return bridgeHost.uiScalePreset();
    }

    public void setUiScalePreset(UiScalePreset preset) {
        bridgeHost.setUiScalePreset(preset);
    }

    public void setChartPreferenceKind(ChartPreferenceKind kind) {
        bridgeHost.setChartPreferenceKind(kind);
    }

    public PopoverManager popovers() {
        return bridgeHost.popovers();
    }

    public ScreenChromeOptions shellOptions() {
        return bridgeHost.shellOptions();
    }

    public RootGuiHost rootHost() {
        return bridgeHost;
    }

    /**
     * Final, like usePanelOverlay below, so subclasses cannot turn the logical gui scale or the
     * panel overlay on.
     */
    @Override
    protected final boolean useLogicalGuiScale() {
        return false;
    }

    @Override
    protected final boolean usePanelOverlay() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public int legacyScreenWidth() {
        return width;
    }

    @Override
    public int legacyScreenHeight() {
        return height;
    }

    @Override
    public Font legacyFont() {
        return font;
    }

    @Override
    public Component legacyTitle() {
        return getTitle();
    }

    @Override
    public void markModernStructureDirty() {
        markDirty(DirtyMask.STRUCTURE);
    }

    @Override
    public void markModernLayoutDirty() {
        markDirty(DirtyMask.LAYOUT);
    }

    @Override
    protected void init() {
        super.init();
        // The host is initialized after the modern screen's own init has run.
        bridgeHost.onHostInit();
    }

    @Override
    protected UiNode compose(UiContext ctx) {
        // Each compose builds a new bridge node, whose constructor registers this screen's
        // dirty-marking methods as the host's callbacks.
        rootNode = new LegacyRootBridgeNode(bridgeHost, this);
        return rootNode;
    }

    @Override
    public void tick() {
        super.tick();
        // The host tick gets the raw last mouse position, not converted by the gui scale as the
        // bridge node does for render and input.
        bridgeHost.onHostTick(lastMouseX, lastMouseY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Recorded before delegating, so the next tick sees the latest position.
        lastMouseX = (int) mouseX;
        lastMouseY = (int) mouseY;
        super.mouseMoved(mouseX, mouseY);
    }

    /** Legacy root host whose component tree is composed by the enclosing screen. */
    private final class BridgeHost extends ModernScreenHost implements InteractionHost {

        private final String screenName;

        private BridgeHost(Component title) {
            super(title);
            // getClass on the outer instance gives the concrete subclass, so the name is that
            // subclass's simple name.
            this.screenName = LegacyModernScreenHost.this.getClass().getSimpleName();
            // Checked against the concrete screen class while the outer screen is still being
            // constructed.
            DescriptorPolicy.assertProductionScreen(LegacyModernScreenHost.this.getClass());
        }

        @Override
        protected String screenClassName() {
            return screenName;
        }

        @Override
        protected GuiComponent compose(ModernScreenContext context) {
            // Delegates to the outer screen's abstract compose, so the subclass builds the tree
            // from the host's context.
            return LegacyModernScreenHost.this.compose(context);
        }
    }
}
