/*
 * A container that holds at most one child, which can be swapped at any time. It forwards
 * measuring, layout, rendering and hit-testing to that child. Whenever a child takes part in
 * layout, the measured height is at least 80 spacing units. When the slot is empty, or the child
 * does not take part in layout, the slot reports maxWidth as its width.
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

/** Single-child container with dirty swap and dynamic measurement. */
public final class ChildSlot extends GuiComponent {

    private GuiComponent child;

    public ChildSlot(String id, GuiComponent initial) {
        super(id);
        setChild(initial);
    }

    public void setChild(GuiComponent next) {
        if (this.child != null) {
            // The outgoing child is detached so its parent no longer points at this slot; passing
            // null leaves the slot empty.
            this.child.setParent(null);
        }
        this.child = next;
        if (this.child != null) {
            this.child.setParent(this);
        }
        // Layout is invalidated on every call, even when the same child is set again.
        markLayoutDirty();
    }

    public GuiComponent child() {
        return child;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        if (child != null && child.participatesInLayout()) {
            Size sz = child.measure(ctx, lc, maxWidth, maxHeight);
            // At 1:1 spacing, a child measuring 120×30 gives a slot of 120×80.
            return Size.of(sz.width(), Math.max(ctx.spacing(80), sz.height()));
        }
        return Size.of(maxWidth, ctx.spacing(80));
    }

    @Override
    protected java.util.List<GuiComponent> children() {
        return child == null ? java.util.List.of() : java.util.List.of(child);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        if (child != null && child.participatesInLayout()) {
            // The child receives the slot's entire bounds, with no inset.
            child.layout(ctx, available);
        }
        applyLayout(available);
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        // Only the single child is drawn, and only when it is visible.
        if (child != null && child.isVisible()) {
            child.render(graphics, ctx);
        }
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        // The slot adds no hit target of its own; an empty slot never reports a hit.
        return child != null && child.hitTest(ctx, mouseX, mouseY, out);
    }
}
