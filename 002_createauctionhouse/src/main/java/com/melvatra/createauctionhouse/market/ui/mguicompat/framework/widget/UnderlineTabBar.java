/*
 * Lays out a row of tabs, each a clipped single-line label above an accent bar; setActive shows
 * the bar for the selected tab and hides it for the others. Tabs are placed left to right with a
 * gap of spacing(12). Each tab is measured against at most spacing(80) and is at least spacing(32)
 * wide. A click is routed to the tab under the pointer, whose callback calls the private select
 * method; select updates the active flags, fires the change listener and flags a relayout, while
 * setSelected does the same without firing the listener. Tabs that do not take part in layout are
 * skipped when measuring, placing and hit-testing.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Horizontal tab strip: each tab is a label with an accent underline shown while the tab
 * is selected. Clicking a tab selects it and notifies the change listener.
 */
public final class UnderlineTabBar extends GuiComponent {
    private final String[] labels;
    private final IntConsumer onChange;
    private final List<TabItem> items = new ArrayList<>();
    /**
     * Index of the selected tab; it starts at 0 and is only ever changed to an index inside the
     * item list.
     */
    private int selected;

    public UnderlineTabBar(String id, String[] labels, IntConsumer onChange) {
        super(id);
        this.labels = labels;
        // A null listener is replaced by a no-op, so select can call it without a check.
        this.onChange = onChange == null ? i -> {} : onChange;
        for (int i = 0; i < labels.length; i++) {
            int idx = i;
            // idx is copied on each iteration because the lambda needs an effectively final value.
            items.add(new TabItem(id + "_tab_" + i, labels[i], () -> select(idx)));
        }
    }

    public int selectedIndex() {
        return selected;
    }

    public void setSelected(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        this.selected = index;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setActive(i == selected);
        }
        markLayoutDirty();
    }

    /** Disables or re-enables one tab; disabled tabs ignore clicks. */
    public void setTabDisabled(int index, boolean disabled) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.get(index).setDisabled(disabled);
        markLayoutDirty();
    }

    private void select(int index) {
        // Selecting the current tab again does nothing, so the listener fires only on a real
        // change.
        if (index == selected) {
            return;
        }
        this.selected = index;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setActive(i == selected);
        }
        onChange.accept(index);
        markLayoutDirty();
    }

    @Override
    protected List<GuiComponent> children() {
        return List.copyOf(items);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int w = 0;
        int h = 0;
        int gap = ctx.spacing(12);
        int visible = 0;
        for (TabItem item : items) {
            if (!item.participatesInLayout()) {
                continue;
            }
            // Example, if spacing returns its argument: tab widths of 20, 50 and 40 become 32 + 50
            // + 40 = 122, plus two gaps of 12 gives 146, which is then capped at maxWidth when a
            // maximum is given.
            Size sz = item.measure(ctx, lc, ctx.spacing(80), maxHeight);
            w += Math.max(ctx.spacing(32), sz.width());
            h = Math.max(h, sz.height());
            visible++;
        }
        if (visible > 1) {
            w += (visible - 1) * gap;
        }
        if (maxWidth > 0) {
            w = Math.min(maxWidth, w);
        }
        return Size.of(w, h);
    }

    @Override
    protected boolean isInteractive() {
        return true;
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Only left clicks inside the whole bar are considered; the first participating tab that
        // contains the point handles the click, and a disabled tab returns false.
        if (button != 0 || !bounds().contains((int) mouseX, (int) mouseY)) {
            return false;
        }
        for (TabItem item : items) {
            if (item.participatesInLayout() && item.bounds().contains((int) mouseX, (int) mouseY)) {
                return item.activate();
            }
        }
        return false;
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        int x = available.x();
        int gap = ctx.spacing(12);
        int maxH = available.height();
        for (TabItem item : items) {
            if (!item.participatesInLayout()) {
                continue;
            }
            // Each tab is measured the same way as in measureSelf, so the placed widths agree with
            // the size that was reported.
            Size sz = item.measure(ctx, constraints(), ctx.spacing(80), maxH);
            int w = Math.max(ctx.spacing(32), sz.width());
            // Every tab gets the full available height.
            item.layout(ctx, new Bounds(x, available.y(), w, maxH));
            x += w + gap;
        }
        applyLayout(available);
    }

    /**
     * One tab: it owns its label and bar as children and runs the click callback supplied by the
     * bar when activated.
     */
    private static final class TabItem extends GuiComponent {
        private final TextNode label;
        private final AccentBar bar;
        private final Runnable onClick;
        private boolean active;
        private boolean disabled;

        TabItem(String id, String text, Runnable onClick) {
            super(id);
            this.label = new TextNode(id + "_lbl", Component.literal(text), TextMode.SINGLE_LINE_CLIP, false);
            this.bar = new AccentBar(id + "_bar");
            this.onClick = onClick;
            label.setParent(this);
            bar.setParent(this);
        }

        void setActive(boolean active) {
            this.active = active;
            bar.visible(active);
        }

        void setDisabled(boolean disabled) {
            this.disabled = disabled;
            enabled(!disabled);
        }

        @Override
        protected List<GuiComponent> children() {
            return List.of(label, bar);
        }

        @Override
        protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
            // The height is one text line, a gap and the bar: with a 9-pixel line and spacing
            // returning its argument, this gives 9 + 4 + 3 = 16.
            int lh = ctx.font().lineHeight;
            int barH = ctx.spacing(3);
            int gap = ctx.spacing(4);
            Size labelSize = label.measure(ctx, lc, maxWidth, maxHeight);
            return Size.of(labelSize.width(), lh + gap + barH);
        }

        @Override
        public void layout(GuiContext ctx, Bounds available) {
            int lh = ctx.font().lineHeight;
            int gap = ctx.spacing(4);
            int barH = ctx.spacing(3);
            label.layout(ctx, new Bounds(available.x(), available.y(), available.width(), lh));
            // The bar sits under the label, after the gap, and is at least spacing(16) wide even
            // when the tab is narrower.
            bar.layout(ctx, new Bounds(available.x(), available.y() + lh + gap, Math.max(ctx.spacing(16), available.width()), barH));
            applyLayout(available);
        }

        @Override
        protected boolean isInteractive() {
            // A tab counts as interactive only when it is enabled and not flagged disabled, and
            // activate refuses to run the callback otherwise.
            return isEnabled() && !disabled;
        }

        boolean activate() {
            if (!isInteractive()) {
                return false;
            }
            onClick.run();
            return true;
        }

        @Override
        public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
            if (button == 0 && bounds().contains((int) mouseX, (int) mouseY)) {
                return activate();
            }
            return false;
        }
    }

    /**
     * A solid accent-coloured strip whose measured width is whatever maximum it is offered.
     */
    private static final class AccentBar extends GuiComponent {
        AccentBar(String id) {
            super(id);
        }

        @Override
        protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
            return Size.of(maxWidth, ctx.spacing(3));
        }

        @Override
        protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
            Bounds b = bounds();
            if (b.isEmpty()) {
                return;
            }
            graphics.fill(b.x(), b.y(), b.right(), b.bottom(), ctx.theme().accent());
        }
    }
}
