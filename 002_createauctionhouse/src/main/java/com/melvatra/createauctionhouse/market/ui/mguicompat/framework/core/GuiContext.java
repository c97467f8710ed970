/*
 * Bundles one frame's font, theme, scale manager, viewport size, pointer position, partial tick
 * and density settings into an immutable object that the component tree reads during measure,
 * render, hit-testing and input. The pixel helpers pass a base token size through the scale
 * manager, either alone or with one of the density profile's multipliers, so widgets never scale
 * by hand. Each create overload ends in the constructor, and the shorter ones fill in a level-3
 * density profile, AUTO chart preference and no hosts. pushClip and popClip work as a pair around
 * a subtree, as GuiComponent.render does.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.GuiScaleManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.CellTooltipHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.GuiDensityProfile;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Per-frame context passed through the component tree.
 * Centralizes {@link GuiScaleManager} conversions.
 */
public final class GuiContext {

    private final Font font;
    private final ThemeTokens theme;
    private final GuiScaleManager scale;
    private final int viewportWidth;
    private final int viewportHeight;
    /**
     * Pointer position for this frame; GuiComponent.showHoverTooltip tests it against a
     * component's bounds before asking the tooltip host to show anything.
     */
    private final int mouseX;
    private final int mouseY;
    private final float partialTick;
    private final Density density;
    private final GuiDensityProfile densityProfile;
    private final ChartPreferenceKind chartPreferenceKind;
    /**
     * May be null: the shorter create overload passes none, and every tooltip helper in
     * GuiComponent returns early when this is null.
     */
    private final CellTooltipHost tooltipHost;
    /**
     * May be null from both shorter create overloads, so readers must check before use.
     */
    private final InteractionHost interactionHost;

    public GuiContext(
            Font font,
            ThemeTokens theme,
            GuiScaleManager scale,
            int viewportWidth,
            int viewportHeight,
            int mouseX,
            int mouseY,
            float partialTick,
            Density density,
            GuiDensityProfile densityProfile,
            ChartPreferenceKind chartPreferenceKind,
            CellTooltipHost tooltipHost,
            InteractionHost interactionHost) {
        this.font = font;
        this.theme = theme;
        this.scale = scale;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partialTick = partialTick;
        this.density = density;
        // A null profile falls back to ofLevels(3, 3, 3), the same default the shorter overloads
        // pass, so the density getters and spacing helpers below never hit a null profile.
        this.densityProfile = densityProfile == null
                ? GuiDensityProfile.ofLevels(3, 3, 3)
                : densityProfile;
        // Null becomes AUTO, so chartPreferenceKind() never returns null.
        this.chartPreferenceKind = chartPreferenceKind == null ? ChartPreferenceKind.AUTO : chartPreferenceKind;
        // Unlike the profile and chart preference, the two hosts and density get no default and
        // stay null if given null.
        this.tooltipHost = tooltipHost;
        this.interactionHost = interactionHost;
    }

    public static GuiContext create(
            Font font,
            ThemeTokens theme,
            GuiScaleManager scale,
            int viewportWidth,
            int viewportHeight,
            int mouseX,
            int mouseY,
            float partialTick,
            Density density) {
        // Passes null for both hosts, so components rendered with this context show no tooltips.
        return create(font, theme, scale, viewportWidth, viewportHeight, mouseX, mouseY,
                partialTick, density, GuiDensityProfile.ofLevels(3, 3, 3), ChartPreferenceKind.AUTO, null, null);
    }

    public static GuiContext create(
            Font font,
            ThemeTokens theme,
            GuiScaleManager scale,
            int viewportWidth,
            int viewportHeight,
            int mouseX,
            int mouseY,
            float partialTick,
            Density density,
            CellTooltipHost tooltipHost) {
        // Keeps the tooltip host but still passes no interaction host.
        return create(font, theme, scale, viewportWidth, viewportHeight, mouseX, mouseY,
                partialTick, density, GuiDensityProfile.ofLevels(3, 3, 3), ChartPreferenceKind.AUTO, tooltipHost, null);
    }

    public static GuiContext create(
            Font font,
            ThemeTokens theme,
            GuiScaleManager scale,
            int viewportWidth,
            int viewportHeight,
            int mouseX,
            int mouseY,
            float partialTick,
            Density density,
            GuiDensityProfile densityProfile,
            ChartPreferenceKind chartPreferenceKind,
            CellTooltipHost tooltipHost,
            InteractionHost interactionHost) {
        return new GuiContext(font, theme, scale, viewportWidth, viewportHeight, mouseX, mouseY,
                partialTick, density, densityProfile, chartPreferenceKind, tooltipHost, interactionHost);
    }

    public CellTooltipHost tooltipHost() {
        return tooltipHost;
    }

    public InteractionHost interactionHost() {
        return interactionHost;
    }

    public Font font() {
        return font;
    }

    public ThemeTokens theme() {
        return theme;
    }

    public GuiScaleManager scale() {
        return scale;
    }

    public int viewportWidth() {
        return viewportWidth;
    }

    public int viewportHeight() {
        return viewportHeight;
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

    public Density density() {
        return density;
    }

    public GuiDensityProfile densityProfile() {
        return densityProfile;
    }

    public int densityLevel() {
        return densityProfile.densityLevel();
    }

    public int horizontalDensityLevel() {
        return densityProfile.horizontalDensityLevel();
    }

    public int verticalDensityLevel() {
        return densityProfile.verticalDensityLevel();
    }

    public ChartPreferenceKind chartPreferenceKind() {
        return chartPreferenceKind;
    }

    public UiScalePreset uiScalePreset() {
        return scale.preset();
    }

    /** Convert a base pixel value to the current UI scale. */
    public int px(int base) {
        // Scale only, with no density multiplier; use spacing, padding or rowHeight when density
        // should change the result.
        return scale.scaled(base);
    }

    public int spacing(int baseTokenPx) {
        // Same computation as denseGap: both apply gapMultiplier, so equal bases give equal
        // results.
        return scale.scaled(baseTokenPx, densityProfile.gapMultiplier());
    }

    /**
     * Horizontal and vertical spacing apply separate multipliers, so gaps along each axis can
     * differ for the same base token.
     */
    public int hSpacing(int baseTokenPx) {
        return scale.scaled(baseTokenPx, densityProfile.horizontalDensityMultiplier());
    }

    public int vSpacing(int baseTokenPx) {
        return scale.scaled(baseTokenPx, densityProfile.verticalDensityMultiplier());
    }

    public int denseGap(int base) {
        return scale.scaled(base, densityProfile.gapMultiplier());
    }

    public int rowHeight(int baseTokenPx) {
        return scale.scaled(baseTokenPx, densityProfile.rowHeightMultiplier());
    }

    public int padding(int baseTokenPx) {
        return scale.scaled(baseTokenPx, densityProfile.paddingMultiplier());
    }

    public float horizontalDensityMultiplier() {
        return densityProfile.horizontalDensityMultiplier();
    }

    public float verticalDensityMultiplier() {
        return densityProfile.verticalDensityMultiplier();
    }

    public float gapMultiplier() {
        return densityProfile.gapMultiplier();
    }

    public float paddingMultiplier() {
        return densityProfile.paddingMultiplier();
    }

    public float rowHeightMultiplier() {
        return densityProfile.rowHeightMultiplier();
    }

    public boolean isCompact() {
        // True if any single condition holds: COMPACT density, any of the three density levels at
        // 4 or more, or a viewport under the scaled 420 by 280 threshold. For example, if
        // scaled(420) returns 420, a 400 by 300 viewport is compact even at level 3, because 400
        // is below 420.
        return density == Density.COMPACT
                || densityLevel() >= 4
                || horizontalDensityLevel() >= 4
                || verticalDensityLevel() >= 4
                || viewportWidth < scale.scaled(420)
                || viewportHeight < scale.scaled(280);
    }

    /** Enable scissor clip for overflow rendering. */
    public void pushClip(GuiGraphics graphics, Bounds bounds) {
        // enableScissor takes two corners rather than a width and height, so the bounds' right and
        // bottom edges are passed.
        graphics.enableScissor(bounds.x(), bounds.y(), bounds.right(), bounds.bottom());
    }

    public void popClip(GuiGraphics graphics) {
        // Must follow a matching pushClip on the same graphics; GuiComponent.render calls it from
        // a finally block so a failing subtree still removes its clip.
        graphics.disableScissor();
    }
}
