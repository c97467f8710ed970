/*
 * Routes mouse clicks, drags, releases, scrolls, key presses and typed characters to components in
 * a fixed order of phases. For the pointer, a component holding drag capture goes first, then the
 * open popover, then overlays and any modal, then the content tree. On click and scroll, the event
 * bubbles from the hit component up through its parents until one handles it. A left-button click
 * that a component handles gives that component drag capture. The next release clears it. Keyboard
 * input goes to the component held by the owned FocusManager first, then to the dispatcher, the
 * popover and the overlays.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.FocusInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InlineTextEditor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionDiagnostics;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionScope;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.PopoverDismissal;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.PopoverOwner;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.TextInput;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.OverlayStack;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverLayer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile.FrameworkProfiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Routes pointer and keyboard input in explicit phases.
 */
public final class EventRouter {

    /**
     * The router owns this focus state; keyboard routing reads it and syncFocusOrder rebuilds its
     * traversal order.
     */
    private final FocusManager focus = new FocusManager();
    /**
     * While non-null, clicks, drags and releases go straight to this component with no hit
     * testing. Only a release, or a new captureDrag call, changes it.
     */
    private GuiComponent dragCapture;

    /**
     * Reused buffer for hit results; resolveTarget clears it first, so results never carry over
     * between calls.
     */
    private final List<HitTarget> scratch = new ArrayList<>();

    public FocusManager focus() {
        return focus;
    }

    public boolean routeMouseClicked(GuiContext ctx, GuiComponent contentRoot, OverlayStack overlays,
                                     double mouseX, double mouseY, int button) {
        FrameworkProfiler.recordOverlayEvent();
        InteractionDiagnostics.recordMouse("click@" + (int) mouseX + "," + (int) mouseY);
        // During capture even a new click skips popover dismissal and focus handling entirely.
        if (dragCapture != null) {
            return dragCapture.onMouseClicked(ctx, mouseX, mouseY, button);
        }

        int mx = (int) mouseX;
        int my = (int) mouseY;

        // Passing true makes a miss under a modal yield the backdrop target instead of null, so
        // the click cannot fall through to content.
        GuiComponent target = resolveTarget(ctx, contentRoot, overlays, mx, my, true);

        PopoverManager popovers = overlays.popovers();
        if (popovers.isOpen()) {
            PopoverLayer layer = popovers.layer();
            // A click inside the popover bounds is consumed whatever the layer returns, so nothing
            // beneath ever sees it.
            if (layer != null && layer.popoverBounds().contains(mx, my)) {
                if (layer.onMouseClicked(ctx, mouseX, mouseY, button)) {
                    return true;
                }
                return true;
            }
            // The owner is read before handleOutsideClick, which may close the popover, so its
            // focus can still be released afterwards.
            PopoverOwner owner = PopoverDismissal.ownerBeforeClose(popovers);
            if (popovers.handleOutsideClick(target, mx, my)) {
                PopoverDismissal.releaseOwnerFocus(ctx, focus, owner);
                return true;
            }
        }

        // On an empty hit, a modal swallows the click; otherwise popovers close and focus clears,
        // and false lets the caller handle the click.
        if (target == null) {
            if (overlays.hasModal()) {
                return true;
            }
            popovers.close(ctx);
            focus.clear(ctx);
            return false;
        }

        // Clicks on a popover owner or any of its descendants leave the popover open, so the owner
        // can toggle it itself.
        boolean onPopoverOwner = target instanceof PopoverOwner
                || isUnderPopoverOwner(target);
        if (!onPopoverOwner && !isClickInsidePopover(popovers, mx, my)) {
            popovers.close(ctx);
        }

        FocusInteraction.clearIfClickOutside(ctx, focus, target);

        if (FocusInteraction.shouldApplyPointerFocus(target)) {
            InteractionDispatcher.applyFocus(ctx, focus, target);
        }

        // Bubble upward until a handler returns true. For example, a click on a child that ignores
        // it but whose parent accepts it with button 0 makes the parent the drag capture.
        for (GuiComponent node = target; node != null; node = node.parent()) {
            if (node.onMouseClicked(ctx, mouseX, mouseY, button)) {
                if (button == 0) {
                    dragCapture = node;
                }
                return true;
            }
        }

        // Unhandled clicks are consumed only while a modal is present.
        return overlays.hasModal();
    }

    public boolean routeMouseDragged(GuiContext ctx, GuiComponent contentRoot, OverlayStack overlays,
                                     double mouseX, double mouseY, int button) {
        if (dragCapture != null) {
            return dragCapture.onMouseDragged(ctx, mouseX, mouseY, button);
        }
        PopoverManager popovers = overlays.popovers();
        // A pointer-blocking popover takes drags inside its bounds and swallows every drag outside
        // them.
        if (popovers.isOpen() && popovers.blocksUnderlyingPointer()) {
            PopoverLayer layer = popovers.layer();
            int mx = (int) mouseX;
            int my = (int) mouseY;
            if (layer != null && layer.popoverBounds().contains(mx, my)) {
                return layer.body().onMouseDragged(ctx, mouseX, mouseY, button);
            }
            return true;
        }
        // Drags do not bubble; only the hit component itself is asked.
        GuiComponent target = resolveTarget(ctx, contentRoot, overlays, (int) mouseX, (int) mouseY, false);
        return target != null && target.onMouseDragged(ctx, mouseX, mouseY, button);
    }

    public boolean routeMouseReleased(GuiContext ctx, GuiComponent contentRoot, OverlayStack overlays,
                                      double mouseX, double mouseY, int button) {
        if (dragCapture != null) {
            // Capture ends after the release is delivered, even when the captured component
            // returns false.
            boolean r = dragCapture.onMouseReleased(ctx, mouseX, mouseY, button);
            dragCapture = null;
            return r;
        }
        GuiComponent target = resolveTarget(ctx, contentRoot, overlays, (int) mouseX, (int) mouseY, false);
        return target != null && target.onMouseReleased(ctx, mouseX, mouseY, button);
    }

    public boolean routeMouseScrolled(GuiContext ctx, GuiComponent contentRoot, OverlayStack overlays,
                                      double mouseX, double mouseY, double deltaX, double deltaY) {
        if (!InteractionScope.acceptsPointerInput(ctx, contentRoot, overlays)) {
            return false;
        }
        InteractionDiagnostics.recordMouse("scroll " + deltaY);
        PopoverManager popovers = overlays.popovers();
        if (popovers.isOpen() && popovers.layer() != null) {
            Bounds pop = popovers.layer().popoverBounds();
            int mx = (int) mouseX;
            int my = (int) mouseY;
            if (pop.contains(mx, my)) {
                // Inside the popover the scroll is consumed whether or not the body handles it.
                double v = ScrollChain.pickVerticalDelta(deltaX, deltaY);
                if (popovers.layer().body().onMouseScrolled(ctx, mouseX, mouseY, v)) {
                    return true;
                }
                return true;
            }
            // A blocking popover swallows scrolls outside itself, except over its owner area.
            if (popovers.blocksUnderlyingPointer()
                    && !popovers.layer().containsOwnerPoint(mx, my)) {
                return true;
            }
        }

        GuiComponent target = resolveTarget(ctx, contentRoot, overlays, (int) mouseX, (int) mouseY, false);

        double vDelta = ScrollChain.pickVerticalDelta(deltaX, deltaY);
        // A vertical delta with magnitude below 0.001, e.g. 0.0005, skips the bubbling pass and
        // goes straight to the ScrollChain fallbacks.
        if (Math.abs(vDelta) >= 0.001) {
            for (GuiComponent node = target; node != null; node = node.parent()) {
                if (node.onMouseScrolled(ctx, mouseX, mouseY, vDelta)) {
                    return true;
                }
            }
        }
        // Fallbacks run in order: first from the hit target, then from the content root at the
        // pointer position.
        if (ScrollChain.routeFromTarget(target, ctx, deltaX, deltaY)) {
            return true;
        }
        return ScrollChain.route(contentRoot, ctx, mouseX, mouseY, deltaX, deltaY);
    }

    public boolean routeKeyPressed(GuiContext ctx, GuiComponent contentRoot, OverlayStack overlays,
                                   int key, int scan, int mod) {
        if (!InteractionScope.acceptsKeyboardInput(ctx, contentRoot, overlays, focus)) {
            return false;
        }
        GuiComponent focused = focus.get();
        // An active inline editor owns the keyboard exclusively; its result is returned even when
        // false.
        if (focused instanceof InlineTextEditor editor && editor.isInlineEditing()) {
            return focused.onKeyPressed(ctx, key, scan, mod);
        }
        // The editing keys from isTextEditingKey go to a focused TextInput before any other
        // handler.
        if (focused instanceof TextInput && isTextEditingKey(key)) {
            if (focused.onKeyPressed(ctx, key, scan, mod)) {
                return true;
            }
        }
        if (focused != null && focused.onKeyPressed(ctx, key, scan, mod)) {
            return true;
        }
        // Keys the focused component did not take go to the dispatcher next, then the popover,
        // then the overlay stack.
        if (InteractionDispatcher.handleKey(ctx, overlays, focus, key, scan, mod)) {
            return true;
        }
        if (overlays.popovers().isOpen()) {
            if (overlays.popovers().routeKey(ctx, key, scan, mod)) {
                return true;
            }
        }
        if (!overlays.isEmpty() && overlays.routeKey(ctx, key, scan, mod)) {
            return true;
        }
        return false;
    }

    public boolean routeCharTyped(GuiContext ctx, GuiComponent contentRoot, OverlayStack overlays, int codePoint, int mod) {
        if (!InteractionScope.acceptsKeyboardInput(ctx, contentRoot, overlays, focus)) {
            return false;
        }
        GuiComponent focused = focus.get();
        // Typed characters follow the same order as keys, except they skip the dispatcher and
        // popover phases.
        if (focused instanceof InlineTextEditor editor && editor.isInlineEditing()) {
            return focused.onCharTyped(ctx, (char) codePoint, mod);
        }
        if (focused instanceof TextInput && focused.onCharTyped(ctx, (char) codePoint, mod)) {
            return true;
        }
        if (focused != null && focused.onCharTyped(ctx, (char) codePoint, mod)) {
            return true;
        }
        // Overlays get the character only when the stack is non-null and not empty.
        if (overlays != null && !overlays.isEmpty()) {
            return overlays.routeCharTyped(ctx, (char) codePoint, mod);
        }
        return false;
    }

    /**
     * Lets a component take capture itself; the next release delivers to it and clears it.
     */
    public void captureDrag(GuiComponent component) {
        this.dragCapture = component;
    }

    /**
     * Keys in this set reach a focused TextInput first in routeKeyPressed.
     */
    private static boolean isTextEditingKey(int key) {
        return key == 259 // BACKSPACE
                || key == 261 // DELETE
                || key == 263 // LEFT
                || key == 262 // RIGHT
                || key == 268 // HOME
                || key == 269; // END
    }

    public void syncFocusOrder(GuiComponent contentRoot, OverlayStack overlays, GuiContext ctx) {
        // With a modal open, the traversal order holds both the content and the modal root's
        // focusables; otherwise it holds content only.
        GuiComponent modalRoot = overlays != null ? overlays.topModalFocusRoot() : null;
        if (modalRoot != null) {
            focus.rebuildFromAll(ctx, contentRoot, modalRoot);
        } else {
            focus.rebuildFrom(contentRoot, ctx);
        }
    }

    private static boolean isUnderPopoverOwner(GuiComponent target) {
        // The walk starts at the target itself, so a target that is itself an owner also matches.
        for (GuiComponent n = target; n != null; n = n.parent()) {
            if (n instanceof PopoverOwner) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClickInsidePopover(PopoverManager popovers, int mx, int my) {
        return popovers.isOpen()
                && popovers.layer() != null
                && popovers.layer().popoverBounds().contains(mx, my);
    }

    /**
     * Resolves hit-test target by z-order (popover, then overlays, then content).
     *
     * @param modalConsumeMiss whether empty hit under modal should return backdrop
     */
    private GuiComponent resolveTarget(GuiContext ctx, GuiComponent content, OverlayStack overlays,
                                       int mx, int my, boolean modalConsumeMiss) {
        // Phase one: hits inside an open popover's bounds win outright.
        scratch.clear();
        if (overlays.popovers().isOpen()) {
            PopoverLayer popoverLayer = overlays.popovers().layer();
            if (popoverLayer != null && popoverLayer.popoverBounds().contains(mx, my)) {
                popoverLayer.hitTest(ctx, mx, my, scratch);
                if (!scratch.isEmpty()) {
                    // HitTarget ordering puts the highest z-index first, so index 0 is the topmost
                    // hit.
                    Collections.sort(scratch);
                    return scratch.get(0).component();
                }
            }
        }
        // Phase two: overlays; with a modal, content is never hit-tested.
        overlays.hitTest(ctx, mx, my, scratch);
        if (overlays.hasModal()) {
            if (!scratch.isEmpty()) {
                Collections.sort(scratch);
                return scratch.get(0).component();
            }
            return modalConsumeMiss ? overlays.backdropTarget() : null;
        }
        if (!scratch.isEmpty()) {
            Collections.sort(scratch);
            GuiComponent hit = scratch.get(0).component();
            // The popover layer itself is always accepted as an overlay hit.
            if (overlays.popovers().isOpen()
                    && hit == overlays.popovers().layer()) {
                return hit;
            }
            // Other overlay hits count only with no popover open, or when the point lies in the
            // popover or its owner area. Otherwise the search falls through to content.
            if (!overlays.popovers().isOpen()
                    || overlays.popovers().layer() == null
                    || overlays.popovers().layer().popoverBounds().contains(mx, my)
                    || overlays.popovers().layer().containsOwnerPoint(mx, my)) {
                return hit;
            }
        }
        if (content != null) {
            // The scratch list is not cleared here, so ignored overlay hits stay in it and compete
            // with content hits by z-index.
            content.hitTest(ctx, mx, my, scratch);
        }
        if (scratch.isEmpty()) {
            return null;
        }
        Collections.sort(scratch);
        return scratch.get(0).component();
    }
}
