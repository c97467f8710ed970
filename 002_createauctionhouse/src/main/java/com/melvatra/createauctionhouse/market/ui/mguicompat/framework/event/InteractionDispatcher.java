/*
 * Turns one raw key press into a popover-list action, a focus move, an activation or a page
 * scroll, and returns whether the key was consumed so the caller can handle it otherwise.
 * handleKey checks keys in a fixed order: Escape, Up/Down on an open non-empty popover list, Tab,
 * Enter/Space, Up/Down, Home/End, PageUp/PageDown, then Left/Right. Each branch either returns or
 * falls through toward the final false. Popover state comes from the OverlayStack's PopoverManager
 * and the focused component from FocusManager. The arrow-key helpers let the focused component
 * handle the key before moving focus to a neighbour, and findFocusable and applyFocus walk from a
 * component up its parents to find the first eligible focus target.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.focus.DirectionalFocusHandler;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Activatable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionDiagnostics;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.PopoverOwner;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Scrollable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.SelectableList;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.TextInput;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.OverlayStack;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SliderNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.UnderlineTabBar;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Maps hardware keyboard events to {@link GuiComponent#onKeyPressed} routing and standard accessibility shortcuts
 * (Tab, arrows, Enter, Escape, Home/End, PageUp/PageDown, Space).
 *
 * <p><b>Arrow keys and {@link TextInput}:</b> arrows are forwarded to the focused component first (caret movement);
 * a focused text input that does not consume them keeps focus. Escape closes an open popover first, otherwise it
 * clears focus from a focused text input via {@link FocusManager}.
 */
public final class InteractionDispatcher {

    private InteractionDispatcher() {
    }

    /**
     * @param scan unused
     * @return true if the event was consumed
     */
    public static boolean handleKey(GuiContext ctx, OverlayStack overlays, FocusManager focus,
                                    int key, int scan, int modifiers) {
        // Shift is read from the live keyboard state, not from modifiers, so the diagnostics name
        // and the Tab direction follow what is held when the event is handled.
        boolean shift = Screen.hasShiftDown();
        PopoverManager popovers = overlays.popovers();
        // Every key is recorded before any branch runs, whether or not it ends up consumed;
        // Shift+Tab, for example, is logged as "Shift+" followed by the key's display name.
        InteractionDiagnostics.recordKey(keyName(key, shift));

        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape here only backs out of popovers and text input fields.
            if (popovers.closeOnEscape(ctx)) {
                return true;
            }
            if (focus.get() instanceof TextInput) {
                focus.clear(ctx);
                return true;
            }
            // An Escape that neither closed a popover nor left a text field returns false, so the
            // caller can apply its own Escape handling.
            return false;
        }

        SelectableList list = popovers.selectableBody();
        // Up and Down on an open, non-empty popover list are taken here, before Tab, Enter or focus
        // traversal can see them; with an empty list they fall through to the focused component.
        if (list != null && popovers.isOpen() && list.itemCount() > 0) {
            if (handlePopoverListKeys(ctx, popovers, list, key, shift)) {
                return true;
            }
        }

        // Plain Tab on an open popover list commits the highlighted item and closes the popover.
        // If nothing is accepted, or Shift is held, Tab moves focus forward or backward instead.
        if (key == GLFW.GLFW_KEY_TAB) {
            if (list != null && !shift && popovers.isOpen()) {
                if (list.acceptHighlighted(ctx)) {
                    popovers.close(ctx);
                    return true;
                }
            }
            return shift ? focus.tabPrevious(ctx) : focus.tabNext(ctx);
        }

        // Enter and keypad Enter commit the highlighted popover item the same way Tab does;
        // otherwise they activate the focused component. Space skips the popover step and only
        // activates.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (list != null && popovers.isOpen()) {
                if (list.acceptHighlighted(ctx)) {
                    popovers.close(ctx);
                    return true;
                }
            }
            return activateFocused(ctx, focus);
        }
        if (key == GLFW.GLFW_KEY_SPACE) {
            return activateFocused(ctx, focus);
        }

        // With a popover list open, Up/Down only move its highlight (Down +1, Up -1) and are
        // always consumed. Otherwise the focused component, then spatial traversal, get the key;
        // if neither takes it, no later branch matches and the result is false.
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
            if (list != null && popovers.isOpen()) {
                list.moveHighlight(key == GLFW.GLFW_KEY_DOWN ? 1 : -1);
                return true;
            }
            if (handleFocusedVertical(ctx, focus, key == GLFW.GLFW_KEY_DOWN)) {
                return true;
            }
        }

        // While a popover list is open, Home/End move its highlight to the first or last item and
        // are consumed.
        if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
            if (list != null && popovers.isOpen()) {
                if (key == GLFW.GLFW_KEY_HOME) {
                    list.highlightFirst();
                } else {
                    list.highlightLast();
                }
                return true;
            }
            // Do not hijack Home/End for focus navigation while a text field is focused
            // (caret movement); otherwise Home/End send focus to the first/last focusable.
            if (!(focus.get() instanceof TextInput)) {
                return key == GLFW.GLFW_KEY_HOME ? focus.focusFirst(ctx) : focus.focusLast(ctx);
            }
        }

        // PageUp/PageDown scroll the nearest scrollable enclosing the focused component. With
        // nothing focused, or no scrollable ancestor, they are not consumed.
        if ((key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN)) {
            if (scrollFocusedPage(focus, ctx, key == GLFW.GLFW_KEY_PAGE_DOWN)) {
                return true;
            }
        }

        // Left/Right have no popover branch and go straight to the focused component.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
            if (handleFocusedHorizontal(ctx, focus, key == GLFW.GLFW_KEY_RIGHT)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only Down (+1) and Up (-1) are handled here; every other key returns false, so handleKey
     * keeps checking its later branches.
     */
    private static boolean handlePopoverListKeys(GuiContext ctx, PopoverManager popovers,
                                                 SelectableList list, int key, boolean shift) {
        if (key == GLFW.GLFW_KEY_DOWN) {
            list.moveHighlight(1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_UP) {
            list.moveHighlight(-1);
            return true;
        }
        return false;
    }

    /**
     * Activatable is checked before ButtonNode, so a button that is also Activatable uses
     * activate(ctx). A focused component of neither kind leaves Enter/Space unconsumed.
     */
    private static boolean activateFocused(GuiContext ctx, FocusManager focus) {
        GuiComponent focused = focus.get();
        if (focused == null) {
            return false;
        }
        if (focused instanceof Activatable activatable) {
            return activatable.activate(ctx);
        }
        if (focused instanceof ButtonNode btn) {
            return btn.activate();
        }
        if (focused instanceof PopoverOwner owner && !owner.isPopoverOpen()) {
            return focused instanceof Activatable a && a.activate(ctx);
        }
        return false;
    }

    /**
     * Resolves Up/Down in this order: activate a popover owner whose popover is closed, let a
     * DirectionalFocusHandler move focus, let the component consume the key, then move to the
     * nearest focusable above or below. With nothing focused, Down focuses the first focusable and
     * Up the last.
     */
    private static boolean handleFocusedVertical(GuiContext ctx, FocusManager focus, boolean down) {
        GuiComponent focused = focus.get();
        if (focused == null) {
            return down ? focus.focusFirst(ctx) : focus.focusLast(ctx);
        }
        if (focused instanceof PopoverOwner owner && owner instanceof Activatable activatable) {
            if (!owner.isPopoverOpen()) {
                // The key counts as consumed whatever activate returns.
                activatable.activate(ctx);
                return true;
            }
        }
        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.focus.FocusDirection direction =
                down ? com.melvatra.createauctionhouse.market.ui.mguicompat.framework.focus.FocusDirection.DOWN
                        : com.melvatra.createauctionhouse.market.ui.mguicompat.framework.focus.FocusDirection.UP;
        if (focused instanceof DirectionalFocusHandler directional && directional.moveFocus(ctx, direction)) {
            return true;
        }
        // The component receives the key with scan code and modifiers 0, so here it cannot tell
        // Shift+Up from Up.
        if (focused.onKeyPressed(ctx, down ? GLFW.GLFW_KEY_DOWN : GLFW.GLFW_KEY_UP, 0, 0)) {
            return true;
        }
        if (focused instanceof TextInput) {
            // Keep text caret on multiline fields; do not steal Up/Down for focus traversal.
            return false;
        }
        return focus.focusNearestVertical(ctx, down);
    }

    /**
     * Follows the same order as the vertical case but has no popover-owner step. With nothing
     * focused, Right focuses the first focusable and Left the last.
     */
    private static boolean handleFocusedHorizontal(GuiContext ctx, FocusManager focus, boolean right) {
        GuiComponent focused = focus.get();
        if (focused == null) {
            return right ? focus.focusFirst(ctx) : focus.focusLast(ctx);
        }
        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.focus.FocusDirection direction =
                right ? com.melvatra.createauctionhouse.market.ui.mguicompat.framework.focus.FocusDirection.RIGHT
                        : com.melvatra.createauctionhouse.market.ui.mguicompat.framework.focus.FocusDirection.LEFT;
        if (focused instanceof DirectionalFocusHandler directional && directional.moveFocus(ctx, direction)) {
            return true;
        }
        // Sliders and tab bars return their own onKeyPressed result directly. Left/Right therefore
        // never move focus away from them, even when they do not consume the key.
        if (focused instanceof SliderNode slider) {
            return slider.onKeyPressed(ctx, right ? GLFW.GLFW_KEY_RIGHT : GLFW.GLFW_KEY_LEFT, 0, 0);
        }
        if (focused instanceof UnderlineTabBar tabs) {
            return tabs.onKeyPressed(ctx, right ? GLFW.GLFW_KEY_RIGHT : GLFW.GLFW_KEY_LEFT, 0, 0);
        }
        if (focused.onKeyPressed(ctx, right ? GLFW.GLFW_KEY_RIGHT : GLFW.GLFW_KEY_LEFT, 0, 0)) {
            return true;
        }
        // A text input that ignores Left/Right keeps focus instead of losing it to a neighbour.
        if (focused instanceof TextInput) {
            return false;
        }
        return focus.focusNearestHorizontal(ctx, right);
    }

    private static boolean scrollFocusedPage(FocusManager focus, GuiContext ctx, boolean down) {
        GuiComponent focused = focus.get();
        if (focused == null) {
            return false;
        }
        Scrollable scroll = findNearestScrollable(focused);
        if (scroll == null) {
            return false;
        }
        // PageDown passes -3.0 and PageUp +3.0 to scrollBy, the same method ScrollChain feeds with
        // wheel deltaY, so PageDown acts like a wheel deltaY of -3.0.
        double delta = down ? -3.0 : 3.0;
        return scroll.scrollBy(delta, ctx);
    }

    private static Scrollable findNearestScrollable(GuiComponent node) {
        // The walk starts at the node itself, so a focused Scrollable scrolls itself before any
        // ancestor.
        for (GuiComponent n = node; n != null; n = n.parent()) {
            if (n instanceof Scrollable scroll) {
                return scroll;
            }
        }
        return null;
    }

    /** Walks {@code target} parents until the first enabled, visible focusable is found. */
    public static Focusable findFocusable(GuiComponent target) {
        // The walk includes target itself and returns null when nothing up to the root qualifies.
        // For example, a disabled child of an enabled, visible focusable panel yields the panel.
        for (GuiComponent n = target; n != null; n = n.parent()) {
            if (n instanceof Focusable f && f.isFocusable() && n.isEnabled() && n.isVisible()) {
                return f;
            }
        }
        return null;
    }

    /** Focuses the first enabled, visible focusable among {@code target} and its parents. */
    public static void applyFocus(GuiContext ctx, FocusManager focus, GuiComponent target) {
        // Uses the same eligibility test as findFocusable but passes the component itself to
        // focus.set. When nothing qualifies, focus is left unchanged.
        for (GuiComponent n = target; n != null; n = n.parent()) {
            if (n instanceof Focusable f && f.isFocusable() && n.isEnabled() && n.isVisible()) {
                focus.set(ctx, n);
                return;
            }
        }
    }

    /**
     * Display name of the key for diagnostics, prefixed with {@code "Shift+"} while Shift is held.
     */
    private static String keyName(int key, boolean shift) {
        // Scan code 0 is passed, so the name depends on the key code alone.
        String base = InputConstants.getKey(key, 0).getName();
        return shift ? "Shift+" + base : base;
    }
}
