/*
 * Thin facade over one reused LayoutPass. run lays out and validates a tree inside a viewport, and
 * violations() then returns that run's results until the next run replaces them.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import java.util.List;

/**
 * Measures, assigns bounds, finalizes subtrees, and validates after layout.
 */
public final class LayoutEngine {
    private final LayoutPass pass = new LayoutPass();

    public void run(GuiContext ctx, GuiComponent root, Bounds viewport) {
        pass.execute(ctx, root, viewport);
    }

    public List<LayoutViolation> violations() {
        return pass.violations();
    }
}
