package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.FocusInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionDiagnostics;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.PopoverOwner;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.SelectableList;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Exclusive popover manager: at most one popover is open at a time.
 */
public final class PopoverManager {

    private PopoverLayer active;
    private GuiComponent ownerComponent;
    private final Runnable onChange;

    public PopoverManager(Runnable onChange) {
        this.onChange = onChange;
    }

    public boolean isOpen() {
        return active != null;
    }

    public PopoverOwner owner() {
        return ownerComponent instanceof PopoverOwner po ? po : null;
    }

    public PopoverLayer layer() {
        return active;
    }

    /** Active popover body when it supports keyboard highlight navigation, otherwise null. */
    public SelectableList selectableBody() {
        if (active == null) {
            return null;
        }
        GuiComponent body = active.body();
        if (body instanceof SelectableList list) {
            return list;
        }
        return null;
    }

    public void open(PopoverSpec spec, GuiComponent body, PopoverOwner popoverOwner) {
        // An owner that is not a GuiComponent is stored as null, which disables the descendant
        // checks and owner focus handling.
        GuiComponent owner = popoverOwner instanceof GuiComponent c ? c : null;
        // Same owner + same id → refresh body only.
        if (active != null && ownerComponent == owner && spec.ownerId().equals(active.spec().ownerId())) {
            active.replaceBody(body);
            onChange.run();
            return;
        }
        // Any other popover is closed first, and its owner is notified, to keep one popover open
        // at a time.
        close();
        this.ownerComponent = owner;
        this.active = new PopoverLayer(spec, body);
        this.active.setLayoutInvalidator(onChange);
        InteractionDiagnostics.setPopoverOwner(spec.ownerId());
        onChange.run();
    }

    public void close() {
        close(null);
    }

    /**
     * Closes the active popover and notifies the owner via {@link PopoverOwner#onPopoverClosed()}.
     *
     * <p>When {@code ctx} is non-null, focus is cleared, unless the owner returns
     * {@link PopoverOwner#retainFocusAfterClose()} = true; then a focusable owner is given focus.</p>
     */
    public void close(GuiContext ctx) {
        if (active == null) {
            return;
        }
        // The state is cleared before the owner callback runs, so a callback that calls open or
        // close sees no active popover.
        GuiComponent prev = ownerComponent;
        active = null;
        ownerComponent = null;
        InteractionDiagnostics.setPopoverOwner("");
        if (prev instanceof PopoverOwner po) {
            po.onPopoverClosed();
        }
        if (ctx != null) {
            // Focus is cleared unless the owner asks to keep it; even then, focus is set only when
            // the owner is focusable.
            boolean retain = prev instanceof PopoverOwner owner && owner.retainFocusAfterClose();
            if (!retain) {
                FocusInteraction.clearAfterCommit(ctx);
            } else if (prev instanceof GuiComponent focusTarget && focusTarget instanceof Focusable f && f.isFocusable()) {
                ctx.interactionHost().events().focus().set(ctx, focusTarget);
            }
        }
        onChange.run();
    }

    public boolean closeOnEscape(GuiContext ctx) {
        if (active == null) {
            return false;
        }
        if (!active.spec().closeOnEscape()) {
            return false;
        }
        close(ctx);
        return true;
    }

    /**
     * Handles a click outside the popover and its anchor; returns true when the click is consumed.
     * Clicks on the owner or its descendants are left to the owner.
     */
    public boolean handleOutsideClick(GuiComponent clickTarget, int mx, int my) {
        if (active == null) {
            return false;
        }
        // Clicks inside the popover or on its anchor are never consumed here.
        if (active.containsPoint(mx, my)) {
            return false;
        }
        if (active.containsOwnerPoint(mx, my)) {
            return false;
        }
        // A modal popover consumes every outside click, whether or not it also closes.
        if (active.spec().blocksUnderlyingPointer()) {
            if (active.spec().closeOnOutsideClick()) {
                close();
            }
            return true;
        }
        if (!active.spec().closeOnOutsideClick()) {
            return false;
        }
        // In non-modal mode, clicks on the owner's descendants are left to the owner and do not
        // close the popover.
        if (clickTarget != null && ownerComponent != null && isDescendantOf(clickTarget, ownerComponent)) {
            return false;
        }
        close();
        return true;
    }

    /** Modal popover: block pointer events outside popover bounds from reaching tree components beneath. */
    public boolean blocksUnderlyingPointer() {
        return active != null && active.spec().blocksUnderlyingPointer();
    }

    /** Under a modal popover, hides edit boxes that are not part of the owner. */
    public boolean suppressesVanillaWidgetRender(GuiComponent node) {
        if (!blocksUnderlyingPointer() || active == null || node == null) {
            return false;
        }
        if (ownerComponent != null && isDescendantOf(node, ownerComponent)) {
            return false;
        }
        return node instanceof EditBoxNode;
    }

    private static boolean isDescendantOf(GuiComponent node, Object owner) {
        // Walks up the parent chain from node, and node itself counts as a match.
        for (GuiComponent n = node; n != null; n = n.parent()) {
            if (n == owner) {
                return true;
            }
        }
        return false;
    }

    public void layout(GuiContext ctx) {
        if (active != null) {
            // The layer always lays out over the whole viewport starting at the origin.
            active.layout(ctx, new Bounds(0, 0, ctx.viewportWidth(), ctx.viewportHeight()));
        }
    }

    /** Re-layout the popover against its current bounds. */
    public void layoutNow(GuiContext ctx) {
        if (active != null) {
            active.relayoutBody(ctx);
        }
    }

    public void render(GuiGraphics graphics, GuiContext ctx) {
        if (active != null) {
            active.render(graphics, ctx);
        }
    }

    public void hitTest(GuiContext ctx, int mx, int my, List<HitTarget> out) {
        if (active != null) {
            active.hitTest(ctx, mx, my, out);
        }
    }

    public boolean routeKey(GuiContext ctx, int key, int scan, int mod) {
        if (active == null) {
            return false;
        }
        // Keys go only to the body; the layer adds no key handling of its own.
        return active.body().onKeyPressed(ctx, key, scan, mod);
    }
}
