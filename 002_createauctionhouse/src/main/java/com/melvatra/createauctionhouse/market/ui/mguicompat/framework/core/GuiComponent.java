package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.ComponentLifecycle;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.ComponentPath;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiErrorBoundary;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiFrameworkLog;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiSystem;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.input.InputEvent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.input.InputResult;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.Align;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ConstraintsResolver;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPhase;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.OverflowMode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile.FrameworkProfiler;
import com.melvatra.moderngui.ModernGuiMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Framework-only tree node. All widgets inherit from this class.
 * 
 * <p><b>Lifecycle:</b>
 * <ol>
 *   <li>{@link #measure} — compute size within constraints (bottom-up)</li>
 *   <li>{@link #layout} — assign {@link Bounds} (top-down)</li>
 *   <li>{@link #render} — paint into {@link GuiGraphics} (child order)</li>
 *   <li>{@link #handleInput} — hit-test and dispatch input (reverse child order)</li>
 * </ol>
 */
public abstract class GuiComponent {

    private final String id;
    /** Parent for ancestor walks. */
    private GuiComponent parent;

    private Bounds bounds = Bounds.EMPTY;
    /** Last measure result (normalized); valid after {@link #measure}. */
    private Size measuredSize = Size.ZERO;
    private LayoutConstraints constraints = LayoutConstraints.DEFAULT;
    /** Layout phase; rendering is refused until the node is laid out. */
    private LayoutPhase layoutPhase = LayoutPhase.UNINITIALIZED;

    private boolean visible = true;
    private boolean enabled = true;
    private int zIndex;
    private boolean layoutDirty = true;
    private boolean overlayPortal;

    private BooleanSupplier visibilityGate = () -> true;
    private BooleanSupplier enabledGate = () -> true;
    private BooleanSupplier permissionGate = () -> true;
    private Supplier<Component> disabledReasonSupplier = () -> null;

    private boolean focused;

    /** Propagates layout invalidation to container / screen when no parent exists. */
    private Runnable layoutInvalidator;

    /** Debug / safe traversal lifecycle phase (defaults {@link ComponentLifecycle#CONSTRUCTED}). */
    private ComponentLifecycle componentLifecycle = ComponentLifecycle.CONSTRUCTED;

    /** Screen label for error boundaries (set via {@link #setScreenName}). */
    private String screenName = "";

    protected GuiComponent(String id) {
        // Blank or null ids fall back to "anon_" plus the identity hash in hex, so every node
        // still has a non-empty id for profiling and error paths; such ids are not stable across
        // runs or instances.
        this.id = (id != null && !id.isBlank()) ? id : "anon_" + Integer.toHexString(System.identityHashCode(this));
    }

    /** Current debug lifecycle phase. */
    public ComponentLifecycle componentLifecycle() {
        return componentLifecycle;
    }

    protected void setComponentLifecycle(ComponentLifecycle lifecycle) {
        this.componentLifecycle = lifecycle;
    }

    /** Debug path of this component. */
    public String debugPath() {
        return ComponentPath.of(this);
    }

    /** Debug tag for error messages. */
    public void setScreenName(String screenName) {
        this.screenName = screenName == null ? "" : screenName;
    }

    protected String screenName() {
        return screenName;
    }

    public final String id() {
        return id;
    }

    public Bounds bounds() {
        return bounds;
    }

    protected final void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    /** Size after last successful {@link #measure} (before or after {@link #applyLayout}). */
    public Size measuredSize() {
        return measuredSize;
    }

    public void setMeasuredSize(Size measuredSize) {
        this.measuredSize = measuredSize == null ? Size.ZERO : measuredSize;
    }

    public LayoutPhase layoutPhase() {
        return layoutPhase;
    }

    public void setLayoutPhase(LayoutPhase layoutPhase) {
        this.layoutPhase = layoutPhase;
    }

    public void resetLayoutPhase() {
        this.layoutPhase = LayoutPhase.UNINITIALIZED;
        this.measuredSize = Size.ZERO;
        for (GuiComponent child : layoutChildren()) {
            child.resetLayoutPhase();
        }
    }

    /**
     * Children for layout participation and phase invariants.
     */
    public List<GuiComponent> layoutChildren() {
        return children();
    }

    public LayoutConstraints constraints() {
        return constraints;
    }

    public GuiComponent withConstraints(LayoutConstraints constraints) {
        this.constraints = constraints;
        markLayoutDirty();
        return this;
    }

    /** Portal nodes keep children paintable outside {@link #bounds}. */
    public boolean isOverlayPortal() {
        return overlayPortal;
    }

    public GuiComponent overlayPortal(boolean portal) {
        this.overlayPortal = portal;
        return this;
    }

    public boolean isVisible() {
        return visible && visibilityGate.getAsBoolean() && permissionGate.getAsBoolean();
    }

    /** Visible and not structurally collapsed — participates in layout measurement. */
    public boolean participatesInLayout() {
        return isVisible() && constraints().layoutVisible();
    }

    public boolean isEnabled() {
        return enabled && enabledGate.getAsBoolean() && isVisible();
    }

    public GuiComponent visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public GuiComponent enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public GuiComponent visibilityGate(BooleanSupplier gate) {
        this.visibilityGate = gate;
        return this;
    }

    public GuiComponent enabledGate(BooleanSupplier gate) {
        this.enabledGate = gate;
        return this;
    }

    public GuiComponent permissionGate(BooleanSupplier gate) {
        this.permissionGate = gate;
        return this;
    }

    /**
     * Optional explanation shown as a hover tooltip when this component is disabled.
     * Null/blank means no reason is provided.
     */
    public GuiComponent disabledReason(Component reason) {
        this.disabledReasonSupplier = () -> reason;
        return this;
    }

    /** Dynamic disabled reason, recomputed for current context/state. */
    public GuiComponent disabledReason(Supplier<Component> reasonSupplier) {
        this.disabledReasonSupplier = reasonSupplier == null ? () -> null : reasonSupplier;
        return this;
    }

    public Component disabledReason() {
        return disabledReasonSupplier.get();
    }

    public boolean hasDisabledReason() {
        Component reason = disabledReason();
        return reason != null && !reason.getString().isBlank();
    }

    /** Best-effort disabled reason tooltip for clickable widgets. */
    protected void showDisabledReasonTooltip(GuiContext ctx) {
        if (ctx.tooltipHost() == null || isEnabled() || !hasDisabledReason()) return;
        showHoverTooltip(ctx, disabledReason());
    }

    /** Hover tooltip shown while the mouse is over this component. */
    protected void showHoverTooltip(GuiContext ctx, Component text) {
        if (ctx.tooltipHost() == null || text == null || text.getString().isBlank()) return;
        if (!bounds().contains(ctx.mouseX(), ctx.mouseY())) return;
        ctx.tooltipHost().showCellTooltip(text, ctx.mouseX(), ctx.mouseY());
    }

    /** Hover tooltip helper with multiple lines. */
    protected void showHoverTooltip(GuiContext ctx, List<Component> lines) {
        if (ctx.tooltipHost() == null || lines == null || lines.isEmpty()) return;
        if (!bounds().contains(ctx.mouseX(), ctx.mouseY())) return;
        ctx.tooltipHost().showCellTooltip(lines, ctx.mouseX(), ctx.mouseY());
    }

    public int zIndex() {
        return zIndex;
    }

    public GuiComponent zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public GuiComponent parent() {
        return parent;
    }

    /** Set by containers when adopting a child. */
    public void setParent(GuiComponent parent) {
        this.parent = parent;
    }

    public void setLayoutInvalidator(Runnable invalidator) {
        this.layoutInvalidator = invalidator;
    }

    public boolean isLayoutDirty() {
        return layoutDirty;
    }

    public void markLayoutDirty() {
        // Counts as a new invalidation only when something changes: either the flag was clear, or
        // the phase had advanced since the last reset. Repeated calls on an already dirty,
        // uninitialized node are not recorded twice.
        boolean newlyDirty = !layoutDirty || layoutPhase != LayoutPhase.UNINITIALIZED;
        layoutDirty = true;
        layoutPhase = LayoutPhase.UNINITIALIZED;
        if (newlyDirty) {
            FrameworkProfiler.recordLayoutInvalidation(id);
        }
        // Invalidation always bubbles to the root; only a parentless node runs its invalidator, so
        // the screen hears about it exactly once per call chain.
        if (parent != null) {
            parent.markLayoutDirty();
        } else if (layoutInvalidator != null) {
            layoutInvalidator.run();
        }
    }

    /** Nearest ancestor (or self) that is a scroll container. */
    public GuiComponent findScrollAncestor() {
        GuiComponent n = this;
        while (n != null) {
            if (n instanceof ScrollLayout) {
                return n;
            }
            n = n.parent();
        }
        return null;
    }

    public void clearLayoutDirty() {
        this.layoutDirty = false;
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────

    /**
     * Measure phase. Sanitizes extents, resolves constraints and stores the constrained result.
     */
    public final Size measure(GuiContext ctx, LayoutConstraints parentConstraints, int maxWidth, int maxHeight) {
        int safeW = sanitizeExtent(maxWidth);
        int safeH = sanitizeExtent(maxHeight);
        // Order matters: constraints are resolved against the sanitized extents first, then the
        // raw intrinsic size is clamped against the same effective constraints before it is
        // stored.
        LayoutConstraints effective = ConstraintsResolver.forChild(parentConstraints, constraints(), safeW, safeH);
        Size raw = measureSelf(ctx, effective, safeW, safeH);
        Size result = ConstraintsResolver.constrainMeasured(raw, effective, safeW, safeH);
        setMeasuredSize(result);
        setComponentLifecycle(ComponentLifecycle.MEASURED);
        return result;
    }

    private static int sanitizeExtent(int value) {
        // Negative values and Integer.MAX_VALUE both mean "unbounded" and are normalized to -1, so
        // later arithmetic never overflows on MAX_VALUE.
        if (value < 0 || value == Integer.MAX_VALUE) return -1;
        return value;
    }

    /** Override for intrinsic size; default uses the preferred size. */
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int w = 0;
        int h = 0;
        // A negative preferred extent means "unset" and yields 0, so a leaf with no preference
        // measures as 0x0.
        if (lc.prefWidth() >= 0) w = lc.prefWidth();
        if (lc.prefHeight() >= 0) h = lc.prefHeight();
        return Size.of(w, h);
    }

    /** Legacy int API — delegates to {@link #measure}. */
    @Deprecated
    public int measureWidth(GuiContext ctx, int maxWidth) {
        return measure(ctx, LayoutConstraints.DEFAULT, maxWidth, -1).width();
    }

    @Deprecated
    public int measureHeight(GuiContext ctx, int maxWidth, int maxHeight) {
        return measure(ctx, LayoutConstraints.DEFAULT, maxWidth, maxHeight).height();
    }

    /** Layout phase — call after successful {@link #measure}. */
    public void layout(GuiContext ctx, Bounds assigned) {
        applyLayout(assigned);
    }

    /** Apply sanitized bounds and mark layout phase complete. */
    public final void applyLayout(Bounds assigned) {
        setBounds(sanitizeBounds(assigned));
        setLayoutPhase(LayoutPhase.LAID_OUT);
        setComponentLifecycle(ComponentLifecycle.LAID_OUT);
        // Clearing the dirty flag here, not in measure, means a node measured but never laid out
        // stays dirty.
        clearLayoutDirty();
    }

    private static Bounds sanitizeBounds(Bounds assigned) {
        // Null becomes Bounds.EMPTY; empty bounds are passed through unchanged. Otherwise negative
        // width or height is floored at 0, allocating a new Bounds only when a value actually
        // changed.
        if (assigned == null || assigned.isEmpty()) return assigned == null ? Bounds.EMPTY : assigned;
        int w = Math.max(0, assigned.width());
        int h = Math.max(0, assigned.height());
        if (w != assigned.width() || h != assigned.height()) {
            return new Bounds(assigned.x(), assigned.y(), w, h);
        }
        return assigned;
    }

    /**
     * Render phase — applies assigned bounds clipping, then self + children.
     */
    public final void render(GuiGraphics graphics, GuiContext ctx) {
        if (!isVisible()) return;
        // Only nodes that take part in layout must be laid out before painting; a visible node
        // collapsed by its constraints may render with whatever bounds it has.
        if (layoutPhase != LayoutPhase.LAID_OUT && participatesInLayout()) {
            ModernGuiMod.LOGGER.error("Render before layout: {} ({})", id, getClass().getSimpleName());
            return;
        }
        Bounds b = bounds();
        // Empty bounds paint nothing, which also avoids pushing a zero-area scissor.
        if (b.isEmpty()) return;
        boolean clip = shouldClipOnRender();
        if (clip) {
            ctx.pushClip(graphics, b);
        }
        try {
            // Self is painted before children, so children draw on top. Any throwable from either
            // ends in a fallback render for this node instead of breaking the frame.
            GuiErrorBoundary.runVoid(GuiSystem.ROOT, screenName(), this, "render", () -> {
                renderSelf(graphics, ctx);
                renderChildren(graphics, ctx);
            });
            setComponentLifecycle(ComponentLifecycle.RENDERED);
        } catch (Throwable t) {
            GuiErrorBoundary.renderFallback(graphics, ctx, this, screenName(), "render", t);
        } finally {
            if (clip) {
                ctx.popClip(graphics);
            }
        }
    }

    /** True when assigned-bounds clipping should wrap this subtree in {@link #render}. */
    protected boolean shouldClipOnRender() {
        // Portals never clip, so their children can draw outside this node's bounds; otherwise
        // only OverflowMode.VISIBLE disables clipping.
        if (isOverlayPortal()) return false;
        return constraints().overflow() != OverflowMode.VISIBLE;
    }

    /** Override to paint this node only (background, border, etc.). */
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {}

    /** Render children after self; default paints {@link #children()} in order. */
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        for (GuiComponent child : children()) {
            if (child.isVisible()) {
                child.render(graphics, ctx);
            }
        }
    }

    /** Child nodes; leaves have none by default. */
    protected List<GuiComponent> children() {
        return Collections.emptyList();
    }

    /**
     * Dispatches input to children in reverse order when the pointer is inside the bounds.
     */
    public InputResult handleInput(GuiContext ctx, InputEvent event) {
        if (!isVisible()) return InputResult.PASS;
        if (bounds.isEmpty()) return InputResult.PASS;
        // Input is routed only to the subtree under the pointer; a child outside its parent's
        // bounds never sees it.
        if (!bounds.contains(event.mouseX(), event.mouseY())) {
            return InputResult.PASS;
        }
        return GuiErrorBoundary.run(
                GuiSystem.INPUT,
                screenName(),
                this,
                "handleInput",
                () -> handleInputSafe(ctx, event),
                () -> InputResult.PASS);
    }

    private InputResult handleInputSafe(GuiContext ctx, InputEvent event) {
        List<GuiComponent> kids = children();
        // Children are walked last to first, the reverse of paint order, so the topmost painted
        // child gets the event first and the first consuming child stops the walk.
        for (int i = kids.size() - 1; i >= 0; i--) {
            GuiComponent c = kids.get(i);
            InputResult result = c.handleInput(ctx, event);
            if (result.consumed()) {
                return result;
            }
        }
        return InputResult.PASS;
    }

    /** Collects the topmost interactive target under the mouse. */
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        if (!isVisible() || bounds.isEmpty()) return false;
        if (!bounds.contains(mouseX, mouseY)) return false;

        boolean consumed = false;
        List<GuiComponent> kids = children();
        for (int i = kids.size() - 1; i >= 0; i--) {
            GuiComponent c = kids.get(i);
            // Only a child that blocks hits ends the search; a non-blocking child may add a target
            // to out and still let siblings behind it be tested.
            if (c.hitTest(ctx, mouseX, mouseY, out)) {
                consumed = true;
                break;
            }
        }
        // The node adds itself only when no blocking hit was found in its children, so the deepest
        // topmost target comes first in out.
        if (!consumed && isInteractive()) {
            out.add(new HitTarget(this, zIndex));
            consumed = true;
        }
        // A node that returns false from blocksHitBehind still records its hit but lets the caller
        // keep testing nodes behind it.
        return consumed && blocksHitBehind();
    }

    /** Whether this node can itself be a hit target. */
    protected boolean isInteractive() {
        return false;
    }

    /** If true, a hit in this subtree stops testing of nodes behind it. */
    protected boolean blocksHitBehind() {
        return true;
    }

    /** Animation / idle tick traversal. */
    public void tick(GuiContext ctx) {
        for (GuiComponent child : children()) {
            child.tick(ctx);
        }
    }

    /** @return true if this component consumed the click */
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean onMouseReleased(GuiContext ctx, double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean onMouseDragged(GuiContext ctx, double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean onMouseScrolled(GuiContext ctx, double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean onKeyPressed(GuiContext ctx, int key, int scanCode, int modifiers) {
        return false;
    }

    public boolean onCharTyped(GuiContext ctx, char codePoint, int modifiers) {
        return false;
    }

    /** Called when this component loses focus. */
    public void onFocusLost() {}

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** Depth-first walk over this node and its children. */
    public void visitTree(Consumer<GuiComponent> visitor) {
        visitor.accept(this);
        for (GuiComponent child : children()) {
            child.visitTree(visitor);
        }
    }

    /** Clamps to min/max; non-positive limits are ignored. */
    protected static int clamp(int value, int min, int max) {
        if (min > 0) value = Math.max(value, min);
        if (max > 0) value = Math.min(value, max);
        return value;
    }

    protected static Bounds applyMargins(Bounds bounds, LayoutConstraints c) {
        return bounds.inset(
                c.marginLeft(),
                c.marginTop(),
                c.marginRight(),
                c.marginBottom());
    }

    /** Align child within container bounds. */
    protected static int alignOffset(Align align, int containerSize, int childSize) {
        return switch (align) {
            case START -> 0;
            // END and CENTER can go negative when the child is larger than the container; CENTER
            // rounds toward zero, e.g. (10 - 15) / 2 = -2.
            case END -> containerSize - childSize;
            case CENTER -> (containerSize - childSize) / 2;
            // STRETCH gives offset 0; filling the container is left to the caller's sizing.
            case STRETCH -> 0;
        };
    }

    /** Builder for child lists; null children are dropped on build. */
    protected static final class ChildList {
        private final List<GuiComponent> list = new ArrayList<>();

        public ChildList add(GuiComponent child) {
            list.add(child);
            // Parent is cleared on add and set only in build, so a child is not attached to an
            // owner until the list is built.
            if (child != null) {
                child.setParent(null);
            }
            return this;
        }

        public List<GuiComponent> build(GuiComponent owner) {
            for (GuiComponent c : list) {
                if (c == null) {
                    GuiFrameworkLog.devWarn("Null child omitted under " + owner.id());
                    continue;
                }
                c.setParent(owner);
                c.setComponentLifecycle(ComponentLifecycle.ATTACHED);
            }
            // Nulls are filtered before copying because List.copyOf rejects null elements; the
            // result is immutable.
            return List.copyOf(list.stream().filter(c -> c != null).toList());
        }
    }
}
