/*
 * Adapts a paint callback to a placed widget by translating the pose to the widget's top-left, so
 * the callback draws in local coordinates.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Retained-mode bridge: renders delegate translated to the laid-out origin.
 */
public final class PaintBox extends AbstractPlaceableWidget {
    private final PaintWidget delegate;

    public PaintBox(PaintWidget delegate) {
        this.delegate = delegate;
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushPose();
        graphics.pose().translate(bx, by, 0);
        try {
            delegate.paint(graphics, ctx);
        } finally {
            // Popping in finally restores the pose even if the callback throws, so later widgets
            // are not drawn offset.
            graphics.pose().popPose();
        }
    }
}
