/*
 * Wraps one optional child in a row that paints a hover highlight behind it while the mouse is
 * inside the row's bounds. Measurement and layout both add a vertical pad of ctx.px(2) above and
 * below the child, and measurement keeps the row at least ctx.spacing(18) high. Hover is checked
 * again in both tick and renderSelf. Hit-testing goes only to the child, so the row's own padding
 * yields no target.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a hover overlay behind row content; hit-test delegates to content only.
 */
public final class HoverRowNode extends GuiComponent {

    private final GuiComponent content;
    private boolean hovered;

    public HoverRowNode(String id, GuiComponent content) {
        super(id);
        this.content = content;
        // Content may be null; the row then has no children and measures to a fixed height.
        if (content != null) {
            content.setParent(this);
        }
    }

    @Override
    protected List<GuiComponent> children() {
        return content == null ? List.of() : List.of(content);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        if (content == null) {
            // With no content the row takes the whole offered width, clamped at 0 if negative, and
            // the minimum row height.
            return Size.of(Math.max(0, maxWidth), ctx.spacing(18));
        }
        Size inner = content.measure(ctx, lc, maxWidth, maxHeight);
        int padY = ctx.px(2);
        // Example: a child 12 high with a pad of 2 gives 12 + 4 = 16, raised to ctx.spacing(18)
        // when that is larger.
        return Size.of(
                inner.width(),
                Math.max(ctx.spacing(18), inner.height() + padY * 2));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
        if (content != null) {
            int padY = ctx.px(2);
            Bounds inner = new Bounds(
                    available.x(),
                    available.y() + padY,
                    available.width(),
                    Math.max(1, available.height() - padY * 2));
            content.layout(ctx, inner);
        }
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        Bounds b = bounds();
        boolean hot = !b.isEmpty() && b.contains(ctx.mouseX(), ctx.mouseY());
        if (hot != hovered) {
            hovered = hot;
            // Layout is marked dirty only when the hover state flips, not on every tick.
            markLayoutDirty();
        }
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        if (b.isEmpty()) {
            return;
        }
        // Hover is taken from the mouse position at draw time, not from the value stored by tick.
        boolean hot = b.contains(ctx.mouseX(), ctx.mouseY());
        hovered = hot;
        if (hot) {
            int fill = ctx.theme().resolveControlFill(ctx.theme().hover());
            graphics.fill(b.x(), b.y(), b.right(), b.bottom(), fill);
        }
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        // With no content this returns false and adds nothing to out.
        return content != null && content.hitTest(ctx, mouseX, mouseY, out);
    }
}
