/*
 * Shows a bar with an "<n> selected" label followed by a row of action buttons built from
 * descriptors, reading the selection count from a supplier on every layout, render and measure
 * call. The label and row are built lazily on the first layout and reused after that; later
 * layouts only refresh the label text. Measured height is spacing(24) while the count is positive
 * and zero otherwise, so the bar takes no room without a selection. The rounded background uses
 * the theme's active colour and is painted only while something is selected.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorRenderer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shared bulk actions area used when a table has a selection.
 */
public final class TableBulkActionsBar extends GuiComponent {
    private final List<ActionDescriptor> actions;
    /**
     * Polled on each call rather than cached, so the count can change between frames without
     * rebuilding the bar.
     */
    private final IntSupplier selectionCount;
    /**
     * Null until the first layout, which is why children() falls back to an empty list.
     */
    private RowLayout row;
    private LabelNode countLabel;

    public TableBulkActionsBar(String id, List<ActionDescriptor> actions, IntSupplier selectionCount) {
        super(id);
        this.actions = actions;
        this.selectionCount = selectionCount;
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        int count = selectionCount.getAsInt();
        if (countLabel == null) {
            countLabel = new LabelNode(id() + "_sel", Component.empty(), true, false);
            // Built only once, so the ctx.spacing(4) gap is taken from the context of the first
            // layout.
            row = new RowLayout(id() + "_row", ctx.spacing(4), List.of(countLabel,
                DescriptorRenderer.actionsRow(actions)));
        }
        countLabel.setText(Component.literal(count + " selected"));
        int h = ctx.spacing(24);
        // The row gets the full available width but a fixed height of spacing(24), whatever height
        // is available.
        row.layout(ctx, new Bounds(available.x(), available.y(), available.width(), h));
        // The bar itself is given the whole available bounds, not just the 24-unit strip the row
        // was laid out in.
        applyLayout(available);
    }

    @Override
    protected List<GuiComponent> children() {
        return row == null ? List.of() : List.of(row);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        // No selection means no background; a zero or negative count is treated alike.
        if (selectionCount.getAsInt() <= 0) {
            return;
        }
        Bounds b = bounds();
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), ctx.theme().active());
    }

    @Override
    public int measureHeight(GuiContext ctx, int width, int maxHeight) {
        return selectionCount.getAsInt() > 0 ? ctx.spacing(24) : 0;
    }
}
