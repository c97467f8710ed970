/*
 * Keeps every overlay drawn above the screen and decides their layout, drawing and input order.
 * Blocking entries live in a last-in-first-out stack, next to an owned popover manager, a toast
 * list and at most one tooltip. Mutators report through the onChange callback, and the same
 * callback is handed to the popover manager. Layout and render walk the stack, popovers, toasts
 * and tooltip in that order. Hit testing gives an open popover under the cursor first claim, then
 * only the top stack entry, then popovers and toasts. Expired toasts are pruned at the start of
 * isEmpty, needsLayout, layout, render and hitTest.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPass;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPhase;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.layer.ModalOverlayLayer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.layer.TooltipOverlayLayer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverLayer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile.FrameworkProfiler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Ordered overlays: modal stack, optional popovers, toasts, tooltip — single source for blocking input.
 */
public final class OverlayStack {
    /**
     * The head is the most recently pushed entry; iteration runs newest to oldest, and only the
     * head receives hits and keys.
     */
    private final Deque<OverlayEntry> stack = new ArrayDeque<>();
    /**
     * Kept in insertion order; expiry pruning only drops entries whose root is a ToastOverlay.
     */
    private final List<OverlayEntry> toasts = new ArrayList<>();
    private final PopoverManager popovers;
    /**
     * At most one tooltip; null while none is shown.
     */
    private TooltipOverlayLayer tooltip;
    private final Runnable onChange;

    public OverlayStack(Runnable onChange) {
        this.onChange = onChange;
        this.popovers = new PopoverManager(onChange);
    }

    public PopoverManager popovers() {
        return popovers;
    }

    public void push(OverlayEntry entry) {
        stack.push(entry);
        onChange.run();
    }

    public void pop() {
        if (!stack.isEmpty()) {
            stack.pop();
            onChange.run();
        }
    }

    /**
     * Empties the stack and closes popovers but keeps toasts and the tooltip; fires onChange even
     * when nothing was open.
     */
    public void clear() {
        stack.clear();
        popovers.close();
        onChange.run();
    }

    /**
     * Prunes first, so a list holding only expired toasts counts as empty; the tooltip is not
     * considered.
     */
    public boolean isEmpty() {
        removeExpiredToasts();
        return stack.isEmpty() && !popovers.isOpen() && toasts.isEmpty();
    }

    /**
     * Checks every stacked entry, not just the top, so a blocking entry beneath a non-blocking one
     * still reports true.
     */
    public boolean hasModal() {
        for (OverlayEntry e : stack) {
            if (e.blocksBackground()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by identity, so showing the same layer again does not fire onChange.
     */
    public void showTooltip(TooltipOverlayLayer layer) {
        if (tooltip != layer) {
            this.tooltip = layer;
            onChange.run();
        }
    }

    public void clearTooltip() {
        if (tooltip != null) {
            tooltip = null;
            onChange.run();
        }
    }

    public void addToast(OverlayEntry toast) {
        toasts.add(toast);
        onChange.run();
    }

    /**
     * True when any stacked overlay, open popover or toast has not been laid out yet.
     */
    public boolean needsLayout() {
        removeExpiredToasts();
        for (OverlayEntry e : stack) {
            GuiComponent root = e.root();
            if (root.layoutPhase() != LayoutPhase.LAID_OUT) {
                return true;
            }
            // A modal layer's body must also be laid out; either phase lagging counts as pending.
            if (root instanceof ModalOverlayLayer modal && modal.body().layoutPhase() != LayoutPhase.LAID_OUT) {
                return true;
            }
        }
        if (popovers.isOpen()) {
            PopoverLayer layer = popovers.layer();
            // An open manager with no layer yet is treated as still needing layout.
            if (layer == null) {
                return true;
            }
            if (layer.layoutPhase() != LayoutPhase.LAID_OUT || layer.body().layoutPhase() != LayoutPhase.LAID_OUT) {
                return true;
            }
        }
        for (OverlayEntry t : toasts) {
            if (t.root().layoutPhase() != LayoutPhase.LAID_OUT) {
                return true;
            }
        }
        return false;
    }

    public void layout(GuiContext ctx) {
        removeExpiredToasts();
        // Every stack root, and any toast root that is not a ToastOverlay, gets the whole viewport
        // as its bounds.
        Bounds full = new Bounds(0, 0, ctx.viewportWidth(), ctx.viewportHeight());
        for (OverlayEntry e : stack) {
            GuiComponent root = e.root();
            root.layout(ctx, full);
            LayoutPass.finalizeSubtree(root);
        }
        popovers.layout(ctx);
        // Toasts stack upward from the bottom: the newest gets the smallest offset, and each older
        // toast is pushed up by the heights below it plus a gap. Example: if vSpacing(12) gives 12
        // and vSpacing(6) gives 6, a newest toast 30 high sits at offset 12 and the next one at
        // 48.
        int bottomOffset = ctx.vSpacing(12);
        for (int i = toasts.size() - 1; i >= 0; i--) {
            GuiComponent root = toasts.get(i).root();
            if (root instanceof ToastOverlay toast) {
                toast.layoutToast(ctx, full, bottomOffset);
            } else {
                root.layout(ctx, full);
            }
            // Height is read after layout, so a root that is not a ToastOverlay still takes up
            // space in the column.
            bottomOffset += root.bounds().height() + ctx.vSpacing(6);
        }
        if (tooltip != null) {
            tooltip.layout(ctx, full);
        }
    }

    public void render(GuiGraphics graphics, GuiContext ctx) {
        removeExpiredToasts();
        // Copying the deque gives newest-first order; walking it backwards draws the oldest first
        // so that the newest ends on top. Each entry with dimBackdrop draws its own fill, so two
        // dimmed modals darken the screen twice.
        List<OverlayEntry> ordered = new ArrayList<>(stack);
        for (int i = ordered.size() - 1; i >= 0; i--) {
            OverlayEntry e = ordered.get(i);
            if (e.dimBackdrop()) {
                graphics.fill(0, 0, ctx.viewportWidth(), ctx.viewportHeight(), ctx.theme().modalBackdrop());
            }
            e.root().render(graphics, ctx);
        }
        popovers.render(graphics, ctx);
        for (OverlayEntry t : toasts) {
            t.root().render(graphics, ctx);
        }
        renderTooltip(ctx, graphics);
    }

    public void hitTest(GuiContext ctx, int mx, int my, List<HitTarget> out) {
        removeExpiredToasts();
        // An open popover under the cursor wins over everything, even a modal stack.
        if (popovers.isOpen() && popovers.layer() != null
            && popovers.layer().popoverBounds().contains(mx, my)) {
            popovers.hitTest(ctx, mx, my, out);
            return;
        }
        if (!stack.isEmpty()) {
            // Only the top entry is tested; lower entries cannot receive hits while it is present.
            stack.peek().root().hitTest(ctx, mx, my, out);
            // A blocking overlay with no hit still swallows the click as a backdrop hit.
            if (hasModal() && out.isEmpty()) {
                out.add(new HitTarget(ModalOverlayLayer.BACKDROP, 10000));
            }
            return;
        }
        // Without a stack, popovers get the point next, and any target they add stops toast
        // testing.
        popovers.hitTest(ctx, mx, my, out);
        if (!out.isEmpty()) {
            return;
        }
        // Toasts are tested oldest first, and testing stops at the first one that reports a hit.
        for (OverlayEntry t : toasts) {
            if (t.root().hitTest(ctx, mx, my, out)) {
                return;
            }
        }
    }

    /**
     * Lays the tooltip out again against the full viewport on each draw, and hides it while any
     * blocking entry is stacked.
     */
    public void renderTooltip(GuiContext ctx, GuiGraphics graphics) {
        if (tooltip != null && !hasModal()) {
            Bounds full = new Bounds(0, 0, ctx.viewportWidth(), ctx.viewportHeight());
            tooltip.layout(ctx, full);
            tooltip.render(graphics, ctx);
        }
    }

    public GuiComponent backdropTarget() {
        return ModalOverlayLayer.BACKDROP;
    }

    /**
     * Only the top stacked entry sees keys; with an empty stack this returns false, even when
     * popovers are open.
     */
    public boolean routeKey(GuiContext ctx, int key, int scan, int mod) {
        if (!stack.isEmpty()) {
            FrameworkProfiler.recordOverlayEvent();
            GuiComponent root = stack.peek().root();
            if (root.onKeyPressed(ctx, key, scan, mod)) {
                return true;
            }
            // Fall back to the modal body when the root does not handle the key.
            GuiComponent modalBody = topModalFocusRoot();
            // topModalFocusRoot returns null when the top entry does not block, so non-blocking
            // entries get no second attempt.
            return modalBody != null && modalBody.onKeyPressed(ctx, key, scan, mod);
        }
        return false;
    }

    /**
     * Same routing as routeKey, but no profiler event is recorded.
     */
    public boolean routeCharTyped(GuiContext ctx, char codePoint, int mod) {
        if (!stack.isEmpty()) {
            GuiComponent root = stack.peek().root();
            if (root.onCharTyped(ctx, codePoint, mod)) {
                return true;
            }
            GuiComponent modalBody = topModalFocusRoot();
            return modalBody != null && modalBody.onCharTyped(ctx, codePoint, mod);
        }
        return false;
    }

    public void openModal(String id, GuiComponent body, Runnable onDismiss) {
        openModal(id, body, onDismiss, false);
    }

    /**
     * Pushes a MODAL entry with modal and dimBackdrop both set, handing onDismiss to both the
     * layer and the entry; the three-argument overload passes false for dismissal on backdrop
     * click.
     */
    public void openModal(String id, GuiComponent body, Runnable onDismiss, boolean dismissOnBackdropClick) {
        push(new OverlayEntry(id, OverlayType.MODAL,
            new ModalOverlayLayer(body, onDismiss, dismissOnBackdropClick),
            true, true, onDismiss));
    }

    /**
     * Returns null for an empty stack or a non-blocking top. Otherwise it returns the body of a
     * ModalOverlayLayer, or the root itself for other blocking entries.
     */
    public GuiComponent topModalFocusRoot() {
        if (stack.isEmpty()) {
            return null;
        }
        OverlayEntry top = stack.peek();
        if (!top.blocksBackground()) {
            return null;
        }
        GuiComponent root = top.root();
        if (root instanceof ModalOverlayLayer modal) {
            return modal.body();
        }
        return root;
    }

    /**
     * Fires onChange only when at least one toast was actually removed.
     */
    private void removeExpiredToasts() {
        boolean changed = toasts.removeIf(e -> {
            GuiComponent root = e.root();
            return root instanceof ToastOverlay toast && toast.isExpired();
        });
        if (changed) {
            onChange.run();
        }
    }
}
