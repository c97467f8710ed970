/*
 * Holds the focus rules shared by pointer and commit handling. It decides when a click drops
 * focus, when a click may take keyboard focus, and how focus is cleared after a commit. The
 * ancestor test walks parent() links up from the clicked node.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.FocusManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.InteractionDispatcher;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SliderNode;

/**
 * 焦点交互策略（点击、提交后）。
 */
public final class FocusInteraction {

    private FocusInteraction() {}

    /** 点击目标不在焦点控件子树内时清除焦点。 */
    public static void clearIfClickOutside(GuiContext ctx, FocusManager focus, GuiComponent clickTarget) {
        // Without a context or a focus manager there is nothing to change, so the method returns
        // quietly.
        if (ctx == null || focus == null) {
            return;
        }
        GuiComponent focused = focus.get();
        if (focused == null) {
            return;
        }
        // A click that hits no component always drops focus.
        if (clickTarget == null) {
            focus.clear(ctx);
            return;
        }
        // A click on the focused node or anything inside it keeps focus. For example, clicking a
        // button nested in a focused panel leaves the panel focused.
        if (clickTarget == focused || isDescendantOf(clickTarget, focused)) {
            return;
        }
        focus.clear(ctx);
    }

    /** 仅在点击文本输入或滑块时声明键盘焦点。 */
    public static boolean shouldApplyPointerFocus(GuiComponent target) {
        // Resolves the target to a focusable node (possibly one of its ancestors, depending on
        // findFocusable). Any other focusable kind returns false here, so a click never moves
        // focus to it.
        Focusable focusable = InteractionDispatcher.findFocusable(target);
        if (focusable == null) {
            return false;
        }
        return focusable instanceof TextInput || focusable instanceof SliderNode;
    }

    public static void clearAfterCommit(GuiContext ctx) {
        // Reaches the focus manager through the interaction host's event router. With no host
        // attached, this does nothing.
        if (ctx == null || ctx.interactionHost() == null) {
            return;
        }
        ctx.interactionHost().events().focus().clear(ctx);
    }

    /**
     * Inclusive check: a node counts as its own descendant. The walk ends at the root, where
     * parent() is null.
     */
    private static boolean isDescendantOf(GuiComponent node, GuiComponent ancestor) {
        for (GuiComponent n = node; n != null; n = n.parent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }
}
