/*
 * Converts a ModernGUI theme into the legacy ThemeTokens record, falling back to a registry theme
 * when none is given.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.adapter;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeRegistry;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

/** Maps ModernGUI theme tokens onto legacy {@link ThemeTokens}. */
public final class ThemeTokenBridge {

    /**
     * Fixed chart palette used for every converted theme, whatever the modern theme's colors.
     */
    private static final int[] DEFAULT_CHART = {
        0xFF5B8CFF, 0xFF7FE0FF, 0xFFFFB86B, 0xFF4CD964, 0xFFFF5B6A, 0xFFB388FF, 0xFF78D9C0
    };

    private ThemeTokenBridge() {}

    public static ThemeTokens fromModern(com.melvatra.moderngui.theme.ThemeTokens modern) {
        // A null theme returns ThemeRegistry.DENSE_ADMIN instead of a conversion.
        if (modern == null) {
            return ThemeRegistry.DENSE_ADMIN;
        }
        // Some modern tokens fill two legacy slots, as border, textSecondary and accent each
        // appear twice; the last argument raises the corner radius to at least 6, so radius 4
        // gives 6 and radius 10 stays 10.
        return new ThemeTokens(
                modern.id(),
                modern.background(),
                modern.surface(),
                modern.surfaceRaised(),
                modern.border(),
                modern.border(),
                modern.textPrimary(),
                modern.textSecondary(),
                modern.textSecondary(),
                modern.accent(),
                modern.accentHover(),
                modern.success(),
                modern.warning(),
                modern.error(),
                modern.accent(),
                modern.scrim(),
                0,
                0,
                0xFFFFFFFF & 0x66FFFFFF,
                modern.border(),
                DEFAULT_CHART,
                modern.cornerRadius(),
                Math.max(modern.cornerRadius(), 6));
    }
}
