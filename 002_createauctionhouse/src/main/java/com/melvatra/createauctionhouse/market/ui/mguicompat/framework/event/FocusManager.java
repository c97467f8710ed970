/*
 * Keeps an ordered list of focusable components and the one currently focused, with its index in
 * that list. Rebuilds collect every enabled, visible component whose isFocusable returns true, in
 * tree-visit order and with no duplicates. They then drop focus if the focused component is no
 * longer collected. Every focus change goes through set, which runs the lost and gained callbacks.
 * Tab, first, last and directional moves pick a target by list index or by the geometry of bounds
 * centres.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InteractionDiagnostics;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Tracks focused component and keyboard traversal order.
 */
public final class FocusManager {

    /**
     * Order follows the visit order of each root in turn and is the Tab order; the contains check
     * keeps each component once.
     */
    private final List<GuiComponent> focusables = new ArrayList<>();
    private GuiComponent focused;
    /**
     * Stays -1 while nothing is focused or the focused component is not in the list.
     */
    private int tabIndex = -1;

    public void rebuildFrom(GuiComponent root, GuiContext ctx) {
        rebuildFromAll(ctx, root);
    }

    public void rebuildFromAll(GuiContext ctx, GuiComponent... roots) {
        focusables.clear();
        if (roots != null) {
            for (GuiComponent root : roots) {
                collectFocusables(root);
            }
        }
        reconcileFocus(ctx);
    }

    /**
     * Unlike the rebuild methods this appends without clearing, so earlier focusables stay.
     */
    public void mergeFrom(GuiComponent root, GuiContext ctx) {
        collectFocusables(root);
        reconcileFocus(ctx);
    }

    private void collectFocusables(GuiComponent root) {
        if (root == null) {
            return;
        }
        root.visitTree(node -> {
            if (node instanceof Focusable f
                    && f.isFocusable()
                    && node.isEnabled()
                    && node.isVisible()
                    && !focusables.contains(node)) {
                focusables.add(node);
            }
        });
    }

    private void reconcileFocus(GuiContext ctx) {
        // A focused component that failed the last collection loses focus through clear, which
        // runs its focus-lost callbacks.
        if (focused != null && !focusables.contains(focused)) {
            clear(ctx);
        } else if (focused != null) {
            tabIndex = focusables.indexOf(focused);
        }
    }

    public void set(GuiContext ctx, GuiComponent c) {
        // Re-setting the same component is a no-op, so no callbacks repeat.
        if (focused == c) {
            return;
        }
        // A qualifying component not yet collected is appended. A non-qualifying one still gets
        // focus but leaves tabIndex at -1.
        if (c != null && c instanceof Focusable f
                && f.isFocusable()
                && c.isEnabled()
                && c.isVisible()
                && !focusables.contains(c)) {
            focusables.add(c);
        }
        if (focused != null) {
            focused.setFocused(false);
            // Focusable components get the context-aware callback; other components get the
            // no-argument onFocusLost.
            if (focused instanceof Focusable f) {
                f.onFocusLost(ctx);
            } else {
                focused.onFocusLost();
            }
        }
        focused = c;
        tabIndex = c == null ? -1 : focusables.indexOf(c);
        if (focused != null) {
            focused.setFocused(true);
            if (focused instanceof Focusable f) {
                f.onFocusGained(ctx);
            }
            InteractionDiagnostics.setFocused(focused.id());
        } else {
            InteractionDiagnostics.setFocused("");
        }
    }

    public void clear(GuiContext ctx) {
        set(ctx, null);
    }

    public GuiComponent get() {
        return focused;
    }

    public boolean tabNext(GuiContext ctx) {
        if (focusables.isEmpty()) {
            return false;
        }
        // Wraps around. With 3 entries, index 2 goes to 0, and -1 goes to 0.
        tabIndex = (tabIndex + 1) % focusables.size();
        set(ctx, focusables.get(tabIndex));
        return true;
    }

    public boolean tabPrevious(GuiContext ctx) {
        if (focusables.isEmpty()) {
            return false;
        }
        // From -1 or 0 this wraps to the last entry.
        tabIndex = tabIndex <= 0 ? focusables.size() - 1 : tabIndex - 1;
        set(ctx, focusables.get(tabIndex));
        return true;
    }

    public boolean focusFirst(GuiContext ctx) {
        if (focusables.isEmpty()) {
            return false;
        }
        tabIndex = 0;
        set(ctx, focusables.get(tabIndex));
        return true;
    }

    public boolean focusLast(GuiContext ctx) {
        if (focusables.isEmpty()) {
            return false;
        }
        tabIndex = focusables.size() - 1;
        set(ctx, focusables.get(tabIndex));
        return true;
    }

    public boolean focusNearestVertical(GuiContext ctx, boolean down) {
        if (focused == null || focusables.isEmpty()) {
            // With no focus, down picks the first entry and up picks the last.
            return down ? focusFirst(ctx) : focusLast(ctx);
        }
        // Centres use integer division, e.g. x=10 and width=5 give 12.
        int fx = focused.bounds().x() + focused.bounds().width() / 2;
        int fy = focused.bounds().y() + focused.bounds().height() / 2;
        GuiComponent best = null;
        int bestScore = Integer.MAX_VALUE;
        for (GuiComponent candidate : focusables) {
            if (candidate == focused) {
                continue;
            }
            int cx = candidate.bounds().x() + candidate.bounds().width() / 2;
            int cy = candidate.bounds().y() + candidate.bounds().height() / 2;
            int dy = cy - fy;
            if (down && dy <= 0) {
                continue;
            }
            if (!down && dy >= 0) {
                continue;
            }
            int dx = Math.abs(cx - fx);
            // Vertical distance is weighted 1000 times. So dy=20, dx=300 scores 20300 and beats
            // dy=30, dx=0 at 30000. On ties the strict comparison keeps the earlier list entry.
            int score = Math.abs(dy) * 1000 + dx;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // Returns false with focus unchanged when nothing lies in that direction.
        if (best == null) {
            return false;
        }
        set(ctx, best);
        return true;
    }

    public boolean focusNearestHorizontal(GuiContext ctx, boolean right) {
        if (focused == null || focusables.isEmpty()) {
            return right ? focusFirst(ctx) : focusLast(ctx);
        }
        int fx = focused.bounds().x() + focused.bounds().width() / 2;
        int fy = focused.bounds().y() + focused.bounds().height() / 2;
        GuiComponent best = null;
        int bestScore = Integer.MAX_VALUE;
        for (GuiComponent candidate : focusables) {
            if (candidate == focused) {
                continue;
            }
            int cx = candidate.bounds().x() + candidate.bounds().width() / 2;
            int cy = candidate.bounds().y() + candidate.bounds().height() / 2;
            int dx = cx - fx;
            if (right && dx <= 0) {
                continue;
            }
            if (!right && dx >= 0) {
                continue;
            }
            int dy = Math.abs(cy - fy);
            // Same weighting as vertical moves, with horizontal distance dominant and vertical
            // offset as the tiebreak.
            int score = Math.abs(dx) * 1000 + dy;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        if (best == null) {
            return false;
        }
        set(ctx, best);
        return true;
    }

    /**
     * Invokes keyboard activation on the focused button if it matches the predicate.
     */
    public boolean activateFocused(Predicate<GuiComponent> predicate) {
        if (focused == null || !predicate.test(focused)) {
            return false;
        }
        // Only ButtonNode can be activated; any other focused component returns false even when
        // the predicate matches.
        if (focused instanceof ButtonNode btn) {
            return btn.activate();
        }
        return false;
    }
}
