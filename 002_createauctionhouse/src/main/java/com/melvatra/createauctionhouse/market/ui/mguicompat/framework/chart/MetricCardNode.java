/*
 * Draws a rounded card with a muted title, a primary value beneath it and, when given, a delta
 * line pinned to the bottom. The height it measures leaves room for those lines inside the
 * padding.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MetricCardNode extends GuiComponent {
    private final Component title;
    private final Component value;
    /**
     * May be null, which drops the third line from both the measured height and the rendering.
     */
    private final Component delta;

    public MetricCardNode(String id, Component title, Component value, Component delta) {
        super(id);
        this.title = title;
        this.value = value;
        this.delta = delta;
    }

    @Override
    public int measureHeight(GuiContext ctx, int maxWidth, int maxHeight) {
        int lines = delta != null ? 3 : 2;
        // Padding of spacing(6) top and bottom, one font line per row, plus spacing(4); maxWidth
        // and maxHeight are not used.
        return ctx.spacing(6) * 2 + ctx.font().lineHeight * lines + ctx.spacing(4);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusMedium(), ctx.theme().surfaceElevated());
        int pad = ctx.spacing(6);
        graphics.drawString(ctx.font(), title, b.x() + pad, b.y() + pad, ctx.theme().textMuted(), false);
        graphics.drawString(ctx.font(), value, b.x() + pad, b.y() + pad + ctx.font().lineHeight + 2, ctx.theme().textPrimary(), false);
        if (delta != null) {
            // Positioned from the bottom edge rather than below the value, and always drawn in the
            // theme's success colour.
            graphics.drawString(ctx.font(), delta, b.x() + pad, b.bottom() - pad - ctx.font().lineHeight, ctx.theme().success(), false);
        }
    }
}
