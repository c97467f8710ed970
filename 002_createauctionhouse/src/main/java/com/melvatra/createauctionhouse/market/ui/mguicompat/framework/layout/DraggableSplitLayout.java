/*
 * Splits this component's area between two child components along one axis, with a draggable
 * separator strip between them. Both measureSelf and layout size the first pane with
 * resolveMainExtent from the current ratio and give the second pane what remains after the
 * separator gap. layout also stores separatorBounds, which rendering, hit testing and the mouse
 * handlers all read, so they act only after a layout pass. A left press on the separator starts a
 * drag, each drag event turns the pointer position into a new ratio through setRatio, and release
 * ends the drag and reports the final ratio to the callback.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * 可拖动 ratio 的两栏/两行分割（分隔条横跨拖拽）；{@code ratio} 为第 1 面板占剩余轴的比例。
 * 可选：纵向时若第 1 面板主轴长度小于“可扩展下限”，则第 1 面板折叠到一个常量短像素。
 */
public final class DraggableSplitLayout extends GuiComponent {

    private final GuiComponent first;
    private final GuiComponent second;
    private final boolean horizontal;
    /**
     * Kept within [minRatio, maxRatio] by clampRatio on every write.
     */
    private double ratio;
    private final DoubleConsumer onRatioChanged;
    private double minRatio;
    private double maxRatio;
    /**
     * Used only when both this and expandMinFirstPx are set, and only in vertical mode.
     */
    private ToIntFunction<GuiContext> collapsedFirstPx;
    private ToIntFunction<GuiContext> expandMinFirstPx;

    /**
     * Set by a left press on the separator and cleared by left release; drag events keep updating
     * the ratio even after the pointer leaves the strip, and the separator stays highlighted.
     */
    private boolean dragging;
    /**
     * Empty until the first layout, so before then nothing is drawn and presses are not claimed.
     */
    private Bounds separatorBounds = Bounds.EMPTY;

    public DraggableSplitLayout(String id, double ratio, GuiComponent first, GuiComponent second, boolean horizontal, DoubleConsumer onRatioChanged) {
        super(id);
        this.minRatio = 0.0D;
        // By default the first pane cannot exceed 85% of the usable length unless withRatioLimits
        // changes it.
        this.maxRatio = 0.85D;
        this.first = first;
        this.second = second;
        this.horizontal = horizontal;
        this.onRatioChanged = onRatioChanged;
        // clampRatio reads minRatio and maxRatio, so they must be assigned before this line.
        this.ratio = clampRatio(ratio);
        first.setParent(this);
        second.setParent(this);
    }

    /**
     * 仅纵向（上下）有效。当第 1 面板展开（较大）时，其主轴长度不得小于 {@code expandMinPx}；
     * 拖到更小时，第 1 面板窄成 {@code collapsedPx}，其余空间让第 2。
     */
    public DraggableSplitLayout withFirstPaneCollapse(ToIntFunction<GuiContext> collapsedPx, ToIntFunction<GuiContext> expandMinPx) {
        this.collapsedFirstPx = collapsedPx;
        this.expandMinFirstPx = expandMinPx;
        return this;
    }

    public DraggableSplitLayout withRatioLimits(double min, double max) {
        // Reversed arguments are swapped, so (0.8, 0.2) gives limits 0.2 to 0.8; the current ratio
        // is then re-clamped into the new range.
        this.minRatio = Mth.clamp(Math.min(min, max), 0.0D, 1.0D);
        this.maxRatio = Mth.clamp(Math.max(min, max), 0.0D, 1.0D);
        this.ratio = clampRatio(this.ratio);
        return this;
    }

    public double ratio() {
        return ratio;
    }

    public void setRatio(double next) {
        double clamped = clampRatio(next);
        // Changes under 1e-4 are ignored, so pointer jitter during a drag does not force a
        // relayout.
        if (Math.abs(clamped - ratio) < 1.0E-4D) {
            return;
        }
        ratio = clamped;
        markLayoutDirty();
    }

    private double clampRatio(double value) {
        return Mth.clamp(value, minRatio, maxRatio);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(first, second);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int gap = separatorThickness(ctx);
        // The reported width is always the full offered width, at least 1.
        int safeW = Math.max(1, maxWidth);
        if (horizontal) {
            int usable = Math.max(1, safeW - gap);
            int firstW = resolveMainExtent(ctx, usable);
            int secondW = Math.max(1, usable - firstW);
            Size a = first.measure(ctx, lc, firstW, maxHeight);
            Size b = second.measure(ctx, lc, secondW, maxHeight);
            int measuredH = Math.max(a.height(), b.height());
            // With bounded height the split takes all of it; otherwise it reports the taller
            // child.
            int safeH = ConstraintsResolver.isBounded(maxHeight) ? maxHeight : measuredH;
            return Size.of(safeW, Math.max(1, safeH));
        }
        // With unbounded height no split can be computed, so both children are measured with -1 as
        // their height limit and the result is their summed heights plus the gap.
        int usable = ConstraintsResolver.isBounded(maxHeight) ? Math.max(1, maxHeight - gap) : (int) (Integer.MAX_VALUE * 0.25D);
        int firstH = ConstraintsResolver.isBounded(maxHeight) ? resolveMainExtent(ctx, usable) : -1;
        int secondH = ConstraintsResolver.isBounded(maxHeight) ? Math.max(1, usable - Math.max(1, firstH)) : -1;
        Size a = first.measure(ctx, lc, maxWidth, firstH);
        Size b = second.measure(ctx, lc, maxWidth, secondH);
        int measuredH = a.height() + gap + b.height();
        int safeH = ConstraintsResolver.isBounded(maxHeight) ? maxHeight : measuredH;
        return Size.of(safeW, Math.max(1, safeH));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // Children and separator are placed inside the content area left by the constraints, while
        // applyLayout records the full available bounds as this component's own.
        Bounds inner = ConstraintsResolver.contentBounds(available, constraints());
        int gap = separatorThickness(ctx);
        if (horizontal) {
            int usable = Math.max(1, inner.width() - gap);
            int w1 = resolveMainExtent(ctx, usable);
            int w2 = Math.max(1, usable - w1);
            first.layout(ctx, new Bounds(inner.x(), inner.y(), w1, inner.height()));
            separatorBounds = new Bounds(inner.x() + w1, inner.y(), gap, inner.height());
            second.layout(ctx, new Bounds(inner.x() + w1 + gap, inner.y(), w2, inner.height()));
        } else {
            int usable = Math.max(1, inner.height() - gap);
            int h1 = resolveMainExtent(ctx, usable);
            int h2 = Math.max(1, usable - h1);
            first.layout(ctx, new Bounds(inner.x(), inner.y(), inner.width(), h1));
            separatorBounds = new Bounds(inner.x(), inner.y() + h1, inner.width(), gap);
            second.layout(ctx, new Bounds(inner.x(), inner.y() + h1 + gap, inner.width(), h2));
        }
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds s = separatorBounds;
        if (s.isEmpty()) {
            return;
        }
        // Drawn in the accent colour while dragging or hovered, otherwise in the strong border
        // colour.
        boolean hover = dragging || s.contains(ctx.mouseX(), ctx.mouseY());
        int fill = hover ? ctx.theme().accent() : ctx.theme().borderStrong();
        if (horizontal) {
            // The visible bar is one third of the strip thickness, centred, for example thickness
            // 9 gives a 3 px bar offset 3 px, and it is inset 2 px at each end.
            int lineW = Math.max(1, s.width() / 3);
            int x = s.x() + (s.width() - lineW) / 2;
            RoundRects.fill(graphics, x, s.y() + 2, lineW, Math.max(1, s.height() - 4), 1, fill);
        } else {
            int lineH = Math.max(1, s.height() / 3);
            int y = s.y() + (s.height() - lineH) / 2;
            RoundRects.fill(graphics, s.x() + 4, y, Math.max(1, s.width() - 8), lineH, 1, fill);
        }
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        if (!isVisible() || bounds().isEmpty() || !bounds().contains(mouseX, mouseY)) {
            return false;
        }
        // The separator is checked before any child, and its hit carries priority 5000; otherwise
        // the children are tested.
        if (!separatorBounds.isEmpty() && separatorBounds.contains(mouseX, mouseY)) {
            out.add(new HitTarget(this, 5000));
            return true;
        }
        return super.hitTest(ctx, mouseX, mouseY, out);
    }

    @Override
    protected boolean isInteractive() {
        return true;
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (button != 0 || separatorBounds.isEmpty() || !separatorBounds.contains((int) mouseX, (int) mouseY)) {
            return false;
        }
        dragging = true;
        // The press itself already moves the split to the pointer.
        updateRatioFromPointer(ctx, mouseX, mouseY);
        return true;
    }

    @Override
    public boolean onMouseDragged(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (!dragging || button != 0) {
            return false;
        }
        updateRatioFromPointer(ctx, mouseX, mouseY);
        return true;
    }

    @Override
    public boolean onMouseReleased(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (!dragging || button != 0) {
            return false;
        }
        dragging = false;
        // The callback fires once on release, not on every drag step.
        if (onRatioChanged != null) {
            onRatioChanged.accept(ratio);
        }
        return true;
    }

    private int resolveMainExtent(GuiContext ctx, int usable) {
        // An exact half uses integer division, so usable 301 gives 150 instead of Math.round's
        // 151.
        int desired = Math.abs(ratio - 0.5D) < 5.0E-4D ? usable / 2 : (int) Math.round(usable * ratio);
        desired = Mth.clamp(desired, 0, Math.max(0, usable - 1));
        // Collapse example: expandMin 120, collapsed 24, usable 400 and ratio 0.2 give desired 80,
        // below 120, so 24 is returned without the ratio limits below.
        if (!horizontal && collapsedFirstPx != null && expandMinFirstPx != null) {
            int expandMin = Math.max(1, expandMinFirstPx.applyAsInt(ctx));
            int collapsed = Mth.clamp(collapsedFirstPx.applyAsInt(ctx), 1, Math.max(1, usable - 1));
            if (desired < expandMin) {
                return collapsed;
            }
        }
        // Example with limits 0 and 0.85 and usable 400: minPx 1, maxPx 340, so desired 380
        // becomes 340; the usable - 1 cap leaves the second pane at least 1 px.
        int minPx = Math.max(1, (int) Math.round(usable * minRatio));
        int maxPx = Math.max(minPx, (int) Math.round(usable * maxRatio));
        return Mth.clamp(Math.max(1, desired), minPx, Math.min(maxPx, Math.max(1, usable - 1)));
    }

    private void updateRatioFromPointer(GuiContext ctx, double mouseX, double mouseY) {
        // Uses the bounds from the last layout, so the pointer maps onto the split as currently
        // drawn.
        Bounds inner = ConstraintsResolver.contentBounds(bounds(), constraints());
        int gap = separatorThickness(ctx);
        if (horizontal) {
            int usable = Math.max(1, inner.width() - gap);
            // The pointer offset divided by the usable width, for example 150 px into a usable 300
            // gives 0.5, which setRatio then clamps.
            setRatio((mouseX - inner.x()) / usable);
        } else {
            int usable = Math.max(1, inner.height() - gap);
            // In vertical mode the pointer offset is taken as the desired first-pane height in
            // pixels.
            int desired = (int) Math.round(mouseY - inner.y());
            if (collapsedFirstPx != null && expandMinFirstPx != null) {
                int expandMin = Math.max(1, expandMinFirstPx.applyAsInt(ctx));
                int collapsed = Mth.clamp(collapsedFirstPx.applyAsInt(ctx), 1, Math.max(1, usable - 1));
                if (desired < expandMin) {
                    // Stores the collapsed height as a ratio so resolveMainExtent derives about
                    // the same small height on the next layout.
                    setRatio((double) collapsed / usable);
                    return;
                }
            }
            setRatio((double) desired / usable);
        }
    }

    private static int separatorThickness(GuiContext ctx) {
        // The separator is ctx.spacing(8) thick but never thinner than 6 px.
        return Math.max(6, ctx.spacing(8));
    }
}
