/*
 * Places every child on the same content rectangle so that they overlap as layers. Measuring takes
 * the widest and tallest participating child and, when the grow factor is positive, expands to any
 * positive offered size. Layout hands each participating child the same inset bounds. Hit testing
 * asks the last layer first and stops at the first hit.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;

import java.util.List;

/**
 * Layers children on the same frame.
 */
public final class StackLayout extends GuiComponent {
    /**
     * Held as given, not copied; list order is the layer order and is also what children()
     * returns.
     */
    private final List<GuiComponent> layers;

    public StackLayout(String id, List<GuiComponent> layers) {
        super(id);
        this.layers = layers;
        for (GuiComponent c : layers) {
            c.setParent(this);
        }
    }

    @Override
    protected List<GuiComponent> children() {
        return layers;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int w = 0;
        int h = 0;
        for (GuiComponent c : layers) {
            // Children that opt out of layout are neither measured here nor laid out below.
            if (!c.participatesInLayout()) {
                continue;
            }
            Size sz = c.measure(ctx, lc, maxWidth, maxHeight);
            w = Math.max(w, sz.width());
            h = Math.max(h, sz.height());
        }
        // Growing fills only the axes that have a positive limit; a zero or negative limit keeps
        // the measured size.
        if (lc.grow() > 0f) {
            if (maxWidth > 0) {
                w = maxWidth;
            }
            if (maxHeight > 0) {
                h = maxHeight;
            }
        }
        return Size.of(w, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        Bounds inner = ConstraintsResolver.contentBounds(available, constraints());
        for (GuiComponent c : layers) {
            if (c.participatesInLayout()) {
                c.layout(ctx, inner);
            }
        }
        applyLayout(available);
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        // A miss outside its own bounds skips all layers. The stack never adds itself as a target,
        // so a point inside it that hits no layer returns false.
        if (!isVisible() || !bounds().contains(mouseX, mouseY)) {
            return false;
        }
        for (int i = layers.size() - 1; i >= 0; i--) {
            GuiComponent c = layers.get(i);
            if (c.isVisible() && c.hitTest(ctx, mouseX, mouseY, out)) {
                return true;
            }
        }
        return false;
    }
}
