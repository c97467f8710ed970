/*
 * Wraps one child and, during layout, hands it a rectangle offset by relX and relY from the
 * top-left of the available bounds with the fixed size relW by relH, then records the whole
 * available area as its own bounds. Measuring reports that fixed size whatever space is offered.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

/** Places its child at a fixed offset and size relative to the available bounds. */
@Deprecated
public final class AbsoluteLayout extends GuiComponent {
    private final GuiComponent child;
    private final int relX;
    private final int relY;
    private final int relW;
    private final int relH;

    public AbsoluteLayout(String id, GuiComponent child, int relX, int relY, int relW, int relH) {
        super(id);
        this.child = child;
        this.relX = relX;
        this.relY = relY;
        this.relW = relW;
        this.relH = relH;
        child.setParent(this);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        return Size.of(relW, relH);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // The child rectangle is not clipped to the available area; for example, available at
        // (10,20) with relX 5 and relY 4 puts the child's origin at (15,24).
        child.layout(ctx, new Bounds(available.x() + relX, available.y() + relY, relW, relH));
        applyLayout(available);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(child);
    }
}
