/*
 * Wraps toolbars, scroll areas and modal cards in the framework layout containers, with fixed grow
 * and size constraints. Container ids come from the caller's id plus a "_scroll" or "_col" suffix,
 * so each inner container gets an id distinct from its wrapper.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.FlowWrapLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;

import java.util.List;

/**
 * Responsive primitives for the market UI: thin convenience constructors around the
 * layout containers.
 */
public final class ResponsiveLayoutHelper {
    private ResponsiveLayoutHelper() {
    }

    /** Horizontal toolbar that wraps to new lines instead of clipping. */
    public static GuiComponent responsiveToolbar(ModernScreenContext ctx, String id, List<GuiComponent> children) {
        FlowWrapLayout wrap = new FlowWrapLayout(id, ctx.spacing().sm(), children);
        // Grow 0 keeps the toolbar at its content size instead of taking extra space from its
        // parent.
        wrap.withConstraints(LayoutConstraints.builder().grow(0.0f).build());
        return wrap;
    }

    /** Vertical scroll wrapper around the given content. */
    public static GuiComponent scrollIfOverflow(ModernScreenContext ctx, String id, GuiComponent content) {
        // The content is given grow 1 before it is wrapped, and its existing constraints are
        // replaced.
        content.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
        // A scroll container is always created, whether or not the content actually overflows.
        ScrollLayout scroll = new ScrollLayout(id + "_scroll", content);
        scroll.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
        return scroll;
    }

    public static GuiComponent scrollIfOverflow(ModernScreenContext ctx, String id, List<GuiComponent> children) {
        // The column gets the "_col" id and the scroll wrapper gets the "_scroll" id, so both come
        // from the same base id.
        ColumnLayout column = new ColumnLayout(id + "_col", ctx.spacing().sm(), children);
        return scrollIfOverflow(ctx, id, column);
    }

    /** Card body wrapped in modal scroll with min/max size bounds. */
    public static GuiComponent responsiveModalCard(ModernScreenContext ctx, String id, String title,
            List<GuiComponent> children) {
        GuiComponent scroll = MarketFormFactory.modalScroll(ctx, id + "_scroll", children);
        GuiComponent card = MarketFormFactory.card(ctx, id, title, List.of(scroll));
        // The width stays between 280 and 640 scaled pixels and prefers 420; the minimum height is
        // 120, and the preferred and maximum heights are given as -1.
        card.withConstraints(LayoutConstraints.builder()
                .minSize(ctx.unwrap().px(280), ctx.unwrap().px(120))
                .prefSize(ctx.unwrap().px(420), -1)
                .maxSize(ctx.unwrap().px(640), -1)
                .grow(1.0f)
                .build());
        return card;
    }
}
