/*
 * A bar that spans the full width it is offered, ctx.spacing(3) tall, painted in the theme's
 * accent colour.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

import net.minecraft.client.gui.GuiGraphics;

/** Simple horizontal strip with accent fill. */
public final class TopStrip extends GuiComponent {
    public TopStrip(String id) {
        super(id);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // The height follows the context's spacing scale rather than a fixed pixel count. The
        // width is whatever maxWidth the parent offers.
        return Size.of(maxWidth, ctx.spacing(3));
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        // Fills the laid-out bounds, not the measured size, so a parent that stretches the strip
        // also stretches the painted area.
        graphics.fill(b.x(), b.y(), b.right(), b.bottom(), ctx.theme().accent());
    }
}
