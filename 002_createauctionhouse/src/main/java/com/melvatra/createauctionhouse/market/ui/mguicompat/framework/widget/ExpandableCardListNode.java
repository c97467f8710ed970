/*
 * Shows a list of rows as collapsible cards, two per line, inside a scrolling column. Each card
 * has a header button; clicking it adds or removes the row's id in the expanded set, rebuilds the
 * whole tree and then runs the structure-change callback. Open cards get a detail component from
 * the factory. The expanded set is the caller's seed itself, not a copy, and expandedIds returns
 * that same set, so expansion state can outlive this node. Measuring, layout and rendering all go
 * through the single ScrollLayout child.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.GridLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ExpandableCardListNode<R> extends GuiComponent {

    private final List<R> rows;
    private final Function<R, String> rowId;
    private final Function<R, Component> headerLabel;
    private final BiFunction<R, Boolean, GuiComponent> detailFactory;
    /**
     * Keyed by rowId. Rows that share an id open and close together, because each of them reads
     * and toggles the same entry.
     */
    private final Set<String> expanded;
    private final Runnable onStructureChange;

    private ScrollLayout scroll;
    private ColumnLayout column;

    public ExpandableCardListNode(
            String id,
            List<R> rows,
            Function<R, String> rowId,
            Function<R, Component> headerLabel,
            BiFunction<R, Boolean, GuiComponent> detailFactory,
            Set<String> expandedSeed,
            Runnable onStructureChange) {
        super(id);
        // Copies the row list, so changes the caller makes to the list later are not shown until a
        // new node is built.
        this.rows = List.copyOf(rows);
        this.rowId = rowId;
        this.headerLabel = headerLabel;
        this.detailFactory = detailFactory;
        this.expanded = expandedSeed != null ? expandedSeed : new HashSet<>();
        this.onStructureChange = onStructureChange == null ? () -> {} : onStructureChange;
        rebuild();
    }

    public Set<String> expandedIds() {
        return expanded;
    }

    private void rebuild() {
        int gap = 4;
        List<GuiComponent> blocks = new ArrayList<>();
        // Steps by two to pair rows. With 5 rows, grids are built for indices 0, 2 and 4, and the
        // last grid holds a single card. The index in the grid id keeps the ids distinct.
        for (int i = 0; i < rows.size(); i += 2) {
            List<GuiComponent> rowCells = new ArrayList<>();
            rowCells.add(cardFor(rows.get(i)));
            if (i + 1 < rows.size()) {
                rowCells.add(cardFor(rows.get(i + 1)));
            }
            GridLayout grid = new GridLayout(id() + "_pair_" + i, 2, gap, rowCells);
            blocks.add(grid.withConstraints(
                    LayoutConstraints.builder().grow(0.0F).build()));
        }
        // Every rebuild replaces the column and the scroll layout, so any state held by the
        // previous ScrollLayout is discarded.
        column = new ColumnLayout(id() + "_col", gap, blocks);
        scroll = new ScrollLayout(id() + "_scroll", column);
        // The new scroll layout must be parented to this node before the layout is marked dirty,
        // so the invalidation reaches a child attached to this tree.
        scroll.setParent(this);
        markLayoutDirty();
    }

    private GuiComponent cardFor(R row) {
        String rid = rowId.apply(row);
        boolean open = expanded.contains(rid);
        List<GuiComponent> parts = new ArrayList<>();
        ButtonNode header = new ButtonNode(
                id() + "_hdr_" + rid,
                headerLabel.apply(row),
                () -> {
                    if (expanded.contains(rid)) {
                        expanded.remove(rid);
                    } else {
                        expanded.add(rid);
                    }
                    // The tree is rebuilt before the callback runs, so the callback already sees
                    // the new card structure and the updated expanded set.
                    rebuild();
                    onStructureChange.run();
                },
                ActionDescriptor.ActionStyle.GHOST);
        parts.add(header.withConstraints(
                LayoutConstraints.builder().grow(0.0F).minSize(0, 22).build()));
        if (open) {
            // Detail components are only requested for open cards and are always asked for with
            // true. A null detail leaves the card as just its header.
            GuiComponent detail = detailFactory.apply(row, true);
            if (detail != null) {
                parts.add(detail.withConstraints(
                        LayoutConstraints.builder().grow(0.0F).build()));
            }
        }
        return new PanelNode(id() + "_card_" + rid, new ColumnLayout(id() + "_card_col_" + rid, 2, parts), true)
                .withConstraints(LayoutConstraints.builder().grow(0.0F).build());
    }

    @Override
    protected List<GuiComponent> children() {
        return scroll == null ? List.of() : List.of(scroll);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        if (column == null) {
            return Size.of(maxWidth, ctx.spacing(80));
        }
        // Passes -1 as the height limit so the column reports its full content height. The scroll
        // layout handles any overflow.
        return column.measure(ctx, lc, maxWidth, -1);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
        if (scroll != null) {
            // The scroll layout gets exactly this node's final bounds, which sets the viewport for
            // the scrolling content.
            scroll.layout(ctx, bounds());
        }
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        if (scroll != null) {
            scroll.render(graphics, ctx);
        }
    }
}
