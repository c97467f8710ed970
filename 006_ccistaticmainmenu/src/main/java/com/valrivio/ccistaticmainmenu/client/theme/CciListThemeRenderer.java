/*
 * Paints list backgrounds as a translucent glass panel and separators as a thin solid line, both
 * through the scaled paint path.
 */
package com.valrivio.ccistaticmainmenu.client.theme;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.ui.CciHiResScale;

import net.minecraft.client.gui.GuiGraphics;

public final class CciListThemeRenderer {
    private CciListThemeRenderer() {
    }

    public static void renderListBackground(GuiGraphics g, int x, int y, int w, int h) {
        LogicalGuiScale scale = CciHiResScale.current();
        CciHiResScale.paintScaled(g, scale, x, y, w, h,
                (gg, lx, ly, lw, lh) -> CciScreenBackgroundRenderer.renderGlassPanel(gg, lx, ly, lw, lh, 0.58f));
    }

    public static void renderSeparator(GuiGraphics g, int x1, int y, int x2) {
        LogicalGuiScale scale = CciHiResScale.current();
        // A reversed or zero span still yields a 1 px separator rather than an empty or negative
        // width.
        int w = Math.max(1, x2 - x1);
        CciHiResScale.paintScaled(g, scale, x1, y, w, 1,
                (gg, lx, ly, lw, lh) -> gg.fill(lx, ly, lx + lw, ly + Math.max(1, lh), 0xFFE878A0));
    }
}
