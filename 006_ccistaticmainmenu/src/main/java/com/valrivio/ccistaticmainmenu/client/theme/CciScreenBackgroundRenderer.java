package com.valrivio.ccistaticmainmenu.client.theme;

import com.valrivio.ccistaticmainmenu.client.ui.CciTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Flat theme backgrounds: the full-screen backdrop behind menu overlays and the translucent glass
 * panel behind lists.
 */
public final class CciScreenBackgroundRenderer {
    private CciScreenBackgroundRenderer() {
    }

    /**
     * Dark base, the faint blueprint grid, then the scrim, all scaled by alpha so the backdrop can
     * fade in and out.
     */
    public static void renderBackdrop(GuiGraphics g, int width, int height, float alpha, float partialTick) {
        // At or below 0.01 nothing is drawn, which skips the grid loops as well.
        if (alpha <= 0.01f) {
            return;
        }
        g.fill(0, 0, width, height, withAlpha(CciTheme.BACKGROUND_DARK, alpha));
        int line = withAlpha(CciTheme.ORANGE_PRIMARY, alpha * CciTheme.GRID_OPACITY);
        // Grid cells are 32 GUI pixels; lines are one pixel wide.
        for (int x = 0; x < width; x += 32) {
            g.fill(x, 0, x + 1, height, line);
        }
        for (int y = 0; y < height; y += 32) {
            g.fill(0, y, width, y + 1, line);
        }
        // The scrim at half the alpha dims the grid drawn under it.
        g.fill(0, 0, width, height, withAlpha(CciTheme.SCRIM_DARK, alpha * 0.5f));
    }

    /** Glass fill with a soft orange border, both at the given opacity. */
    public static void renderGlassPanel(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        // An empty or negative size, or near-zero alpha, draws nothing.
        if (w <= 0 || h <= 0 || alpha <= 0.01f) {
            return;
        }
        g.fill(x, y, x + w, y + h, withAlpha(CciTheme.PANEL_GLASS, alpha));
        g.renderOutline(x, y, w, h, withAlpha(CciTheme.BORDER_ORANGE_SOFT, alpha));
    }

    private static int withAlpha(int argb, float alpha) {
        // Scales the colour's own alpha rather than replacing it: 0x80 (128) at 0.5 gives 64. The
        // RGB bits are kept unchanged.
        int a = Mth.clamp((int) (((argb >>> 24) & 0xFF) * alpha), 0, 255);
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
