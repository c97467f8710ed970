/*
 * Draws a title and a subtitle inset 4 px from the left edge of its bounds, with a one-pixel muted
 * rule along the bottom.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Two-line informational band: title + subtitle with a bottom rule.
 * Leaf-only — never contains widgets.
 */
public final class BandWidget extends AbstractPlaceableWidget {
    private final Component title;
    private final Component subtitle;

    public BandWidget(Component title, Component subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(ctx.font(), title, bx + 4, by + 2, ctx.theme().textPrimary(), false);
        // The subtitle sits a fixed 16 px below the title and no font height is measured, so bh
        // needs room for both rows.
        graphics.drawString(ctx.font(), subtitle, bx + 4, by + 18, ctx.theme().textSecondary(), false);
        // The rule fills only the last pixel row of the bounds, from by + bh - 1 to by + bh.
        graphics.fill(bx, by + bh - 1, bx + bw, by + bh, ctx.theme().outlineMuted());
    }
}
