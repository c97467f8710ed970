/*
 * Keeps an ordered set of dimension id strings and shows them as a scrollable column of rows, each
 * holding the id and an "X" button that removes it. Each change through setEntries, add or remove
 * rebuilds the whole child tree: a new ColumnLayout inside a new ScrollLayout parented to this
 * node, followed by a layout-dirty mark. add and remove then run onChanged, but setEntries does
 * not, so bulk loading fires no callback. The scroll area is laid out one pixel inside the
 * bordered plate that renderSelf draws.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class DimensionIdListNode extends GuiComponent {
    /**
     * Insertion order sets the display order, and duplicate ids are rejected.
     */
    private final LinkedHashSet<String> entries = new LinkedHashSet<>();
    private final Runnable onChanged;
    private ScrollLayout scroll;
    private List<GuiComponent> rowComponents = List.of();

    public DimensionIdListNode(String id, Runnable onChanged) {
        super(id);
        // add and remove run onChanged without a null check, so it must be non-null before either
        // is used.
        this.onChanged = onChanged;
        // Building in the constructor makes scroll non-null before layout, children or render run.
        rebuild();
    }

    public Set<String> entries() {
        // Returns an unmodifiable snapshot; Set.copyOf does not promise the display order.
        return Set.copyOf(entries);
    }

    public void setEntries(Iterable<String> ids) {
        // Replaces all contents. A null iterable leaves the list empty, null or blank ids are
        // skipped, and the rest are trimmed, so "  a " and "a" collapse to one entry.
        entries.clear();
        if (ids != null) {
            for (String id : ids) {
                if (id != null && !id.isBlank()) {
                    entries.add(id.trim());
                }
            }
        }
        // Rebuilds without running onChanged.
        rebuild();
    }

    public boolean add(String dimensionId) {
        // Unlike setEntries, the id is stored as given, without trimming.
        if (dimensionId == null || dimensionId.isBlank() || entries.contains(dimensionId)) {
            return false;
        }
        entries.add(dimensionId);
        rebuild();
        onChanged.run();
        return true;
    }

    public boolean remove(String dimensionId) {
        // An absent id returns false with no rebuild and no notification.
        if (!entries.remove(dimensionId)) {
            return false;
        }
        rebuild();
        onChanged.run();
        return true;
    }

    private void rebuild() {
        List<GuiComponent> rows = new java.util.ArrayList<>();
        // An empty set shows one muted placeholder label instead of rows.
        if (entries.isEmpty()) {
            rows.add(new LabelNode(id() + "_empty", Component.literal("No dimensions in this list."), true, false));
        } else {
            for (String dimensionId : entries) {
                rows.add(dimensionRow(dimensionId));
            }
        }
        rowComponents = rows;
        ColumnLayout column = new ColumnLayout(id() + "_col", 0, rows);
        scroll = new ScrollLayout(id() + "_scroll", column);
        // The new scroll replaces the previous one entirely and is linked to this node as its
        // parent.
        scroll.setParent(this);
        markLayoutDirty();
    }

    private GuiComponent dimensionRow(String dimensionId) {
        LabelNode label = new LabelNode(
                id() + "_label_" + dimensionId.hashCode(),
                Component.literal(dimensionId),
                true,
                false);
        // The lambda captures the id, so a click calls remove, which rebuilds the list and runs
        // onChanged.
        ButtonNode remove = new ButtonNode(
                id() + "_remove_" + dimensionId.hashCode(),
                Component.literal("X"),
                () -> remove(dimensionId),
                ActionDescriptor.ActionStyle.GHOST);
        RowLayout row = new RowLayout(id() + "_row_" + dimensionId.hashCode(), 4, List.of(label, remove));
        row.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return row;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Falls back to spacing(140) when there is no preferred height; the width is whatever
        // maxWidth offers.
        int h = lc.prefHeight() >= 0 ? lc.prefHeight() : ctx.spacing(140);
        return Size.of(maxWidth, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // The scroll content is laid out inside a one-pixel inset on every side, then this node
        // takes the full area.
        scroll.layout(ctx, available.inset(1, 1, 1, 1));
        applyLayout(available);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(scroll);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), ctx.theme().surface());
        // A fill of 0 draws only the border over the surface filled just before it.
        RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), 0, ctx.theme().borderSubtle());
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        scroll.render(graphics, ctx);
    }
}
