/*
 * Lays out a component tree inside a viewport and then, unless validation is disabled, checks the
 * result and records problems as LayoutViolation entries. execute measures the root, lays it out,
 * marks laid-out nodes, clears the root's dirty flag, and then walks the tree for structural and
 * duplicate-id checks. The instance owns its violation list and clears it at each execute, so the
 * list holds only the latest run plus any later reportRenderBeforeLayout entries.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.moderngui.ModernGuiMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orchestrates measure, layout, finalize, and structural validation.
 */
public final class LayoutPass {
    /**
     * Validation is on by default. Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case, and the flag is read once when the class loads.
     */
    private static final boolean DEV_VALIDATE = !Boolean.getBoolean("moderngui.layout.validate.off");

    private final List<LayoutViolation> violations = new ArrayList<>();

    public List<LayoutViolation> violations() {
        return Collections.unmodifiableList(violations);
    }

    public void clearViolations() {
        violations.clear();
    }

    public void execute(GuiContext ctx, GuiComponent root, Bounds viewport) {
        // The list is cleared before the early return, so a null root or an empty viewport leaves
        // an empty list rather than stale results.
        violations.clear();
        if (root == null || viewport.isEmpty()) {
            return;
        }

        LayoutConstraints viewportConstraints = ConstraintsResolver.viewport(viewport.width(), viewport.height());
        Size measured = root.measure(ctx, viewportConstraints, viewport.width(), viewport.height());
        root.setMeasuredSize(measured);
        root.layout(ctx, viewport);

        // Finalizing must come before validation. validateTree reports every visible,
        // participating node that is not in LAID_OUT, so skipping this step would flag nearly the
        // whole tree.
        finalizePhases(root);
        root.clearLayoutDirty();

        if (DEV_VALIDATE) {
            validateTree(ctx, root, null, viewport);
            validateUniqueIds(root, new HashSet<>());
        }
    }

    /**
     * Visits invisible nodes too, sharing one seen set. The first node with a given id passes, and
     * each later node with the same id is reported.
     */
    private void validateUniqueIds(GuiComponent node, Set<String> seen) {
        if (node == null) {
            return;
        }
        String id = node.id();
        if (!seen.add(id)) {
            add(LayoutViolationType.DUPLICATE_ID, node, parentId(node), node.bounds(), node.measuredSize(),
                    "duplicate id in tree");
        }
        for (GuiComponent child : node.layoutChildren()) {
            validateUniqueIds(child, seen);
        }
    }

    public static void finalizeSubtree(GuiComponent root) {
        if (root == null) {
            return;
        }
        finalizePhases(root);
    }

    /**
     * A node is marked only if it is visible and has non-empty bounds, yet the recursion reaches
     * every child. A visible child under a hidden parent is therefore still marked.
     */
    private static void finalizePhases(GuiComponent node) {
        if (node.isVisible() && !node.bounds().isEmpty()) {
            node.setLayoutPhase(LayoutPhase.LAID_OUT);
        }
        for (GuiComponent child : node.layoutChildren()) {
            finalizePhases(child);
        }
    }

    /**
     * An invisible node ends the walk for its whole subtree. A visible, participating node whose
     * bounds came out empty was never marked in finalizePhases, so it is reported here as
     * RENDER_BEFORE_LAYOUT.
     */
    private void validateTree(GuiContext ctx, GuiComponent node, GuiComponent parent, Bounds viewport) {
        if (!node.isVisible()) {
            return;
        }

        String parentId = parent == null ? "" : parent.id();
        Bounds b = node.bounds();
        Size measured = node.measuredSize();

        if (node.participatesInLayout() && node.layoutPhase() != LayoutPhase.LAID_OUT) {
            add(LayoutViolationType.RENDER_BEFORE_LAYOUT, node, parentId, b, measured, "phase=" + node.layoutPhase());
        }

        if (b.width() < 0 || b.height() < 0) {
            add(LayoutViolationType.NEGATIVE_SIZE, node, parentId, b, measured, null);
        }

        // Containment is checked only under a participating parent with CLIP overflow, because
        // VISIBLE and SCROLL allow children to overflow. A child with empty bounds is never
        // reported.
        if (parent != null && parent.participatesInLayout()) {
            Bounds parentBounds = parent.bounds();
            if (!parent.constraints().overflow().allowsChildOverflow()
                    && !b.isEmpty() && !parentBounds.containsBounds(b)) {
                add(LayoutViolationType.CHILD_OUTSIDE_PARENT, node, parentId, b, measured,
                        "parent=" + parentBounds);
            }
        }

        // Allows 2 pixels of slack, on height only. With an assigned height of 12, a measured
        // height of 14 passes and 15 is reported.
        if (measured != null && !b.isEmpty()
                && measured.height() > b.height() + 2
                && node.constraints().overflow() == com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.OverflowMode.CLIP) {
            add(LayoutViolationType.MEASURED_EXCEEDS_ASSIGNED, node, parentId, b, measured,
                    "h " + measured.height() + " > " + b.height());
        }

        if (node instanceof com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.AbsoluteLayout
                && parent != null && isProductionContext(parent)) {
            add(LayoutViolationType.ABSOLUTE_LAYOUT_PRODUCTION, node, parentId, b, measured,
                    "AbsoluteLayout is debug/overlay only");
        }

        List<GuiComponent> kids = node.layoutChildren();
        // Each pair of visible siblings is compared once, with j after i. A hit is recorded on the
        // earlier child, with the later one named in the detail, and StackLayout parents are
        // exempt. Each child is then validated recursively.
        for (int i = 0; i < kids.size(); i++) {
            GuiComponent a = kids.get(i);
            if (!a.isVisible()) {
                continue;
            }
            for (int j = i + 1; j < kids.size(); j++) {
                GuiComponent c = kids.get(j);
                if (!c.isVisible()) {
                    continue;
                }
                if (overlaps(a.bounds(), c.bounds()) && !stackAllowsOverlap(node)) {
                    add(LayoutViolationType.SIBLING_OVERLAP, a, node.id(), a.bounds(), a.measuredSize(),
                            "overlaps " + c.id());
                }
            }
            validateTree(ctx, a, node, viewport);
        }
    }

    private static boolean stackAllowsOverlap(GuiComponent parent) {
        return parent instanceof com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.StackLayout;
    }

    /**
     * Strict comparisons let touching edges pass. If a ends at x 10 and b starts at x 10, the test
     * 10 > 10 is false, so there is no overlap.
     */
    private static boolean overlaps(Bounds a, Bounds b) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        return a.x() < b.right() && a.right() > b.x() && a.y() < b.bottom() && a.bottom() > b.y();
    }

    private static boolean isProductionContext(GuiComponent parent) {
        String pkg = parent.getClass().getPackageName();
        return !pkg.contains(".demo.") && !pkg.contains(".debug.");
    }

    private void add(LayoutViolationType type, GuiComponent node, String parentId, Bounds b, Size measured, String detail) {
        violations.add(new LayoutViolation(type, node.id(), node.getClass().getSimpleName(), parentId, b, measured,
                detail == null ? "" : detail));
        // Every violation is stored, but only the first 32 since the last clear are logged at
        // debug level.
        if (violations.size() <= 32) {
            ModernGuiMod.LOGGER.debug("Layout: {}", violations.get(violations.size() - 1).format());
        }
    }

    /**
     * Adds a RENDER_BEFORE_LAYOUT entry outside a full run. It stays until the next execute or
     * clearViolations.
     */
    public void reportRenderBeforeLayout(GuiComponent node) {
        add(LayoutViolationType.RENDER_BEFORE_LAYOUT, node, parentId(node), node.bounds(), node.measuredSize(), "render");
    }

    private static String parentId(GuiComponent node) {
        return node.parent() == null ? "" : node.parent().id();
    }
}
