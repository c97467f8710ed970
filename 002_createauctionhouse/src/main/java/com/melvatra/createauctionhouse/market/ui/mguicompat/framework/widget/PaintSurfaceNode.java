/*
 * Hands painting to a caller-supplied callback that receives the graphics, the context and this
 * node's bounds. The node takes whatever space it is offered and is interactive only if asked to
 * be.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

import net.minecraft.client.gui.GuiGraphics;

/** 任意の描画処理を包むノード。 */
public final class PaintSurfaceNode extends GuiComponent {

    private final PaintSurface surface;
    private final boolean interactive;

    public PaintSurfaceNode(String id, PaintSurface surface) {
        this(id, surface, false);
    }

    public PaintSurfaceNode(String id, PaintSurface surface, boolean interactive) {
        super(id);
        this.surface = surface;
        this.interactive = interactive;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // A zero or negative limit becomes 1, so the size is at least 1 by 1.
        int w = maxWidth > 0 ? maxWidth : 1;
        int h = maxHeight > 0 ? maxHeight : 1;
        return Size.of(Math.max(1, w), Math.max(1, h));
    }

    @Override
    protected boolean isInteractive() {
        // Fixed at construction, and false through the two-argument constructor.
        return interactive;
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        surface.paint(graphics, ctx, bounds());
    }

    /**
     * Called once per renderSelf with the node's current bounds.
     */
    @FunctionalInterface
    public interface PaintSurface {
        void paint(GuiGraphics graphics, GuiContext ctx, Bounds bounds);
    }
}
