/*
 * Wraps a single component in a rounded, filled and bordered plate with equal padding on every
 * side. Measuring shrinks the offered size by the padding on both edges before asking the content,
 * then adds that padding back to the result. Layout insets the offered bounds by the same padding
 * for the content. Rendering draws the plate over the card's own bounds.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public final class TintedCardContainer extends GuiComponent {
    private final GuiComponent content;
    private final int fillArgb;
    private final int borderArgb;
    private final int cornerRadius;

    public TintedCardContainer(String id, GuiComponent content, int fillArgb, int borderArgb, int cornerRadius) {
        super(id);
        this.content = content;
        this.fillArgb = fillArgb;
        this.borderArgb = borderArgb;
        // Negative radii are clamped to 0.
        this.cornerRadius = Math.max(0, cornerRadius);
        content.setParent(this);
    }

    public GuiComponent content() {
        return content;
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(content);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Padding per side, doubled here to cover both edges; limits smaller than the padding
        // clamp to 0. Example: if padding(6) yields 6, a 100-wide limit leaves 88 for the content,
        // and content 50 wide reports 62.
        int pad = ctx.padding(6) * 2;
        Size inner = content.measure(ctx, lc, Math.max(0, maxWidth - pad), Math.max(0, maxHeight - pad));
        return Size.of(inner.width() + pad, inner.height() + pad);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        int pad = ctx.padding(6);
        content.layout(ctx, available.inset(pad, pad, pad, pad));
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), cornerRadius, fillArgb, borderArgb);
    }
}
