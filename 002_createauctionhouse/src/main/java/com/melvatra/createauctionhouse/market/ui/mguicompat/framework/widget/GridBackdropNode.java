/*
 * Fills its bounds with one color, then draws one-pixel horizontal lines in the major color and
 * vertical lines in the minor color, every gridStep pixels starting at the top-left edge.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

import net.minecraft.client.gui.GuiGraphics;

/** Backdrop with a solid fill overlaid by evenly spaced grid lines. */
public final class GridBackdropNode extends GuiComponent {

    private final int backdropArgb;
    private final int gridLineArgb;
    private final int gridLineMinorArgb;
    private final int gridStep;

    public GridBackdropNode(String id, int backdropArgb, int gridLineArgb, int gridLineMinorArgb) {
        this(id, backdropArgb, gridLineArgb, gridLineMinorArgb, 24);
    }

    public GridBackdropNode(String id, int backdropArgb, int gridLineArgb, int gridLineMinorArgb, int gridStep) {
        super(id);
        this.backdropArgb = backdropArgb;
        this.gridLineArgb = gridLineArgb;
        this.gridLineMinorArgb = gridLineMinorArgb;
        // Steps below 8 are raised to 8, which keeps very small or non-positive steps from
        // producing a dense or endless loop. The 24 default comes from the shorter constructor.
        this.gridStep = Math.max(8, gridStep);
        // Grow weight 1 lets the backdrop take up spare space in its parent layout.
        withConstraints(LayoutConstraints.builder().grow(1.0F).build());
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // A limit of zero or less falls back to the viewport size, and the result is floored at 1
        // pixel in each direction.
        int w = maxWidth > 0 ? maxWidth : ctx.viewportWidth();
        int h = maxHeight > 0 ? maxHeight : ctx.viewportHeight();
        return Size.of(Math.max(1, w), Math.max(1, h));
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        graphics.fill(b.x(), b.y(), b.x() + b.width(), b.y() + b.height(), backdropArgb);
        // With height 50 and step 24, lines are drawn at offsets 0, 24 and 48; no line is drawn on
        // the bottom edge unless it falls on a step.
        for (int y = b.y(); y < b.y() + b.height(); y += gridStep) {
            graphics.fill(b.x(), y, b.x() + b.width(), y + 1, gridLineArgb);
        }
        // Vertical lines are drawn after the horizontal ones, so the minor color covers the
        // crossing pixels.
        for (int x = b.x(); x < b.x() + b.width(); x += gridStep) {
            graphics.fill(x, b.y(), x + 1, b.y() + b.height(), gridLineMinorArgb);
        }
    }
}
