/*
 * Hosts a framework GUI inside a legacy screen surface. The surface supplies size and font, and
 * the screen forwards ticks, rendering and input to onHostTick, renderHost and the handle methods.
 * Each entry point builds a fresh GuiContext from the current size, theme, scale preset and
 * density. Most entry points first call ensureLayout, which rebuilds the content tree through
 * buildContent when the structure flag is set, and reruns the layout pass when the layout flag, a
 * size change, the tree's phase or the popovers call for it. Preference setters store their value
 * in ModernGuiUserPreferences and raise the structure or layout flag, and the dirty callbacks let
 * the surface react. Overlays sit above the content: an open modal hides the content tree during
 * render and suppresses cell tooltips.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core;

import com.melvatra.createauctionhouse.market.ui.mguicompat.adapter.LegacyScreenSurface;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.preferences.ModernGuiUserPreferences;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.animation.AnimationScheduler;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceResolver;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome.GuiSettingsPopup;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome.ScreenChromeOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.debug.LayoutInspector;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiErrorBoundary;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiSystem;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.EventRouter;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.FocusManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPass;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPhase;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutViolation;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.OverlayStack;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.layer.TooltipOverlayLayer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile.FrameworkProfiler;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.GuiScaleManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.CellTooltipHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.GuiDensityProfile;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemePresets;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeRegistry;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Framework-owned GUI host. Legacy Minecraft {@code Screen} code should only adapt events.
 */
public abstract class RootGuiHost implements CellTooltipHost, InteractionHost {
    private final Component title;
    private LegacyScreenSurface surface;
    /**
     * Both callbacks default to no-ops, so markLayoutDirty and markStructureDirty can run them
     * without a null check.
     */
    private Runnable layoutDirtyCallback = () -> {};
    private Runnable structureDirtyCallback = () -> {};

    private ThemeTokens theme = ThemeRegistry.EMBER;
    private Density density = Density.COMFORTABLE;
    private UiScalePreset uiScalePreset = UiScalePreset.MS;
    /**
     * Density levels are kept in the range 1..5 by clampDensityLevel wherever they are assigned
     * from input; 3 is the starting value until preferences are applied.
     */
    private int densityLevel = 3;
    private int horizontalDensityLevel = 3;
    private int verticalDensityLevel = 3;
    private ChartPreferenceKind chartPreferenceKind = ChartPreferenceKind.AUTO;

    private GuiComponent contentRoot;
    /**
     * The stack receives markLayoutDirty, so its own changes can request a relayout of this host.
     */
    private final OverlayStack overlays = new OverlayStack(this::markLayoutDirty);
    private final EventRouter events = new EventRouter();
    private final AnimationScheduler animations = new AnimationScheduler();
    private final LayoutPass layoutPass = new LayoutPass();

    /**
     * Both flags start true, so the first tick, render or click builds the content tree and lays
     * it out.
     */
    private boolean structureDirty = true;
    private boolean layoutDirty = true;
    /**
     * Size used by the last completed layout; a difference from the current host size counts as a
     * resize and forces a new layout.
     */
    private int laidOutW;
    private int laidOutH;
    private boolean inspectorEnabled;

    /**
     * Last pointer position, refreshed by onHostTick and renderHost.
     */
    private int lastMouseX;
    private int lastMouseY;

    /** Tooltip overlay for table cell hover. */
    private TooltipOverlayLayer cellTooltip;

    private ScreenChromeOptions shellOptions = ScreenChromeOptions.dashboard();
    /**
     * An empty key means the global theme and scale preferences are used; a non-empty key selects
     * the per-family values.
     */
    private String preferencesFamilyKey = "";
    private String activePageId = "";
    /**
     * Error card that replaces the content root when buildContent fails; cleared at the start of
     * every rebuild.
     */
    private GuiComponent contentErrorFallback;

    protected RootGuiHost(Component title) {
        this.title = title;
    }

    public void attachSurface(LegacyScreenSurface surface) {
        this.surface = surface;
    }

    public void setLayoutDirtyCallback(Runnable layoutDirtyCallback) {
        // A null callback is replaced by a no-op rather than stored.
        this.layoutDirtyCallback = layoutDirtyCallback != null ? layoutDirtyCallback : () -> {};
    }

    public void setStructureDirtyCallback(Runnable structureDirtyCallback) {
        this.structureDirtyCallback = structureDirtyCallback != null ? structureDirtyCallback : () -> {};
    }

    public Component title() {
        return title;
    }

    /**
     * Returns 0 until a surface is attached, and ensureLayout then skips layout because the size
     * is not positive.
     */
    protected int hostWidth() {
        return surface != null ? surface.legacyScreenWidth() : 0;
    }

    protected int hostHeight() {
        return surface != null ? surface.legacyScreenHeight() : 0;
    }

    /**
     * Null until a surface is attached.
     */
    protected Font hostFont() {
        return surface != null ? surface.legacyFont() : null;
    }

    public void onHostInit() {
        // Preferences are loaded before the flags are raised, so the first build already sees the
        // stored theme, scale and density.
        applyStoredPreferences();
        markStructureDirty();
        markLayoutDirty();
    }

    public ScreenChromeOptions shellOptions() {
        return shellOptions;
    }

    public void setShellOptions(ScreenChromeOptions options) {
        shellOptions = options != null ? options : ScreenChromeOptions.dashboard();
    }

    protected String preferencesFamilyKey() {
        return preferencesFamilyKey;
    }

    public void setPreferencesFamilyKey(String familyKey) {
        this.preferencesFamilyKey = familyKey == null ? "" : familyKey;
    }

    /** Reload theme, UI scale, density, and chart preferences from {@link ModernGuiUserPreferences}. */
    protected final void applyStoredPreferences() {
        // Loads the stored preferences before any getter below reads them.
        ModernGuiUserPreferences.ensureLoaded();
        String themeId = preferencesFamilyKey.isEmpty()
                ? ModernGuiUserPreferences.themePreset()
                : ModernGuiUserPreferences.themePresetForFamily(preferencesFamilyKey);
        String scaleId = preferencesFamilyKey.isEmpty()
                ? ModernGuiUserPreferences.uiScalePreset()
                : ModernGuiUserPreferences.uiScalePresetForFamily(preferencesFamilyKey);
        // The raw id is normalized before the registry lookup.
        this.theme = ThemeRegistry.byId(ThemePresets.normalizeId(themeId));
        this.uiScalePreset = UiScalePreset.byId(scaleId);
        // Density levels come from the global getters whatever the family key is, and are clamped:
        // a stored 7 becomes 5, a stored 0 becomes 1.
        this.densityLevel = clampDensityLevel(ModernGuiUserPreferences.densityLevel());
        this.horizontalDensityLevel = clampDensityLevel(ModernGuiUserPreferences.horizontalDensityLevel());
        this.verticalDensityLevel = clampDensityLevel(ModernGuiUserPreferences.verticalDensityLevel());
        this.chartPreferenceKind = ModernGuiUserPreferences.chartPreferenceKind();
        // The legacy Density enum is derived only after all three levels are set, because it is
        // computed from the profile built from them.
        updateLegacyDensity();
    }

    @Override
    public void showCellTooltip(Component text, int screenX, int screenY) {
        // No tooltip is shown while a modal is open, or for null or blank text.
        if (overlays.hasModal() || text == null || text.getString().isBlank()) {
            return;
        }
        // A single layer is reused: the first call creates it and pushes it onto the overlay
        // stack, and later calls only update its text and position. renderHost clears it every
        // frame, so only a tooltip that is shown again during that frame survives.
        if (cellTooltip == null) {
            cellTooltip = new TooltipOverlayLayer(text, screenX, screenY);
            overlays.showTooltip(cellTooltip);
        } else {
            cellTooltip.update(text, screenX, screenY);
        }
    }

    @Override
    public void clearCellTooltip() {
        // Dropping the reference makes the next showCellTooltip push a new layer instead of
        // updating one that has been removed from the stack.
        cellTooltip = null;
        overlays.clearTooltip();
    }

    protected final OverlayStack overlays() {
        return overlays;
    }

    /** Focus root of the top modal layer, for focus trapping. */
    public GuiComponent modalFocusRoot() {
        return overlays.topModalFocusRoot();
    }

    @Override
    public PopoverManager popovers() {
        return overlays.popovers();
    }

    @Override
    public boolean hasBlockingOverlay() {
        // The pointer counts as blocked if a modal is open, or if the popover manager reports that
        // it blocks the pointer underneath.
        return overlays.hasModal() || overlays.popovers().blocksUnderlyingPointer();
    }

    @Override
    public FocusManager focus() {
        return events.focus();
    }

    @Override
    public EventRouter events() {
        return events;
    }

    protected final AnimationScheduler animations() {
        return animations;
    }

    public ThemeTokens theme() {
        return theme;
    }

    public void setTheme(ThemeTokens t) {
        // Themes are compared by id, so setting one with the current id neither stores a
        // preference nor relays out. A theme change only marks layout dirty; the tree is not
        // rebuilt.
        if (t != null && !t.id().equals(theme.id())) {
            this.theme = t;
            ModernGuiUserPreferences.setThemePreset(t.id());
            markLayoutDirty();
        }
    }

    public Density density() {
        return density;
    }

    public int densityLevel() {
        return densityLevel;
    }

    public int horizontalDensityLevel() {
        return horizontalDensityLevel;
    }

    public int verticalDensityLevel() {
        return verticalDensityLevel;
    }

    public GuiDensityProfile densityProfile() {
        return GuiDensityProfile.ofLevels(densityLevel, horizontalDensityLevel, verticalDensityLevel);
    }

    public ChartPreferenceKind chartPreferenceKind() {
        return chartPreferenceKind;
    }

    public boolean isCompactLayout() {
        // The layout is compact if the legacy density is COMPACT, if either axis level is 4 or
        // more, or if the host is narrower than 420. For example, width 400 with all levels at 3
        // is compact. Before a surface is attached the width is 0, so the layout also counts as
        // compact.
        return density == Density.COMPACT || horizontalDensityLevel >= 4 || verticalDensityLevel >= 4
                || hostWidth() < 420;
    }

    public void setDensity(Density d) {
        if (d == null || d == density) {
            return;
        }
        // COMPACT maps to level 4 and every other density to level 2, applied to the overall and
        // both axis levels; the overall preference is stored too.
        int level = d == Density.COMPACT ? 4 : 2;
        applyDensityLevels(level, level, level, true, true);
    }

    public void setDensityLevel(int level) {
        int next = clampDensityLevel(level);
        if (next == densityLevel) {
            return;
        }
        // Only a change of the overall level writes the overall density preference; the axis
        // setters below pass false.
        applyDensityLevels(next, horizontalDensityLevel, verticalDensityLevel, true, true);
    }

    public void setHorizontalDensityLevel(int level) {
        int next = clampDensityLevel(level);
        if (next == horizontalDensityLevel) {
            return;
        }
        // An axis change keeps the overall level and stores only the axis levels.
        applyDensityLevels(densityLevel, next, verticalDensityLevel, false, true);
    }

    public void setVerticalDensityLevel(int level) {
        int next = clampDensityLevel(level);
        if (next == verticalDensityLevel) {
            return;
        }
        applyDensityLevels(densityLevel, horizontalDensityLevel, next, false, true);
    }

    public UiScalePreset uiScalePreset() {
        return uiScalePreset;
    }

    public void setUiScalePreset(UiScalePreset preset) {
        if (preset == null || preset == uiScalePreset) {
            return;
        }
        // A scale change rebuilds the tree, not just the layout.
        uiScalePreset = preset;
        ModernGuiUserPreferences.setUiScalePreset(preset.id());
        markStructureDirty();
    }

    public void cycleUiScalePreset() {
        setUiScalePreset(uiScalePreset.next());
        markStructureDirty();
    }

    public void setChartPreferenceKind(ChartPreferenceKind kind) {
        // Null is treated as AUTO, so clearing the preference equals choosing AUTO.
        ChartPreferenceKind next = kind == null ? ChartPreferenceKind.AUTO : kind;
        if (next == chartPreferenceKind) {
            return;
        }
        this.chartPreferenceKind = next;
        ModernGuiUserPreferences.setChartPreferenceKind(next);
        markStructureDirty();
    }

    public ChartKind resolveChartKind(ChartKind requested) {
        // Combines the kind a component asks for with the stored user preference.
        return ChartPreferenceResolver.resolveRequestedKind(requested, chartPreferenceKind);
    }

    public void openGuiSettings() {
        // Opens the settings popup as a modal with the id "gui_settings"; both the popup's own
        // close action and the modal's dismiss pop the top overlay.
        overlays.openModal("gui_settings",
                GuiSettingsPopup.create(this, this::closeTopOverlay),
                this::closeTopOverlay);
    }

    public void closeTopOverlay() {
        // Relayout follows because the set of overlays has changed.
        overlays.pop();
        markLayoutDirty();
    }

    /**
     * Called only from ensureStructure while the structure flag is set. Its result is wrapped by
     * an error boundary that substitutes an error card if building fails.
     */
    protected abstract GuiComponent buildContent(GuiContext ctx);

    public void markLayoutDirty() {
        layoutDirty = true;
        layoutDirtyCallback.run();
    }

    public void markStructureDirty() {
        // A structure change always implies a layout change, so both flags are raised.
        structureDirty = true;
        layoutDirty = true;
        structureDirtyCallback.run();
    }

    public List<LayoutViolation> layoutViolations() {
        return layoutPass.violations();
    }

    public boolean isInspectorEnabled() {
        return inspectorEnabled;
    }

    protected GuiContext createContext(int mouseX, int mouseY, float partialTick) {
        int width = hostWidth();
        int height = hostHeight();
        // A new scale manager is built for every context from the current host size and preset.
        GuiScaleManager scale = new GuiScaleManager(width, height, uiScalePreset);
        return GuiContext.create(hostFont(), theme, scale, width, height, mouseX, mouseY, partialTick,
                density, densityProfile(), chartPreferenceKind, this, this);
    }

    protected void setActivePageId(String pageId) {
        this.activePageId = pageId == null ? "" : pageId;
    }

    protected String activePageId() {
        return activePageId;
    }

    /**
     * Rebuilds the content tree only while the structure flag is set; otherwise the existing tree
     * is kept.
     */
    private void ensureStructure(GuiContext ctx) {
        if (!structureDirty) {
            return;
        }
        FrameworkProfiler.recordStructureRebuild();
        contentErrorFallback = null;
        // The error boundary runs the builder under the ROOT system. On failure the fallback
        // stores an error card in contentErrorFallback, and that card becomes the root.
        contentRoot = GuiErrorBoundary.run(GuiSystem.ROOT, screenClassName(), null, "buildContent",
                () -> {
                    GuiComponent built = buildContent(ctx);
                    wireScreenName(built, screenClassName());
                    return built;
                },
                () -> {
                    contentErrorFallback = GuiErrorBoundary.errorCard(
                            "content_error", "Screen build failed", "See log for buildContent error");
                    return contentErrorFallback;
                });
        // Gives nodes in the new tree a way to request a relayout of this host.
        contentRoot.setLayoutInvalidator(this::markLayoutDirty);
        // The new tree has not been laid out yet, so the layout flag is forced on as the structure
        // flag is cleared.
        structureDirty = false;
        layoutDirty = true;
    }

    private static void wireScreenName(GuiComponent root, String screenName) {
        if (root == null) {
            return;
        }
        // Stamps the screen's simple class name on every node of the built tree.
        root.visitTree(c -> c.setScreenName(screenName));
    }

    protected String screenClassName() {
        return getClass().getSimpleName();
    }

    private void ensureLayout(GuiContext ctx) {
        // Each call opens a profiler frame, and every return path below closes it.
        FrameworkProfiler.beginFrame();
        long t0 = System.nanoTime();
        ensureStructure(ctx);
        int width = hostWidth();
        int height = hostHeight();
        // Any change of width or height since the last completed layout counts as a resize.
        boolean resize = laidOutW != width || laidOutH != height;
        boolean treeNeedsLayout = contentRoot != null && contentRoot.layoutPhase() != LayoutPhase.LAID_OUT;
        boolean popoverNeedsLayout = overlays.needsLayout();
        // Nothing has changed, so the frame is recorded with the node count and zero layout time.
        if (!layoutDirty && !resize && !treeNeedsLayout && !popoverNeedsLayout) {
            FrameworkProfiler.endFrame(countNodes(contentRoot), 0);
            return;
        }
        // With no usable size the flag is cleared without laying out, and laidOutW/H stay
        // unchanged. Once a real size arrives it differs from the recorded one, so the resize
        // check triggers a layout.
        if (width <= 0 || height <= 0) {
            layoutDirty = false;
            FrameworkProfiler.endFrame(0, 0);
            return;
        }
        Bounds full = new Bounds(0, 0, width, height);
        if (contentRoot != null) {
            // The tree is laid out into the full host bounds, and the focus order is then
            // synchronized against the laid-out tree and the overlays.
            layoutPass.execute(ctx, contentRoot, full);
            events.syncFocusOrder(contentRoot, overlays, ctx);
            FrameworkProfiler.recordLayoutPass();
        }
        // Overlays are laid out even when there is no content root.
        overlays.layout(ctx);
        layoutDirty = false;
        // Records the size this layout used, for the next resize check.
        laidOutW = width;
        laidOutH = height;
        FrameworkProfiler.endFrame(countNodes(contentRoot), System.nanoTime() - t0);
    }

    private static int countNodes(GuiComponent root) {
        if (root == null) {
            return 0;
        }
        // A one-element array lets the lambda increment the count.
        int[] count = {0};
        root.visitTree(c -> count[0]++);
        return count[0];
    }

    public void onHostTick(int mouseX, int mouseY) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // Animations advance before the layout pass, and the tick context uses partialTick 0.
        animations.tick();
        GuiContext ctx = createContext(lastMouseX, lastMouseY, 0f);
        ensureLayout(ctx);
        if (contentRoot != null) {
            contentRoot.tick(ctx);
        }
    }

    /** Opaque full-screen fill for non-translucent themes. */
    protected boolean useOpaqueFullScreenBackdrop() {
        // The backdrop is opaque exactly when the theme's surfaces are not translucent.
        return !theme.translucentSurfaces();
    }

    public void renderHost(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        GuiContext ctx = createContext(mouseX, mouseY, partialTick);
        ensureLayout(ctx);
        // The cell tooltip is cleared before the content renders, so only a tooltip shown again
        // during this render stays visible.
        clearCellTooltip();
        paintScreenBackdrop(graphics, partialTick);
        // While a modal is open the content tree is not painted at all, and only the overlays
        // draw.
        if (contentRoot != null && !overlays.hasModal()) {
            GuiErrorBoundary.runVoid(GuiSystem.ROOT, screenClassName(), contentRoot, "renderTree",
                    () -> contentRoot.render(graphics, ctx));
        }
        // Overlays paint after the content, so they appear on top.
        overlays.render(graphics, ctx);
        if (inspectorEnabled) {
            // The inspector paints last, over both content and overlays, and shows the latest
            // layout violations.
            LayoutInspector.render(graphics, ctx, contentRoot, overlays, layoutPass.violations());
        }
    }

    public boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Coordinates are truncated to int for the context, while the router receives the original
        // doubles. A click lays out first so hit testing sees current bounds.
        GuiContext ctx = createContext((int) mouseX, (int) mouseY, 0f);
        ensureLayout(ctx);
        return GuiErrorBoundary.runBool(GuiSystem.INPUT, screenClassName(), contentRoot, "mouseClicked", "click",
                () -> events.routeMouseClicked(ctx, contentRoot, overlays, mouseX, mouseY, button));
    }

    public boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        GuiContext ctx = createContext((int) mouseX, (int) mouseY, 0f);
        // Release and drag do not call ensureLayout and route against the last layout.
        return events.routeMouseReleased(ctx, contentRoot, overlays, mouseX, mouseY, button);
    }

    public boolean handleMouseDragged(double mouseX, double mouseY, int button) {
        GuiContext ctx = createContext((int) mouseX, (int) mouseY, 0f);
        return events.routeMouseDragged(ctx, contentRoot, overlays, mouseX, mouseY, button);
    }

    public boolean handleMouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        GuiContext ctx = createContext((int) mouseX, (int) mouseY, 0f);
        ensureLayout(ctx);
        return events.routeMouseScrolled(ctx, contentRoot, overlays, mouseX, mouseY, deltaX, deltaY);
    }

    public boolean handleKeyPressed(int key, int scanCode, int modifiers) {
        // Keyboard contexts use a pointer position of (0, 0).
        GuiContext ctx = createContext(0, 0, 0f);
        // The router gets the key first; Escape and F6 are handled here only if it did not consume
        // the key.
        if (events.routeKeyPressed(ctx, contentRoot, overlays, key, scanCode, modifiers)) {
            return true;
        }
        // 256 is the GLFW Escape key code. With a modal open, Escape pops the top overlay and
        // relays out; without one it is not consumed here.
        if (key == 256 && !overlays.isEmpty() && overlays.hasModal()) {
            overlays.pop();
            markLayoutDirty();
            return true;
        }
        // F6 toggles the layout inspector
        if (key == 295) {
            inspectorEnabled = !inspectorEnabled;
            return true;
        }
        return false;
    }

    public boolean handleCharTyped(char codePoint, int modifiers) {
        GuiContext ctx = createContext(0, 0, 0f);
        return events.routeCharTyped(ctx, contentRoot, overlays, codePoint, modifiers);
    }

    private void paintScreenBackdrop(GuiGraphics graphics, float partialTick) {
        int width = hostWidth();
        int height = hostHeight();
        if (useOpaqueFullScreenBackdrop()) {
            // Uses the theme background with its alpha forced to fully opaque.
            graphics.fill(0, 0, width, height, opaqueBackdrop(theme.background()));
        } else if (theme.translucentSurfaces() && !overlays.hasModal()) {
            graphics.fill(0, 0, width, height, theme.screenBackdrop());
        }
    }

    private static int opaqueBackdrop(int argb) {
        // Keeps the RGB bits and sets alpha to 0xFF: 0x40112233 becomes 0xFF112233.
        return 0xFF000000 | (argb & 0x00FFFFFF);
    }

    private int clampDensityLevel(int level) {
        // Example: 0 becomes 1, 9 becomes 5, 3 stays 3.
        return Math.max(1, Math.min(5, level));
    }

    private void applyDensityLevels(int overall, int horizontal, int vertical,
                                    boolean syncLegacyPreference, boolean structureDirty) {
        // Values are clamped again here, so callers may pass unclamped levels.
        this.densityLevel = clampDensityLevel(overall);
        this.horizontalDensityLevel = clampDensityLevel(horizontal);
        this.verticalDensityLevel = clampDensityLevel(vertical);
        updateLegacyDensity();
        if (syncLegacyPreference) {
            ModernGuiUserPreferences.setDensityLevel(densityLevel);
        }
        // The axis levels are stored on every call, whatever syncLegacyPreference is.
        ModernGuiUserPreferences.setHorizontalDensityLevel(horizontalDensityLevel);
        ModernGuiUserPreferences.setVerticalDensityLevel(verticalDensityLevel);
        // The flag chooses between a full tree rebuild and a relayout of the existing tree.
        if (structureDirty) {
            markStructureDirty();
        } else {
            markLayoutDirty();
        }
    }

    private void updateLegacyDensity() {
        // Derived from the profile of all three levels, so it must run after any level changes.
        this.density = densityProfile().legacyDensity();
    }
}
