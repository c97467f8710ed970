/*
 * Wraps a legacy GuiComponent tree so it can sit in a ModernGUI node tree as one leaf with no
 * modern children. layout stores the viewport size, converts the area to host bounds and runs a
 * LayoutPass on the root. render, tick and input each build a fresh legacy context through
 * LegacyGuiContextBridge from the stored viewport size and mouse coordinates converted by the
 * context's gui scale. The node passes itself as that context's tooltip host, so cell tooltips
 * collected while the tree renders are shown through the host screen's tooltip layer afterwards.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.adapter;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPass;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.CellTooltipHost;
import com.melvatra.moderngui.api.ModernScreen;
import com.melvatra.moderngui.core.DirtyMask;
import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.scale.LogicalGuiScale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Hosts a legacy {@link GuiComponent} tree as a ModernGUI {@link UiNode}.
 *
 * <p>This node runs a {@link LayoutPass} from {@link #layout(UiContext, int, int, int, int)} so the root target
 * size matches the viewport handed to the node, and converts mouse coordinates into the legacy scale for
 * rendering and input.
 */
public final class LegacyGuiComponentNode implements UiNode, CellTooltipHost {

    private final GuiComponent root;
    private final ModernScreen host;
    /**
     * Reused for every layout call; only execute is called on it.
     */
    private final LayoutPass layoutPass = new LayoutPass();
    private UiBounds bounds = UiBounds.EMPTY;
    /**
     * Set only by a layout call with a positive size and reused by render, tick and input; both
     * stay 0 until the first such layout, so earlier calls build a 0 by 0 context.
     */
    private int scaledViewportWidth;
    private int scaledViewportHeight;
    /**
     * Filled by showCellTooltip during render and reset at the start of every render; this class
     * never stores null here.
     */
    private Component pendingTooltip = Component.empty();

    public LegacyGuiComponentNode(GuiComponent root, ModernScreen host) {
        this.root = root;
        this.host = host;
        // Any layout invalidation inside the legacy tree marks the host screen's layout dirty, so
        // the modern side runs layout again.
        root.setLayoutInvalidator(() -> host.markDirty(DirtyMask.LAYOUT));
    }

    public GuiComponent root() {
        return root;
    }

    @Override
    public UiBounds bounds() {
        return bounds;
    }

    @Override
    public List<UiNode> children() {
        return Collections.emptyList();
    }

    @Override
    public void measure(UiContext ctx, int maxWidth, int maxHeight) {
        // sizing is taken from the bounds passed to layout
    }

    @Override
    public void layout(UiContext ctx, int x, int y, int width, int height) {
        // A zero or negative area empties the bounds and skips the layout pass, leaving the
        // previous viewport size in place for render and input.
        if (width <= 0 || height <= 0) {
            bounds = UiBounds.EMPTY;
            return;
        }
        this.scaledViewportWidth = width;
        this.scaledViewportHeight = height;
        // Only the reported bounds are converted to logical coordinates; the layout pass below
        // gets the raw area unchanged.
        this.bounds = toHostBounds(ctx.guiScale(), x, y, width, height);
        GuiContext legacy = legacyContext(ctx, width, height);
        layoutPass.execute(legacy, root, new Bounds(x, y, width, height));
    }

    @Override
    public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Clearing first drops the previous frame's tooltip, both the pending text and the one on
        // the tooltip layer, so a tooltip lasts only while a component keeps setting it during
        // rendering.
        clearCellTooltip();
        int lmx = toLegacyMouseX(ctx, mouseX);
        int lmy = toLegacyMouseY(ctx, mouseY);
        GuiContext legacy = legacyContext(ctx, scaledViewportWidth, scaledViewportHeight, lmx, lmy);
        root.render(graphics, legacy);
        // Blank text counts as no tooltip, and the tooltip is placed at the unconverted host mouse
        // position.
        if (pendingTooltip != null && !pendingTooltip.getString().isBlank()) {
            host.overlays().tooltipLayer().show(pendingTooltip, mouseX, mouseY);
        }
    }

    @Override
    public void tick(UiContext ctx) {
        root.tick(legacyContext(ctx, scaledViewportWidth, scaledViewportHeight));
    }

    @Override
    public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
        // Handlers get the scaled double position, while the context and hit test get it truncated
        // to int; with inverseScale 0.5, 201.0 becomes 100.5 for the handler and 100 for hit
        // testing.
        double lmx = toLegacyMouseX(ctx, mouseX);
        double lmy = toLegacyMouseY(ctx, mouseY);
        GuiContext legacy = legacyContext(ctx, scaledViewportWidth, scaledViewportHeight, (int) lmx, (int) lmy);
        GuiComponent target = resolveTarget(legacy, (int) lmx, (int) lmy);
        // The last component appended by hitTest is asked first; if it does not consume the click,
        // the root gets it.
        if (target != null && target.onMouseClicked(legacy, lmx, lmy, button)) {
            return true;
        }
        return root.onMouseClicked(legacy, lmx, lmy, button);
    }

    @Override
    public boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
        double lmx = toLegacyMouseX(ctx, mouseX);
        double lmy = toLegacyMouseY(ctx, mouseY);
        GuiContext legacy = legacyContext(ctx, scaledViewportWidth, scaledViewportHeight, (int) lmx, (int) lmy);
        GuiComponent target = resolveTarget(legacy, (int) lmx, (int) lmy);
        GuiComponent node = target;
        // Bubbles the scroll from the hit component up through its parents, stopping at the first
        // that consumes it; only the vertical delta is passed and deltaX is dropped.
        while (node != null) {
            if (node.onMouseScrolled(legacy, lmx, lmy, deltaY)) {
                return true;
            }
            node = node.parent();
        }
        return root.onMouseScrolled(legacy, lmx, lmy, deltaY);
    }

    @Override
    public boolean onKeyPressed(UiContext ctx, int keyCode, int scanCode, int modifiers) {
        GuiContext legacy = legacyContext(ctx, scaledViewportWidth, scaledViewportHeight);
        return dispatchKeyToTree(root, legacy, keyCode, scanCode, modifiers);
    }

    @Override
    public boolean onCharTyped(UiContext ctx, char codePoint, int modifiers) {
        GuiContext legacy = legacyContext(ctx, scaledViewportWidth, scaledViewportHeight);
        return dispatchCharToTree(root, legacy, codePoint, modifiers);
    }

    /**
     * Visits children before their parent and later children before earlier ones, stopping at the
     * first handler that returns true. For a root with children [A, B], B's subtree is asked
     * first, then A's, then the root.
     */
    private static boolean dispatchKeyToTree(GuiComponent node, GuiContext ctx, int keyCode, int scanCode, int modifiers) {
        for (GuiComponent child : reverseChildren(node)) {
            if (dispatchKeyToTree(child, ctx, keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return node.onKeyPressed(ctx, keyCode, scanCode, modifiers);
    }

    /**
     * Same order and short-circuit as dispatchKeyToTree, for typed characters.
     */
    private static boolean dispatchCharToTree(GuiComponent node, GuiContext ctx, char codePoint, int modifiers) {
        for (GuiComponent child : reverseChildren(node)) {
            if (dispatchCharToTree(child, ctx, codePoint, modifiers)) {
                return true;
            }
        }
        return node.onCharTyped(ctx, codePoint, modifiers);
    }

    private static List<GuiComponent> reverseChildren(GuiComponent node) {
        List<GuiComponent> kids = node.layoutChildren();
        // An empty list is returned as is; otherwise a copy is reversed so the component's own
        // child list is left unchanged.
        if (kids.isEmpty()) {
            return kids;
        }
        java.util.ArrayList<GuiComponent> reversed = new java.util.ArrayList<>(kids);
        Collections.reverse(reversed);
        return reversed;
    }

    @Override
    public void showCellTooltip(Component text, int screenX, int screenY) {
        // Only the text is kept; screenX and screenY are not used because render places the
        // tooltip at the mouse position. A null text is stored as empty.
        pendingTooltip = text == null ? Component.empty() : text;
    }

    @Override
    public void clearCellTooltip() {
        pendingTooltip = Component.empty();
        host.overlays().tooltipLayer().clear();
    }

    private GuiContext legacyContext(UiContext ctx, int width, int height) {
        // Takes the mouse position held in the modern context and converts it with the integer
        // scaling path.
        return legacyContext(ctx, width, height, toLegacyMouseX(ctx, ctx.mouseX()), toLegacyMouseY(ctx, ctx.mouseY()));
    }

    private GuiContext legacyContext(UiContext ctx, int width, int height, int mouseX, int mouseY) {
        // Passes this node as the tooltip host, so showCellTooltip calls from the tree land in
        // pendingTooltip.
        return LegacyGuiContextBridge.create(ctx, width, height, mouseX, mouseY, this);
    }

    private static UiBounds toHostBounds(LogicalGuiScale scale, int x, int y, int width, int height) {
        // Converts both edges and takes their difference rather than converting the size, so the
        // bounds line up with the converted edges; Math.max keeps each size at least 1. If
        // toLogicalX maps both 10 and 11 to 5, a width of 1 would give 0 and is raised to 1.
        int lx = scale.toLogicalX(x);
        int ly = scale.toLogicalY(y);
        int lw = Math.max(1, scale.toLogicalX(x + width) - lx);
        int lh = Math.max(1, scale.toLogicalY(y + height) - ly);
        return new UiBounds(lx, ly, lw, lh);
    }

    private static int toLegacyMouseX(UiContext ctx, int mouseX) {
        // Integer positions go through the scale's toScaledX/Y, while the double overloads below
        // multiply by inverseScale.
        return ctx.guiScale().toScaledX(mouseX);
    }

    private static int toLegacyMouseY(UiContext ctx, int mouseY) {
        return ctx.guiScale().toScaledY(mouseY);
    }

    private static double toLegacyMouseX(UiContext ctx, double mouseX) {
        return mouseX * ctx.guiScale().inverseScale();
    }

    private static double toLegacyMouseY(UiContext ctx, double mouseY) {
        return mouseY * ctx.guiScale().inverseScale();
    }

    private GuiComponent resolveTarget(GuiContext ctx, int mouseX, int mouseY) {
        // A false hitTest result or an empty hit list gives null, which sends the event straight
        // to the root.
        List<HitTarget> hits = new ArrayList<>();
        if (root.hitTest(ctx, mouseX, mouseY, hits) && !hits.isEmpty()) {
            return hits.get(hits.size() - 1).component();
        }
        return null;
    }
}
