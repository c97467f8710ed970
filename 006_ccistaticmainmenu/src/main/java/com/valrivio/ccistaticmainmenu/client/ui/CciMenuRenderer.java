/*
 * Draws the non-widget menu art. Before the widgets, the title raster is blitted with a fade that
 * eases in over TITLE_FADE_MS and is multiplied by the caller's alpha. Nothing is drawn after the
 * widgets.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import com.melvatra.moderngui.scale.LogicalGuiScale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class CciMenuRenderer {
    private CciMenuRenderer() {}

    public static void renderBeforeWidgets(GuiGraphics g, Font font, CciMenuLayout layout, LogicalGuiScale scale, boolean buttonsReady, float alpha, float partialTick) {
        float titleFade = CciAnimationClock.easeOutCubic(CciAnimationClock.menuProgress(CciTheme.TITLE_FADE_MS)) * alpha;
        CciTitleRaster.blit(g, layout, scale, titleFade);
    }

    public static void renderAfterWidgets(GuiGraphics g, CciMenuButton[] buttons, float alpha, float partialTick) {
        // Nothing is drawn after the widgets.
    }
}
