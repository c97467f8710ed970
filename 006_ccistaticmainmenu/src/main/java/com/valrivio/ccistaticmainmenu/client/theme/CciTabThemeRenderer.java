/*
 * Draws tab labels in a colour chosen by state, with an underline on the selected tab, plus a
 * two-band header rule.
 */
package com.valrivio.ccistaticmainmenu.client.theme;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.ui.CciHiResScale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.util.Mth;

public final class CciTabThemeRenderer {
    private CciTabThemeRenderer() {
    }

    public static void render(TabButton tab, GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        LogicalGuiScale scale = CciHiResScale.current();
        // Selected beats hovered or focused, which beats the active/inactive colour, so an
        // inactive tab under the cursor still shows the highlight colour.
        int textColor = tab.active ? 0xFFF0ECE6 : 0xFF9A9AA2;
        if (tab.isSelected()) {
            textColor = 0xFFF0ECE6;
        } else if (tab.isHoveredOrFocused()) {
            textColor = 0xFFFF9A3C;
        }

        // Active tabs are fully opaque and inactive ones use 180 (0xB4); both are whole numbers,
        // so ceil leaves them unchanged.
        int argb = (textColor & 0x00FFFFFF) | (Mth.ceil(tab.active ? 255F : 180F) << 24);

        CciHiResScale.paintScaled(g, scale, tab.getX(), tab.getY(), tab.getWidth(), tab.getHeight(),
                (gg, x, y, w, h) -> {
                    CciHiResScale.drawScrollingLabel(gg, font, tab.getMessage(), scale, x, y, w, h, argb);

                    if (tab.isSelected()) {
                        float dens = CciHiResScale.scaleFactor(scale);
                        // The underline takes the text width scaled by density, capped at the tab
                        // width minus 8 scaled pixels so it stops short of the tab edges.
                        int textW = Math.min(Math.round(font.width(tab.getMessage()) * dens),
                                w - CciHiResScale.size(scale, 8));
                        // Centres the underline under the label.
                        int x1 = x + (w - textW) / 2;
                        int underline = y + h - CciHiResScale.size(scale, 2);
                        gg.fill(x1, underline, x1 + textW, underline + CciHiResScale.size(scale, 2), 0xFFE878FF);
                    }
                });
    }

    public static void renderHeaderRule(GuiGraphics g, int x, int y, int width) {
        LogicalGuiScale scale = CciHiResScale.current();
        CciHiResScale.paintScaled(g, scale, x, y, Math.max(1, width), 2,
                (gg, lx, ly, lw, lh) -> {
                    // Splits the rule into a faint upper band and a solid lower band: at height 2
                    // each band is 1 pixel, and at height 1 the lower band is empty.
                    int half = Math.max(1, lh / 2);
                    gg.fill(lx, ly, lx + lw, ly + half, 0x66E878A0);
                    gg.fill(lx, ly + half, lx + lw, ly + lh, 0xFFE87860);
                });
    }
}
