/*
 * Wraps showcase content in a panel: a header column with a title and an optional subtitle sits
 * above a body column that grows to fill the space.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Section wrapper for showcase pages.
 */
public final class ShowcaseSection {
    private ShowcaseSection() {
    }

    /**
     * The local gap of 6 is fixed and does not come from the gap(ctx) helper below.
     */
    public static GuiComponent create(String id, Component title, Component subtitle, List<GuiComponent> content) {
        int gap = 6;
        // The header always has two entries. A null or blank subtitle becomes an empty label that
        // is hidden and uses the _sub_empty suffix instead of _sub.
        List<GuiComponent> header = List.of(
                new LabelNode(id + "_title", title, false, true),
                subtitle != null && !subtitle.getString().isEmpty()
                        ? new LabelNode(id + "_sub", subtitle, true, false)
                        : new LabelNode(id + "_sub_empty", Component.empty(), true, false).visible(false));
        ColumnLayout body = new ColumnLayout(id + "_body", gap, content);
        ColumnLayout col = new ColumnLayout(id, gap, List.of(
                new ColumnLayout(id + "_hdr", 2, header),
                body.withConstraints(LayoutConstraints.builder().grow(1f).build())));
        return new PanelNode(id + "_panel", col, false);
    }

    /**
     * Returns ctx.spacing(4) in compact mode and ctx.spacing(8) otherwise. create does not call
     * it.
     */
    public static int gap(GuiContext ctx) {
        return ctx.spacing(ctx.isCompact() ? 4 : 8);
    }
}
