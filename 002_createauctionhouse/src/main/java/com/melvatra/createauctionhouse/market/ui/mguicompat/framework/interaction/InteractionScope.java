/*
 * Decides whether pointer and keyboard events should reach the UI at all. While a modal or popover
 * is open, both kinds pass regardless of the pointer position. Keyboard input also passes whenever
 * some node holds focus. Otherwise, both depend on the pointer lying over the content tree.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.FocusManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.OverlayStack;

/**
 * 当前生效的输入作用域，用于指针与键盘事件的门控。
 */
public final class InteractionScope {

    private InteractionScope() {}

    public static boolean acceptsPointerInput(GuiContext ctx, GuiComponent contentRoot, OverlayStack overlays) {
        if (ctx == null) {
            return false;
        }
        // Modals and popovers may sit outside the content bounds, so they accept input from
        // anywhere.
        if (overlays != null && overlays.hasModal()) {
            return true;
        }
        if (overlays != null && overlays.popovers().isOpen()) {
            return true;
        }
        int mx = ctx.mouseX();
        int my = ctx.mouseY();
        // With no content root, and with no overlays or focus, input is refused.
        if (contentRoot != null && containsPoint(contentRoot, mx, my)) {
            return true;
        }
        return false;
    }

    public static boolean acceptsKeyboardInput(GuiContext ctx, GuiComponent contentRoot, OverlayStack overlays,
                                               FocusManager focus) {
        // This path does not check ctx first. A null context only ends up refused through
        // acceptsPointerInput.
        if (overlays != null && (overlays.hasModal() || overlays.popovers().isOpen())) {
            return true;
        }
        if (focus != null && focus.get() != null) {
            return true;
        }
        return acceptsPointerInput(ctx, contentRoot, overlays);
    }

    /** 节点自身或任一子节点包含该点时为 true；空边界的节点仍检查其子节点。 */
    private static boolean containsPoint(GuiComponent node, int mx, int my) {
        // An empty node is not hit-tested itself, but its children still are. This lets zero-size
        // containers hold visible children.
        Bounds b = node.bounds();
        if (!b.isEmpty() && b.contains(mx, my)) {
            return true;
        }
        // Recursion uses layoutChildren, so a child lying outside its parent's bounds still counts
        // as a hit.
        for (GuiComponent child : node.layoutChildren()) {
            if (containsPoint(child, mx, my)) {
                return true;
            }
        }
        return false;
    }
}
