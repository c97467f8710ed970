/*
 * A select field that shows the chosen entry of a fixed string array with a caret. A left click or
 * activation toggles an option-list popover, which is opened through the context's interaction
 * host with this node as its owner. The popoverOpen flag is set after a successful open. It is
 * cleared on close, when an option is picked, when focus is lost, and when the host calls
 * onPopoverClosed. The selected index changes only through the popover's pick callback.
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

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Dropdown leaf with overlay popover attachment. */
public final class DropdownNode extends GuiComponent implements PopoverOwner, Focusable, Activatable {

    private final String[] options;
    private int selected;
    private boolean popoverOpen;

    public DropdownNode(String id, String[] options, int initial) {
        super(id);
        this.options = options;
        // The initial index is clamped into range: with 3 options, initial 5 gives 2 and initial
        // -1 gives 0; an empty array still yields 0.
        this.selected = Math.max(0, Math.min(initial, options.length - 1));
    }

    public int selectedIndex() {
        return selected;
    }

    @Override
    public String popoverOwnerId() {
        return id();
    }

    @Override
    public Bounds popoverAnchorBounds() {
        return this.bounds();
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
        // The field takes the whole maxWidth when it is positive and falls back to 140 spacing
        // units otherwise; its height is always 22 units.
        return Size.of(maxWidth > 0 ? maxWidth : ctx.spacing(140), ctx.spacing(22));
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        // The hover fill and the focus-ring border are used while the field has focus or its
        // popover is open.
        int bg = !isFocused() && !popoverOpen ? ctx.theme().inputBackground() : ctx.theme().hover();
        // The drawn height comes from spacing(22), not from the laid-out bounds height.
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), ctx.spacing(22), ctx.theme().radiusSmall(), bg);
        RoundRects.plate(graphics, b.x(), b.y(), b.width(), ctx.spacing(22), ctx.theme().radiusSmall(), 0,
                !isFocused() && !popoverOpen ? ctx.theme().borderStrong() : ctx.theme().focusRing());
        // An empty array shows an empty string, and the index is clamped again before indexing the
        // array.
        String text = options.length == 0 ? "" : options[Math.min(selected, options.length - 1)];
        graphics.drawString(ctx.font(), text, b.x() + ctx.spacing(8), b.y() + 6, ctx.theme().textPrimary(), false);
        graphics.drawString(ctx.font(), UiGlyphs.dropdownCaret(popoverOpen), b.right() - ctx.spacing(12), b.y() + 6,
                ctx.theme().textMuted(), false);
    }

    @Override
    public void onFocusLost(GuiContext ctx) {
        closePopover(ctx);
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (isEnabled() && bounds().contains((int) mouseX, (int) mouseY) && button == 0) {
            return activate(ctx);
        }
        return false;
    }

    @Override
    public boolean onKeyPressed(GuiContext ctx, int key, int scanCode, int modifiers) {
        // Key presses are never consumed here.
        return false;
    }

    @Override
    public boolean activate(GuiContext ctx) {
        if (popoverOpen) {
            closePopover(ctx);
        } else {
            openPopover(ctx);
        }
        // This reports the event as handled even when openPopover returned early because no host
        // was available.
        return true;
    }

    private void openPopover(GuiContext ctx) {
        InteractionHost host = ctx.interactionHost();
        if (host == null) {
            // Without a host nothing opens and popoverOpen stays false.
            return;
        }
        // The popover receives the options as a list along with the current index; picking an
        // entry stores the new index and closes the popover.
        OptionListPopover body = OptionListPopover.labels(
                id() + "_options",
                java.util.List.of(options),
                selected,
                index -> {
                    selected = index;
                    closePopover(ctx);
                });
        // The popover is anchored to the field's bounds, capped at 220 vertical spacing units, and
        // blocks pointer input to whatever lies underneath it.
        PopoverSpec spec = PopoverSpec.builder(id(), this.popoverAnchorBounds())
                .maxHeight(ctx.vSpacing(220))
                .blocksUnderlyingPointer(true)
                .build();
        // Passing this node as the owner is what lets the host later call onPopoverClosed and
        // query the anchor bounds.
        host.popovers().open(spec, body, this);
        host.popovers().layoutNow(ctx);
        popoverOpen = true;
    }

    private void closePopover(GuiContext ctx) {
        InteractionHost host = ctx.interactionHost();
        if (host != null) {
            host.popovers().close(ctx);
        }
        // The flag is cleared even when there is no host, so the field never stays in the open
        // state.
        popoverOpen = false;
    }
}
