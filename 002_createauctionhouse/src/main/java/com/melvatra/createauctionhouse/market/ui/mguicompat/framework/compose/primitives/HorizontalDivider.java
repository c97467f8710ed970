/*
 * A divider one pixel tall that takes the full width it is offered and is painted in the theme's
 * borderSubtle colour.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

import net.minecraft.client.gui.GuiGraphics;

/** Divider primitive. */
public final class HorizontalDivider extends GuiComponent {
    public HorizontalDivider(String id) {
        super(id);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // The height is fixed at 1, and the width is whatever maxWidth the parent layout passes,
        // so the divider has no width of its own.
        return Size.of(maxWidth, 1);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        // Paints the laid-out bounds rather than the measured size, so a layout that gives it more
        // height paints a thicker bar.
        Bounds b = bounds();
        graphics.fill(b.x(), b.y(), b.right(), b.bottom(), ctx.theme().borderSubtle());
    }
}
