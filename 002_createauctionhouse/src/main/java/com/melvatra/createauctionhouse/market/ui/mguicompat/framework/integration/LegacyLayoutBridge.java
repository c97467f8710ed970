/*
 * Adapts the component framework's context and theme tokens into the older layout and theme types,
 * so older drawing code can run inside framework nodes. layoutContext turns the pointer position
 * into coordinates local to the node's bounds and builds the theme through themeFrom.
 * metricsHubTheme builds a fixed theme without reading any tokens.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.integration;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.UiScale;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Themes;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

/** 将 GuiContext 转换为旧版 LayoutContext，便于复用主题与字体令牌。 */
public final class LegacyLayoutBridge {

    private LegacyLayoutBridge() {
    }

    /**
     * Builds a layout context whose size is the node's width and height, at a fixed scale of 1.
     */
    public static LayoutContext layoutContext(GuiContext ctx, Bounds localBounds) {
        Theme theme = themeFrom(ctx.theme());
        // Converts the pointer to local coordinates. For example, the mouse at (120, 80) over
        // bounds starting at (100, 50) gives (20, 30).
        int mx = ctx.mouseX() - localBounds.x();
        int my = ctx.mouseY() - localBounds.y();
        return LayoutContext.create(ctx.font(), theme, UiScale.fixed(1f),
                localBounds.width(), localBounds.height(), mx, my);
    }

    /** 将主题令牌转换为旧版 Theme。 */
    public static Theme themeFrom(ThemeTokens tokens) {
        // With no tokens, the shared dark theme is returned instead of a new Theme.
        if (tokens == null) {
            return Themes.DARK;
        }
        // Arguments follow the Theme constructor order. Some tokens fill more than one slot:
        // gridLine and border are each passed twice, and the two chart colours fill two adjacent
        // slots.
        return new Theme(
                tokens.modalBackdrop(),
                tokens.surface(),
                tokens.surfaceElevated(),
                tokens.borderStrong(),
                tokens.border(),
                tokens.accent(),
                tokens.accentHover(),
                tokens.danger(),
                tokens.success(),
                tokens.textPrimary(),
                tokens.textSecondary(),
                tokens.textDisabled(),
                tokens.gridLine(),
                tokens.gridLine(),
                tokens.border(),
                tokens.chartColor(0),
                tokens.chartColor(1),
                tokens.focusRing(),
                tokens.radiusSmall(),
                tokens.radiusMedium());
    }

    /** 市场看板主题。 */
    public static Theme metricsHubTheme() {
        // Passes fixed literal arguments in the same constructor order that themeFrom uses, so
        // each position has the same role as the token in that position there.
        return new Theme(
                -2012936438, -653520617, -535288781, -14142654, 1713383992,
                -10235649, -6301441, -1013110, -7541862,
                -1511692, -8549479, -10721928, 202316326, 135207462,
                -14669256, -2709761, -7348750, 1728053247, 3, 6);
    }
}
