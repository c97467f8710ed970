/*
 * Releases keyboard focus when a popover closes. Callers take the owner with ownerBeforeClose and
 * later pass it to releaseOwnerFocus. Focus is cleared only if it still rests on the owner or on
 * something inside it.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.FocusManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverManager;

public final class PopoverDismissal {

    private PopoverDismissal() {}

    /**
     * Returns the popover's current owner. Call it before closing, so the owner is still available
     * for releaseOwnerFocus.
     */
    public static PopoverOwner ownerBeforeClose(PopoverManager popovers) {
        return popovers.owner();
    }

    /** 仅当 owner 子树仍持有焦点时清除，不打断已转移到其他控件的焦点。 */
    public static void releaseOwnerFocus(GuiContext ctx, FocusManager focus, PopoverOwner owner) {
        if (ctx == null || focus == null || owner == null) {
            return;
        }
        GuiComponent focused = focus.get();
        if (focused == null) {
            return;
        }
        // Owners that are not GuiComponents never clear focus.
        if (owner instanceof GuiComponent ownerNode) {
            if (focused == ownerNode || isDescendantOf(focused, ownerNode)) {
                focus.clear(ctx);
            }
        }
    }

    /**
     * Inclusive parent-chain walk, the same as the one in FocusInteraction.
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
