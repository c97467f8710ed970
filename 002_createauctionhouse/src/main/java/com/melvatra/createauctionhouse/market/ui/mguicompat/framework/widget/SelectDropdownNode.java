/*
 * Shows the selected option's label with a caret and toggles an option list popover on a left
 * click or activate. Choosing a row stores the index, calls onSelect and closes the popover.
 * selected stays within the options through clamp, and popoverOpen follows the host's popover
 * through openPopover, closePopover and onPopoverClosed.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Activatable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.PopoverOwner;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.OptionListPopover;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.UiGlyphs;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;

public final class SelectDropdownNode extends GuiComponent implements PopoverOwner, Focusable, Activatable {
    private final String[] options;
    private final IntConsumer onSelect;
    private int selected;
    private boolean popoverOpen;

    public SelectDropdownNode(String id, String[] options, int initial, IntConsumer onSelect) {
        super(id);
        // Keeps its own copy of the array, so later changes to the caller's array do not change
        // the labels.
        this.options = Arrays.copyOf(options, options.length);
        // The initial index is clamped; for example, 7 with three options becomes 2.
        this.selected = clamp(initial);
        // A null callback becomes a no-op, so selection never has to check for null.
        this.onSelect = onSelect == null ? index -> { } : onSelect;
        // Preferred size 96×22 and minimum 72×22; shrinkAllowed false stops the layout from
        // squeezing it further.
        withConstraints(LayoutConstraints.builder().prefSize(96, 22).minSize(72, 22).shrinkAllowed(false).build());
    }

    public int selectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int index) {
        // Programmatic selection is clamped and does not call onSelect; layout is marked dirty
        // only when the index really changes.
        int next = clamp(index);
        if (next != selected) {
            selected = next;
            markLayoutDirty();
        }
    }

    public String selectedLabel() {
        // An empty option list gives "", because clamp leaves selected at 0 and there is nothing
        // to index.
        return options.length == 0 ? "" : options[selected];
    }

    @Override
    public String popoverOwnerId() {
        return id();
    }

    @Override
    public Bounds popoverAnchorBounds() {
        return bounds();
    }

    @Override
    public boolean isPopoverOpen() {
        return popoverOpen;
    }

    @Override
    public void onPopoverClosed() {
        popoverOpen = false;
    }

    @Override
    public boolean isFocusable() {
        return isEnabled();
    }

    @Override
    protected boolean isInteractive() {
        return isEnabled();
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // A preferred width of 0 or more wins. Otherwise the width is the larger of hSpacing(96)
        // and maxWidth, with hSpacing(120) standing in for an unbounded maxWidth; for example,
        // maxWidth 0 and hSpacing(120) = 120 give 120.
        int w = lc.prefWidth() >= 0 ? lc.prefWidth() : Math.max(ctx.hSpacing(96), maxWidth > 0 ? maxWidth : ctx.hSpacing(120));
        return Size.of(w, ctx.rowHeight(22));
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        // Idle colours apply only when the node is neither focused nor open; otherwise the hover
        // fill and focus ring apply.
        int bg = !isFocused() && !popoverOpen ? ctx.theme().inputBackground() : ctx.theme().hover();
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), bg);
        RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), 0, !isFocused() && !popoverOpen ? ctx.theme().borderStrong() : ctx.theme().focusRing());
        String text = selectedLabel();
        // Centres one line of text vertically; for example, a 22 px box and a 9 px line give an
        // offset of 6.
        int textY = b.y() + (b.height() - ctx.font().lineHeight) / 2;
        graphics.drawString(ctx.font(), text, b.x() + ctx.hSpacing(8), textY, ctx.theme().textPrimary(), false);
        // The caret glyph changes with popoverOpen and sits hSpacing(12) in from the right edge.
        graphics.drawString(ctx.font(), UiGlyphs.dropdownCaret(popoverOpen), b.right() - ctx.hSpacing(12), textY, ctx.theme().textMuted(), false);
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Only a left click inside the bounds of an enabled node opens or closes the list.
        if (!isEnabled() || !bounds().contains((int) mouseX, (int) mouseY) || button != 0) {
            return false;
        }
        return activate(ctx);
    }

    @Override
    public boolean activate(GuiContext ctx) {
        // Returns true even when there is no host and so nothing opens.
        if (popoverOpen) {
            closePopover(ctx);
        } else {
            openPopover(ctx);
        }
        return true;
    }

    private void openPopover(GuiContext ctx) {
        InteractionHost host = ctx.interactionHost();
        if (host == null) {
            return;
        }
        // The current selection is highlighted when the list opens. An out-of-range index leaves
        // selected and the callback alone, but the popover still closes.
        OptionListPopover body = OptionListPopover.labels(id() + "_options", List.of(options), selected, index -> {
            if (index >= 0 && index < options.length) {
                selected = index;
                onSelect.accept(index);
            }
            closePopover(ctx);
        });
        host.popovers().open(PopoverSpec.builder(id(), popoverAnchorBounds())
                .maxHeight(ctx.vSpacing(220))
                .blocksUnderlyingPointer(true)
                .build(), body, this);
        host.popovers().layoutNow(ctx);
        // Not reached when the host is null, so the flag never claims a popover that was not
        // opened.
        popoverOpen = true;
    }

    private void closePopover(GuiContext ctx) {
        InteractionHost host = ctx.interactionHost();
        if (host != null) {
            // Unlike SearchFieldNode, this asks the host to close without checking popoverOpen.
            host.popovers().close(ctx);
        }
        popoverOpen = false;
    }

    private int clamp(int index) {
        if (options.length == 0) {
            return 0;
        }
        // For example, with three options, -1 gives 0 and 5 gives 2.
        return Math.max(0, Math.min(options.length - 1, index));
    }
}
