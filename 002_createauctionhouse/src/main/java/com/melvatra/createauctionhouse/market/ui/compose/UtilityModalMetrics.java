/*
 * Produces the size limits for utility dialogs, converting fixed design values into screen pixels
 * through the context so that the minimum, preferred and maximum sizes scale together.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

/** Dialog metrics for utility views. */
public final class UtilityModalMetrics {
    private UtilityModalMetrics() {}

    public static LayoutConstraints.Builder constraints(ModernScreenContext ctx) {
        int w = ctx.unwrap().px(980);
        int h = ctx.unwrap().px(620);
        // The builder is returned unbuilt, so callers can override any of these settings before
        // building.
        return LayoutConstraints.builder()
                .minSize(ctx.unwrap().px(860), ctx.unwrap().px(480))
                .prefSize(w, h)
                .maxSize(ctx.unwrap().px(1180), ctx.unwrap().px(780))
                .grow(0f)
                .shrinkAllowed(true)
                .padding(ctx.unwrap().px(4));
    }
}
