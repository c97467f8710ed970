/*
 * Wraps one content component in a card. Measuring and layout both reserve a theme-scaled padding
 * on every side of the content. Rendering draws the card's own surface from the current theme.
 * Under a translucent theme only a one-pixel rounded border is drawn. Otherwise an opaque rounded
 * fill and a bordered plate are drawn with the medium radius, and the elevated flag picks the
 * elevated surface colour over the plain one.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Card panel with theme radius around a padded content component. */
public final class CardContainer extends GuiComponent {
    private final GuiComponent content;
    private final boolean elevated;

    public CardContainer(String id, GuiComponent content, boolean elevated) {
        super(id);
        this.content = content;
        this.elevated = elevated;
        content.setParent(this);
    }

    /**
     * Convenience factory that always builds an elevated card.
     */
    public static CardContainer of(String id, GuiComponent content) {
        return new CardContainer(id, content, true);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(content);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Padding is doubled because it comes off both sides of each axis. If ctx.padding(6)
        // returns 6, a 200-wide maximum leaves 188 for the content, and the result adds the 12
        // back. Math.max keeps the content limit at 0 when the maximum is smaller than the
        // padding.
        int pad = ctx.padding(6) * 2;
        Size inner = content.measure(
                ctx, lc, Math.max(0, maxWidth - pad), Math.max(0, maxHeight - pad));
        return Size.of(inner.width() + pad, inner.height() + pad);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // One padding per side here, which matches the doubled amount that measureSelf adds.
        int pad = ctx.padding(6);
        content.layout(ctx, available.inset(pad, pad, pad, pad));
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int border = ctx.theme().borderSubtle();
        if (ctx.theme().translucentSurfaces()) {
            RoundRects.border(
                    graphics, b.x(), b.y(), b.width(), b.height(), 1, border);
        } else {
            int radius = ctx.theme().radiusMedium();
            // opaqueSurface is applied to the chosen colour so this branch always paints a solid
            // fill.
            int fill = ctx.theme()
                    .opaqueSurface(elevated ? ctx.theme().surfaceElevated() : ctx.theme().surface());
            RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), radius, fill);
            RoundRects.plate(
                    graphics, b.x(), b.y(), b.width(), b.height(), radius, fill, border);
        }
    }
}
