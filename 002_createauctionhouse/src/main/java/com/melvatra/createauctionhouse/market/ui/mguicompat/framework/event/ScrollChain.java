/*
 * Routes a scroll delta to the innermost scrollable that accepts it, searching either the parent
 * chain of a given component or the visible scrollables under the pointer. Both entry points try a
 * horizontal scroll first while Shift is held, then fall back to a vertical scroll whose delta
 * comes from pickVerticalDelta; deltas smaller than 0.001 in magnitude are dropped. A scrollable
 * declines by returning false from scrollBy or scrollByHorizontal, and the delta then passes
 * outward to the next candidate. The accepting component's id is recorded through
 * InteractionDiagnostics.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionDiagnostics;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Scrollable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

/**
 * Scroll routing: while Shift is held, horizontal scrolling is tried first on the innermost
 * {@code supportsHorizontalScroll()} scrollable from target or pointer chain. Otherwise, vertical
 * {@code deltaY} when |deltaY| ≥ |deltaX| goes to the innermost {@link Scrollable} first.
 */
public final class ScrollChain {

    private ScrollChain() {
    }

    /** Scrolls the innermost scrollable ancestor of {@code target}. */
    public static boolean routeFromTarget(GuiComponent target, GuiContext ctx,
                                          double deltaX, double deltaY) {
        if (target == null) {
            return false;
        }
        // A failed horizontal attempt under Shift does not consume the event; the same deltas are
        // then tried vertically.
        boolean shift = Screen.hasShiftDown();
        if (shift) {
            double hDelta = pickHorizontalDelta(deltaX, deltaY);
            if (Math.abs(hDelta) >= 0.001 && routeHorizontalFromTarget(target, ctx, hDelta)) {
                return true;
            }
        }
        double vDelta = pickVerticalDelta(deltaX, deltaY);
        if (Math.abs(vDelta) < 0.001) {
            return false;
        }
        // The walk goes from target outward, so the innermost Scrollable that accepts the delta
        // wins, and outer ones only see what inner ones declined.
        for (GuiComponent node = target; node != null; node = node.parent()) {
            if (node instanceof Scrollable scroll && scroll.scrollBy(vDelta, ctx)) {
                if (node instanceof GuiComponent c) {
                    InteractionDiagnostics.setScrollTarget(c.id());
                }
                return true;
            }
        }
        return false;
    }

    public static boolean route(GuiComponent root, GuiContext ctx,
                                double mouseX, double mouseY, double deltaX, double deltaY) {
        if (root == null) {
            return false;
        }
        // Pointer coordinates are truncated to whole pixels for the bounds hit test.
        int mx = (int) mouseX;
        int my = (int) mouseY;

        boolean shift = Screen.hasShiftDown();
        if (shift) {
            double hDelta = pickHorizontalDelta(deltaX, deltaY);
            if (Math.abs(hDelta) >= 0.001 && routeHorizontal(root, ctx, mx, my, hDelta)) {
                return true;
            }
        }

        double vDelta = pickVerticalDelta(deltaX, deltaY);
        if (Math.abs(vDelta) < 0.001) {
            return false;
        }
        // Candidates are all visible scrollables whose area contains the pointer. Sorting by
        // depth, descending, puts the innermost first, and because List.sort is stable,
        // scrollables at equal depth keep their tree order.
        List<ScrollableEntry> chain = collectChain(root, mx, my);
        chain.sort(Comparator.comparingInt(ScrollableEntry::depth).reversed());
        for (ScrollableEntry entry : chain) {
            if (entry.scrollable().scrollBy(vDelta, ctx)) {
                InteractionDiagnostics.setScrollTarget(entry.component().id());
                return true;
            }
        }
        return false;
    }

    /**
     * Vertical intent: prefer dominant {@code deltaY}; returns 0 when {@code deltaX} dominates.
     */
    public static double pickVerticalDelta(double deltaX, double deltaY) {
        // Ties go to Y: (0, -1) gives -1, (1, 1) gives 1, and (2, 1) gives 0, which the routers
        // treat as nothing to scroll.
        if (Math.abs(deltaY) >= Math.abs(deltaX)) {
            return deltaY;
        }
        return 0.0;
    }

    /**
     * Horizontal intent: trackpad sideways swipe ({@code deltaX}) or Shift+wheel (remapped {@code deltaY}).
     */
    public static double pickHorizontalDelta(double deltaX, double deltaY) {
        // A dominant deltaX is negated, so (2, 1) gives -2.
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            return -deltaX;
        }
        // Wheel input with a dominant Y component is used as horizontal content seek.
        if (Math.abs(deltaY) > 0.001 && Math.abs(deltaX) < Math.abs(deltaY)) {
            // A dominant Y is passed through unchanged, so (0, -1) gives -1.
            return deltaY;
        }
        // Reached on ties or when Y is below 0.001: (1, 1) gives -1, and (0, 0.0005) gives 0,
        // which the callers drop.
        return deltaX != 0.0 ? -deltaX : 0.0;
    }

    @Deprecated
    public static double pickScrollDelta(double deltaX, double deltaY) {
        // Kept as an alias of pickVerticalDelta.
        return pickVerticalDelta(deltaX, deltaY);
    }

    private static boolean routeHorizontalFromTarget(GuiComponent target, GuiContext ctx, double delta) {
        for (GuiComponent node = target; node != null; node = node.parent()) {
            // Only scrollables reporting supportsHorizontalScroll are offered the delta; the
            // others are skipped without ending the walk.
            if (node instanceof Scrollable scroll
                    && scroll.supportsHorizontalScroll()
                    && scroll.scrollByHorizontal(delta, ctx)) {
                if (node instanceof GuiComponent c) {
                    InteractionDiagnostics.setScrollTarget(c.id());
                }
                return true;
            }
        }
        return false;
    }

    private static boolean routeHorizontal(GuiComponent root, GuiContext ctx, int mx, int my, double delta) {
        List<ScrollableEntry> chain = collectChain(root, mx, my);
        chain.sort(Comparator.comparingInt(ScrollableEntry::depth).reversed());
        for (ScrollableEntry entry : chain) {
            Scrollable scroll = entry.scrollable();
            if (scroll.supportsHorizontalScroll() && scroll.scrollByHorizontal(delta, ctx)) {
                InteractionDiagnostics.setScrollTarget(entry.component().id());
                return true;
            }
        }
        return false;
    }

    private static List<ScrollableEntry> collectChain(GuiComponent node, int mx, int my) {
        List<ScrollableEntry> out = new ArrayList<>();
        collect(node, mx, my, 0, out);
        return out;
    }

    private static void collect(GuiComponent node, int mx, int my, int depth, List<ScrollableEntry> out) {
        // A hidden node prunes its whole subtree, so no scrollable inside it becomes a candidate.
        if (node == null || !node.isVisible()) {
            return;
        }
        if (node instanceof Scrollable scroll) {
            // The viewport is the hit area; when it is empty the node's full bounds are used
            // instead, and a node with both empty is never a candidate.
            Bounds hit = scroll.viewportBounds();
            if (hit.isEmpty()) {
                hit = node.bounds();
            }
            if (!hit.isEmpty() && hit.contains(mx, my)) {
                out.add(new ScrollableEntry(scroll, node, depth));
            }
        }
        // Recursion follows layoutChildren, and depth grows by one per level below the root, which
        // has depth 0.
        for (GuiComponent child : node.layoutChildren()) {
            collect(child, mx, my, depth + 1, out);
        }
    }

    /**
     * Stores the component for its id in diagnostics and the depth for innermost-first ordering.
     */
    private record ScrollableEntry(Scrollable scrollable, GuiComponent component, int depth) {
    }
}
