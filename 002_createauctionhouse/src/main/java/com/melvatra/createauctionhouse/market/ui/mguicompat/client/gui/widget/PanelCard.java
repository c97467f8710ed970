/*
 * Draws a panel background with an optional title line and places one child inside it, wrapped in
 * a PaddingBox built from the given insets. Layout reserves an outer margin from the SM spacing
 * token plus, when titled, a title block, and gives the rest to the padded child. Render, tick,
 * hover and interaction collection all go to that child.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.InsetsSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.Layouts;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.PaddingBox;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Panel surface with an optional title header and inset padding around the child.
 */
public final class PanelCard extends AbstractPlaceableWidget {
    private final Component title;

    private final Widget paddedBody;

    public PanelCard(Component title, Widget body, InsetsSpec innerPadding) {
        this.title = title;
        // The body is always wrapped, so its box shrinks by both the card margin and these insets.
        this.paddedBody = new PaddingBox(innerPadding, body);
    }

    /**
     * Titleless card whose inner padding is uniform SM spacing.
     */
    public static PanelCard untitled(Widget body) {
        return new PanelCard(null, body, InsetsSpec.uniform(SpacingToken.SM));
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        setBounds(x, y, w, h);
        int m = ctx.spacing(SpacingToken.SM);
        int titleBlock = 0;
        if (title != null) {
            // The title block is one text line plus half the margin, e.g. a 9 px line and a margin
            // of 4 give 11.
            titleBlock = ctx.font().lineHeight + m / 2;
        }
        int contentY = y + m + titleBlock;
        // With margin 4 and an 11 px title, a 100 px high card gives the body a box starting 15 px
        // down and 81 px tall; the height is floored at 4.
        int contentH = Math.max(4, h - m * 2 - titleBlock);
        Layouts.apply(paddedBody, x + m, contentY, w - m * 2, contentH, ctx);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        Theme t = ctx.theme();
        Surfaces.panel(graphics, t, bx, by, bw, bh);
        int m = ctx.spacing(SpacingToken.SM);
        if (title != null) {
            Font font = ctx.font();
            graphics.drawString(font, title, bx + m, by + m, t.textPrimary(), false);
        }
        paddedBody.render(graphics, ctx, mouseX, mouseY, partialTick);
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        paddedBody.collectInteractions(out);
    }

    @Override
    public void tick(LayoutContext ctx) {
        paddedBody.tick(ctx);
    }

    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
        paddedBody.visitHover(ctx, sink);
    }
}
