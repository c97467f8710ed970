/*
 * Draws one card: an elevated panel, the title centered in a top band, then each body line one
 * font line height apart below it. measurePrefHeight computes the title band the same way render
 * does, so the reported height matches what render lays out.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Simple heavier-surface card for the card list widget. */
public final class CardRowWidget extends AbstractPlaceableWidget {
    private final CardListWidget.CardModel model;

    public CardRowWidget(CardListWidget.CardModel model) {
        this.model = model;
    }

    @Override
    public int measurePrefHeight(LayoutContext ctx, int innerWidth) {
        int m = ctx.spacing(SpacingToken.SM);
        Font font = ctx.font();
        int lh = font.lineHeight;
        // The band is scaled 18 held between lh + 2 and 22; with lh 9 at scale 1 it is 18.
        int titleBand = Mth.clamp(ctx.scaled(18), lh + 2, 22);
        int textBlock = model.lines().size() * lh;
        int inner = titleBand + textBlock + m * 3;
        // The height is the band plus the body lines plus three SM gaps, floored by minHeight and
        // by scaled 26 clamped to 22..34. For example, band 18, two lines of 9 and a gap of 4 give
        // 48, equal to the default minimum.
        return Math.max(model.minHeight(), Math.max(Mth.clamp(ctx.scaled(26), 22, 34), inner));
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        setBounds(x, y, w, h);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float pt) {
        Theme t = ctx.theme();
        int m = ctx.spacing(SpacingToken.SM);
        Surfaces.panelElevated(graphics, t, bx, by, bw, bh);
        Font font = ctx.font();
        int lh = font.lineHeight;
        int titleBand = Mth.clamp(ctx.scaled(18), lh + 2, 22);
        // (titleBand - lh + 1) / 2 centers the text and rounds up: (18 - 9 + 1) / 2 = 5.
        int titleY = by + (titleBand - lh + 1) / 2;
        graphics.drawString(font, model.title(), bx + m * 2, titleY, t.textPrimary(), false);
        int ly = by + titleBand;
        for (Component line : model.lines()) {
            graphics.drawString(font, line, bx + m * 2, ly, t.textSecondary(), false);
            ly += lh;
        }
    }
}
