/*
 * Centres one child in a frame sized as a fraction of the available bounds, raised to a minimum
 * size and held at least 8 pixels inside each edge. The component itself claims all the space it
 * is offered and records the full available area as its bounds.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

public final class CenteredRatioLayout extends GuiComponent {
    private final double widthRatio;
    private final double heightRatio;
    private final int minWidth;
    private final int minHeight;
    private final GuiComponent child;

    public CenteredRatioLayout(
            String id,
            double widthRatio,
            double heightRatio,
            int minWidth,
            int minHeight,
            GuiComponent child) {
        super(id);
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.child = child;
        child.setParent(this);
    }

    public GuiComponent child() {
        return child;
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(child);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Claims the whole offered space, with 1 as the floor when a maximum is zero or negative.
        return Size.of(Math.max(1, maxWidth), Math.max(1, maxHeight));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // The edge cap wins over the minimum. With width 400, ratio 0.5 and minWidth 300,
        // round(200) is raised to 300, and 300 fits under 384. With width 200, the frame is cut to
        // 184 even though minWidth is 300.
        int frameW = Math.min(available.width() - 16, Math.max(minWidth, (int) Math.round(available.width() * widthRatio)));
        int frameH = Math.min(
                available.height() - 16, Math.max(minHeight, (int) Math.round(available.height() * heightRatio)));
        // The max(8, …) keeps the margin at 8 when the frame hits its cap. With width 400 and
        // frame 300, the offset is 50; with width 200 and frame 184, it is 8.
        int x = available.x() + Math.max(8, (available.width() - frameW) / 2);
        int y = available.y() + Math.max(8, (available.height() - frameH) / 2);
        child.layout(ctx, new Bounds(x, y, frameW, frameH));
        applyLayout(available);
    }
}
