/*
 * Shows a scrollable list of options inside a popover and reports a chosen row index through a
 * callback. The outer list owns the highlight index and the options; an inner row component
 * wrapped in a ScrollLayout paints each row, reading the highlight through a supplier at paint
 * time. Clicks go to the scroll layout first and then fall back to a row computed from the scroll
 * offset. Keyboard navigation goes through the SelectableList methods, which all clamp the index
 * into range. Row height is computed identically in both classes, so hit rows match painted rows.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.SelectableList;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPhase;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Scrollable option list rendered inside {@link PopoverLayer}. Keyboard highlight navigation is exposed via
 * {@link SelectableList}.
 */
public final class OptionListPopover extends GuiComponent implements SelectableList {

    /**
     * Immutable copy of the caller's list; the same instance is shared with the inner rows.
     */
    private final List<PopoverOption> options;
    private final IntConsumer onSelect;

    /**
     * -1 when there are no options; otherwise always within 0..size-1, because every write goes
     * through clampIndex.
     */
    private int highlight;
    private final ScrollLayout scroll;
    private final OptionRows rows;

    /**
     * Each string becomes a text option whose value and label are both that string.
     */
    public static OptionListPopover labels(String id, List<String> options, int initialHighlight, IntConsumer onSelect) {
        return new OptionListPopover(id,
                options.stream().map(PopoverOption::text).toList(),
                initialHighlight,
                onSelect);
    }

    public OptionListPopover(String id, List<PopoverOption> options, int initialHighlight, IntConsumer onSelect) {
        super(id);
        this.options = List.copyOf(options);
        this.onSelect = onSelect;
        // An out-of-range initial index is clamped; for example, 9 with three options becomes 2.
        this.highlight = clampIndex(initialHighlight);
        // The rows read the highlight through a supplier and write it back through
        // setHighlightedIndex, so a row click is clamped and later paints see the new value.
        this.rows = new OptionRows(id + "_rows", this.options, () -> this.highlight, this::setHighlightedIndex, onSelect);
        this.scroll = new ScrollLayout(id + "_scroll", rows);
        scroll.setParent(this);
    }

    /** Intrinsic content height (no scroll box) for popover sizing. */
    public int contentHeight(GuiContext ctx) {
        // With Integer.MAX_VALUE as the cap, the min in the other overload leaves the full height
        // unchanged.
        return contentHeight(ctx, Integer.MAX_VALUE);
    }

    /**
     * Desired viewport height (full rows or capped by {@code maxHeight}); scroll handles overflow.
     */
    public int contentHeight(GuiContext ctx, int maxHeight) {
        int rowH = rowHeight(ctx);
        // Example: rowH 14, five options and spacing(4) of 4 give 74; with no options the result
        // is still at least one row high.
        int full = Math.max(rowH, options.size() * rowH + ctx.spacing(4));
        // A cap of zero or less means no cap, and the full height is returned.
        if (maxHeight > 0) {
            return Math.min(full, maxHeight);
        }
        return full;
    }

    public int preferredWidth(GuiContext ctx) {
        // spacing(80) is the minimum width, even for short labels.
        int max = ctx.spacing(80);
        boolean anyIcon = options.stream().anyMatch(PopoverOption::hasIcon);
        // When any option has an icon, the same icon reserve is added to every row's width.
        int iconReserve = anyIcon ? itemIconSize(ctx) + ctx.spacing(8) : 0;
        for (PopoverOption opt : options) {
            max = Math.max(max, ctx.font().width(opt.label()) + ctx.spacing(16) + iconReserve);
        }
        return max;
    }

    /**
     * Must stay equal to OptionRows.rowHeight, because rowAt divides by this value to find the row
     * that OptionRows painted at that position.
     */
    private int rowHeight(GuiContext ctx) {
        // Row height from glyph height plus padding, or the scaled layout row, whichever is larger.
        return Math.max(ctx.font().lineHeight + ctx.vSpacing(4), ctx.rowHeight(ctx.font().lineHeight + 4));
    }

    private static int itemIconSize(GuiContext ctx) {
        return Math.max(12, ctx.spacing(16));
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(scroll);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Width always takes the full offered width; only the height is capped.
        int h = contentHeight(ctx, maxHeight > 0 ? maxHeight : Integer.MAX_VALUE);
        return Size.of(maxWidth, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // The scroll layout gets the whole available area, and this component takes the same
        // bounds afterwards.
        scroll.layout(ctx, available);
        applyLayout(available);
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        scroll.render(graphics, ctx);
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Only button 0 selects; other buttons are not consumed.
        if (button != 0) {
            return false;
        }
        if (scroll.onMouseClicked(ctx, mouseX, mouseY, button)) {
            return true;
        }
        // Fallback when the scroll layout does not consume the click: the row is derived from the
        // scrolled content position.
        int row = rowAt(ctx, mouseY);
        // The bounds check rejects clicks outside the visible viewport, even when the computed
        // index would be valid.
        if (row >= 0 && row < options.size() && scroll.bounds().contains((int) mouseX, (int) mouseY)) {
            onSelect.accept(row);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseScrolled(GuiContext ctx, double mouseX, double mouseY, double delta) {
        return scroll.onMouseScrolled(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        // Short-circuit: when the scroll layout reports a hit, this component does not add its own
        // target.
        return scroll.hitTest(ctx, mouseX, mouseY, out) || super.hitTest(ctx, mouseX, mouseY, out);
    }

    private int rowAt(GuiContext ctx, double mouseY) {
        Bounds inner = scroll.bounds();
        if (inner.isEmpty()) {
            return -1;
        }
        // Converts to content coordinates. Example: viewport y 100, scrollY 28, mouseY 110 gives y
        // 38, and with rowH 14 that is row 2.
        int y = (int) mouseY - inner.y() + scroll.scrollY();
        // Points above the top give -1 instead of truncating to row 0; callers check the upper
        // range themselves.
        return y < 0 ? -1 : y / rowHeight(ctx);
    }

    @Override
    public int itemCount() {
        return options.size();
    }

    @Override
    public int highlightedIndex() {
        return highlight;
    }

    @Override
    public void setHighlightedIndex(int index) {
        this.highlight = clampIndex(index);
        // The new highlight shows on the next paint, because renderSelf reads it through the
        // supplier.
        rows.invalidate();
    }

    @Override
    public void highlightFirst() {
        setHighlightedIndex(0);
    }

    @Override
    public void highlightLast() {
        // On an empty list, size-1 is -1, and clampIndex returns -1 anyway.
        setHighlightedIndex(options.size() - 1);
    }

    @Override
    public boolean acceptHighlighted(GuiContext ctx) {
        // Rejects the -1 value that an empty list holds.
        if (highlight < 0 || highlight >= options.size()) {
            return false;
        }
        onSelect.accept(highlight);
        return true;
    }

    private int clampIndex(int index) {
        if (options.isEmpty()) {
            return -1;
        }
        // Example: -5 becomes 0, and 7 with three options becomes 2.
        return Math.max(0, Math.min(options.size() - 1, index));
    }

    private static final class OptionRows extends GuiComponent {
        private final List<PopoverOption> options;
        private final IntSupplier highlightIndex;
        private final IntConsumer onHighlight;
        private final IntConsumer onSelect;

        OptionRows(String id, List<PopoverOption> options, IntSupplier highlightIndex, IntConsumer onHighlight, IntConsumer onSelect) {
            super(id);
            this.options = options;
            this.highlightIndex = highlightIndex;
            this.onHighlight = onHighlight;
            this.onSelect = onSelect;
        }

        void invalidate() {
            if (layoutPhase() == LayoutPhase.LAID_OUT) {
                // bounds kept; paint follows supplier state
            }
        }

        @Override
        protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
            // Height covers every row plus spacing(2); the outer viewport height decides how much
            // of it is visible.
            int rowH = rowHeight(ctx);
            return Size.of(maxWidth, options.size() * rowH + ctx.spacing(2));
        }

        private static int rowHeight(GuiContext ctx) {
            return Math.max(ctx.font().lineHeight + ctx.vSpacing(4), ctx.rowHeight(ctx.font().lineHeight + 4));
        }

        private static int itemIconSize(GuiContext ctx) {
            return Math.max(12, ctx.spacing(16));
        }

        @Override
        protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
            Bounds b = bounds();
            int rowH = rowHeight(ctx);
            int y = b.y();
            // Read once per frame; a value of -1 matches no row, so nothing is highlighted.
            int hi = highlightIndex.getAsInt();
            // Rows are stacked from the top of these bounds, each rowH tall, in list order.
            for (int i = 0; i < options.size(); i++) {
                PopoverOption opt = options.get(i);
                PopoverRowPainter.paint(graphics, ctx,
                        new Bounds(b.x(), y, b.width(), rowH),
                        opt.icon(), opt.label(), i == hi);
                y += rowH;
            }
        }

        @Override
        public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
            if (button != 0 || !bounds().contains((int) mouseX, (int) mouseY)) {
                return false;
            }
            int rowH = rowHeight(ctx);
            // The row is measured from this component's own top edge, so no scroll offset is added
            // here, unlike rowAt.
            int row = ((int) mouseY - bounds().y()) / rowH;
            if (row >= 0 && row < options.size()) {
                // The highlight is updated before onSelect runs, so the callback sees the clicked
                // row as highlighted.
                onHighlight.accept(row);
                onSelect.accept(row);
                return true;
            }
            return false;
        }

        @Override
        public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
            if (!bounds().contains(mouseX, mouseY)) {
                return false;
            }
            // Any point inside the bounds registers this component at its z index.
            out.add(new HitTarget(this, zIndex()));
            return true;
        }
    }
}
