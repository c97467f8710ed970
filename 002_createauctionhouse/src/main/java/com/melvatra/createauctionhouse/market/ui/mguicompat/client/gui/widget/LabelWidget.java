/*
 * Draws one Component at the left edge of its bounds, centred vertically, in a colour fixed at
 * construction. The primary and secondary factories read that colour from the theme once, so a
 * later theme change doesn't affect an existing label.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Single-line label using theme text colors.
 */
public final class LabelWidget extends AbstractPlaceableWidget {

    private final Component text;
    private final int color;

    public LabelWidget(Component text, int color) {
        this.text = text;
        this.color = color;
    }

    public static LabelWidget primary(Component text, Theme theme) {
        return new LabelWidget(text, theme.textPrimary());
    }

    public static LabelWidget secondary(Component text, Theme theme) {
        return new LabelWidget(text, theme.textSecondary());
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        setBounds(x, y, w, h);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        var font = ctx.font();
        // Example: bh 18 and lineHeight 9 give by + 5. The text width is never measured.
        int ty = by + (bh - font.lineHeight + 1) / 2;
        graphics.drawString(font, text, bx, ty, color, false);
    }
}
