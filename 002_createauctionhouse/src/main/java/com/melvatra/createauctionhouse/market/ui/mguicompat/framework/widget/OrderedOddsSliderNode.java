/*
 * A horizontal slider that splits the range 0 to 1 into ordered colored segments whose shares sum
 * to one, with a knob at each segment's right end and a percentage label above each segment. The
 * constructor copies and normalizes the inputs. A left press picks the nearest interior boundary,
 * and each drag step moves it, trading share only between the two segments beside it; release ends
 * the drag. onChanged receives a copy of the shares on every drag step and onCommit receives one
 * on release; dragIndex is -1 whenever no drag is active.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class OrderedOddsSliderNode extends GuiComponent implements Focusable {
    /**
     * Smallest share a segment is meant to keep: normalization raises each input to at least this
     * before dividing, and a drag keeps each moved boundary this far from its neighbours.
     */
    private static final float MIN_SHARE = 0.01f;

    private final float[] shares;
    private final int[] colors;
    /**
     * Index i of the boundary being dragged, which is the right end of segment i.
     */
    private int dragIndex = -1;
    private Consumer<float[]> onChanged;
    private Consumer<float[]> onCommit;

    public OrderedOddsSliderNode(final String id, final float[] shares, final int[] colors) {
        super(id);
        if (shares == null || shares.length == 0) {
            throw new IllegalArgumentException("shares required");
        }
        if (colors == null || colors.length != shares.length) {
            throw new IllegalArgumentException("colors length must match shares");
        }
        // The caller's arrays are copied, so later edits to them do not reach the slider.
        this.shares = Arrays.copyOf(shares, shares.length);
        this.colors = Arrays.copyOf(colors, colors.length);
        normalizeInPlace();
    }

    public OrderedOddsSliderNode withOnChanged(final Consumer<float[]> onChanged) {
        this.onChanged = onChanged;
        return this;
    }

    public OrderedOddsSliderNode withOnCommit(final Consumer<float[]> onCommit) {
        this.onCommit = onCommit;
        return this;
    }

    public float[] shares() {
        // Returns a copy so callers cannot change the internal shares; both listeners receive such
        // copies too.
        return Arrays.copyOf(shares, shares.length);
    }

    /** Update displayed colors; ignored unless the length matches the current segment count. */
    public void setColors(final int[] next) {
        if (next == null || next.length != colors.length) {
            return;
        }
        System.arraycopy(next, 0, colors, 0, colors.length);
    }

    @Override
    public boolean isFocusable() {
        return isEnabled();
    }

    @Override
    protected boolean isInteractive() {
        return isEnabled();
    }

    @Override
    protected Size measureSelf(final GuiContext ctx, final LayoutConstraints lc, final int maxWidth, final int maxHeight) {
        // Text scale never drops below 1, so labels are at least font size.
        final float ts = Math.max(1f, ctx.scale().effectiveScale());
        final int labelH = Math.max(1, Math.round(ctx.font().lineHeight * ts));
        final int trackBand = ctx.spacing(20);
        final int h = labelH + ctx.spacing(4) + trackBand;
        // Takes all offered width, or 220 spacing units when maxWidth is not positive.
        return Size.of(maxWidth > 0 ? maxWidth : ctx.spacing(220), h);
    }

    @Override
    protected void renderSelf(final GuiGraphics graphics, final GuiContext ctx) {
        final Bounds b = bounds();
        final float ts = Math.max(1f, ctx.scale().effectiveScale());
        final int labelH = Math.max(1, Math.round(ctx.font().lineHeight * ts));
        final int labelGap = ctx.spacing(4);
        final int trackH = ctx.spacing(8);
        final int knob = ctx.spacing(12);
        final int trackTop = b.y() + labelH + labelGap;
        // Centers the track in the space below the labels; max(0) stops it rising above trackTop
        // when the bounds are short.
        final int ty = trackTop + Math.max(0, (b.bottom() - trackTop - trackH) / 2);
        final float[] ends = cumulativeEnds();

        int x0 = b.x();
        for (int i = 0; i < shares.length; i++) {
            // Segment i runs from the previous end to ends[i]. With width 200 and shares [0.25,
            // 0.75], ends are [0.25, 1], so the segments span 0–50 and 50–200 from b.x(); a width
            // of at least 1 keeps a tiny segment visible.
            final int x1 = b.x() + Math.round(ends[i] * b.width());
            final int w = Math.max(1, x1 - x0);
            RoundRects.fill(graphics, x0, ty, w, trackH, trackH / 2, colors[i]);
            x0 = x1;
        }

        for (int i = 0; i < shares.length; i++) {
            int kx = b.x() + Math.round(ends[i] * b.width()) - knob / 2;
            // Clamping keeps the knob inside the bounds, so the last knob at end 1 is shifted left
            // to sit flush with the right edge.
            kx = Mth.clamp(kx, b.x(), b.right() - knob);
            RoundRects.fill(graphics, kx, ty + trackH / 2 - knob / 2, knob, knob, knob / 2, 0xFFFFFFFF);
            RoundRects.fill(graphics, kx + 2, ty + trackH / 2 - knob / 2 + 2, knob - 4, knob - 4, (knob - 4) / 2, colors[i]);

            // Each percentage is rounded on its own, so the labels need not add up to exactly 100.
            final String pct = Math.round(shares[i] * 100f) + "%";
            final int tw = Math.max(1, Math.round(ctx.font().width(pct) * ts));
            final int segLeft = i == 0 ? b.x() : b.x() + Math.round((i == 0 ? 0f : ends[i - 1]) * b.width());
            final int segRight = b.x() + Math.round(ends[i] * b.width());
            final int mid = (segLeft + segRight) / 2;
            // The label is centered over its segment but clamped so it never overflows the widget.
            final int tx = Mth.clamp(mid - tw / 2, b.x(), b.right() - tw);
            final PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(tx, b.y(), 0.0D);
            pose.scale(ts, ts, 1f);
            graphics.drawString(ctx.font(), pct, 0, 0, ctx.theme().textPrimary(), false);
            pose.popPose();
        }
    }

    @Override
    public boolean onMouseClicked(final GuiContext ctx, final double mouseX, final double mouseY, final int button) {
        // Only a left click inside the bounds of an enabled slider starts a drag.
        if (!isEnabled() || !bounds().contains((int) mouseX, (int) mouseY) || button != 0) {
            return false;
        }
        dragIndex = nearestMovableMark(mouseX);
        if (dragIndex < 0) {
            return false;
        }
        // The picked boundary jumps to the click position at once, before any drag.
        updateDrag(mouseX);
        return true;
    }

    @Override
    public boolean onMouseDragged(final GuiContext ctx, final double mouseX, final double mouseY, final int button) {
        if (dragIndex < 0 || button != 0) {
            return false;
        }
        updateDrag(mouseX);
        return true;
    }

    @Override
    public boolean onMouseReleased(final GuiContext ctx, final double mouseX, final double mouseY, final int button) {
        if (dragIndex < 0 || button != 0) {
            return false;
        }
        // The drag state is cleared before onCommit runs.
        dragIndex = -1;
        fireCommit();
        return true;
    }

    private void updateDrag(final double mouseX) {
        final int i = dragIndex;
        // The last end is fixed at 1, so only boundaries 0 to n-2 can move.
        if (i < 0 || i >= shares.length - 1) {
            return;
        }
        final Bounds b = bounds();
        final float[] ends = cumulativeEnds();
        final float left = i == 0 ? 0f : ends[i - 1];
        final float right = ends[i + 1];
        // Converts mouseX to a fraction of the width (max(1) avoids division by zero) and clamps
        // it between the neighbouring ends. Example: shares [0.2, 0.3, 0.5] with i=1 give left 0.2
        // and right 1.0; a mouse at 0.6 sets shares[1]=0.4 and shares[2]=0.4, so the total stays
        // the same.
        float nextEnd = Mth.clamp((float) ((mouseX - b.x()) / Math.max(1, b.width())), left + MIN_SHARE, right - MIN_SHARE);
        final float pair = right - left;
        shares[i] = nextEnd - left;
        shares[i + 1] = pair - shares[i];
        fireChanged();
    }

    private int nearestMovableMark(final double mouseX) {
        final Bounds b = bounds();
        final float[] ends = cumulativeEnds();
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        // Only interior boundaries are candidates; with a single segment the loop never runs and
        // -1 is returned, so the click is not consumed.
        for (int i = 0; i < shares.length - 1; i++) {
            final float mx = b.x() + ends[i] * b.width();
            final float d = Math.abs((float) mouseX - mx);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return bestDist <= bounds().height() ? best : best;
    }

    private float[] cumulativeEnds() {
        final float[] ends = new float[shares.length];
        float sum = 0f;
        for (int i = 0; i < shares.length; i++) {
            sum += shares[i];
            ends[i] = sum;
        }
        // Forcing the last end to exactly 1 keeps float rounding from leaving a gap at the right
        // edge.
        ends[shares.length - 1] = 1f;
        return ends;
    }

    private void normalizeInPlace() {
        float sum = 0f;
        for (int i = 0; i < shares.length; i++) {
            // Zero or negative inputs are raised to a sliver so every segment stays visible and
            // grabbable.
            shares[i] = Math.max(MIN_SHARE, shares[i]);
            sum += shares[i];
        }
        if (sum <= 0f) {
            final float even = 1f / shares.length;
            Arrays.fill(shares, even);
            return;
        }
        for (int i = 0; i < shares.length; i++) {
            // Scales the shares to sum to one; for example [1, 3] becomes [0.25, 0.75].
            shares[i] /= sum;
        }
    }

    private void fireChanged() {
        if (onChanged != null) {
            onChanged.accept(shares());
        }
    }

    private void fireCommit() {
        if (onCommit != null) {
            onCommit.accept(shares());
        }
    }
}
