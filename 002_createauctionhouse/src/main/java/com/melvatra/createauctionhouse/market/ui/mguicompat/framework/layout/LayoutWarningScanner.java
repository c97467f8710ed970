/*
 * Runs a fresh LayoutPass over the whole viewport at origin 0,0 and returns each violation's
 * format() text. With validation disabled, the list comes back empty.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Legacy API: returns layout warnings from a full {@link LayoutPass}.
 */
@Deprecated
public final class LayoutWarningScanner {
    private LayoutWarningScanner() {
    }

    public static List<String> scan(GuiContext ctx, GuiComponent root) {
        List<String> warnings = new ArrayList<>();
        LayoutPass pass = new LayoutPass();
        // A null root, or a viewport with either side zero or negative, yields an empty list
        // without running layout.
        if (root == null || ctx.viewportWidth() <= 0 || ctx.viewportHeight() <= 0) {
            return warnings;
        }
        pass.execute(ctx, root, new Bounds(0, 0, ctx.viewportWidth(), ctx.viewportHeight()));
        for (LayoutViolation v : pass.violations()) {
            warnings.add(v.format());
        }
        return warnings;
    }
}
