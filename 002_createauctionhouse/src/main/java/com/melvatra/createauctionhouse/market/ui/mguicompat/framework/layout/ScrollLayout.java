/*
 * Wraps one content component in a clipped viewport that scrolls vertically, and also horizontally
 * when withHorizontalOverflow enables it. layout records this component's bounds, then measures
 * the content with unbounded height at the viewport width, minus a scrollbar gutter when the
 * content is taller. The results are stored in contentHeight and contentWidth, and the scroll
 * limits, gutter and thumb geometry are all derived from those stored sizes and the current
 * bounds. Wheel scrolling and scrollbar dragging change scrollY or scrollX and reposition the
 * content by the new offset without remeasuring it. Rendering clips the content and then draws the
 * scrollbar over it, and hit testing checks the scrollbar track before the content.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Scrollable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class ScrollLayout extends GuiComponent implements Scrollable {
    private final GuiComponent content;
    /**
     * Scroll offsets in pixels, clamped to the range from 0 up to the current maximum whenever
     * they change or the content is remeasured.
     */
    private int scrollY;
    private int scrollX;
    /**
     * Content size from the most recent measurement; scrolling reads these values and does not
     * refresh them.
     */
    private int contentHeight;
    private int contentWidth;
    private boolean horizontalOverflow;
    /**
     * Set while the left button holds the thumb; thumbDragOffset is the distance from the thumb's
     * top to the press point, so the thumb does not jump under the cursor.
     */
    private boolean scrollbarDrag;
    private int thumbDragOffset;

    public ScrollLayout(String id, GuiComponent content) {
        super(id);
        this.content = content;
        content.setParent(this);
        // Scroll overflow is the default so the content may extend past the viewport.
        withConstraints(LayoutConstraints.builder().overflow(OverflowMode.SCROLL).build());
    }

    public GuiComponent content() {
        return content;
    }

    public ScrollLayout withHorizontalOverflow(boolean enabled) {
        this.horizontalOverflow = enabled;
        return this;
    }

    @Override
    public GuiComponent withConstraints(LayoutConstraints c) {
        // Any constraints whose overflow mode would not let the child extend past the viewport are
        // switched to SCROLL, so callers cannot turn that behaviour off by replacing constraints.
        LayoutConstraints merged = c.overflow().allowsChildOverflow() ? c : c.withOverflow(OverflowMode.SCROLL);
        return super.withConstraints(merged);
    }

    @Override public int scrollY() { return scrollY; }
    @Override public int scrollX() { return scrollX; }
    /**
     * Horizontal scrolling is reported only when it is enabled and the content is actually wider
     * than the viewport.
     */
    @Override public boolean supportsHorizontalScroll() { return horizontalOverflow && maxScrollX() > 0; }
    @Override public int maxScrollX() { return maxScrollHorizontal(); }
    @Override public int maxScrollY() { return maxScroll(); }
    /**
     * Only the offsets are zeroed; the content is not repositioned until the next layout or
     * scroll.
     */
    public void resetScroll() {
        scrollY = 0;
        scrollX = 0;
    }

    public int maxScroll() {
        Bounds inner = viewportBounds();
        // Content 500 tall in a 200-tall viewport gives a maximum of 300; content that fits gives
        // 0.
        return Math.max(0, contentHeight - inner.height());
    }

    private int maxScrollHorizontal() {
        Bounds inner = viewportBounds();
        int viewportW = inner.width();
        // When horizontal overflow is disabled or the viewport has no width, there is nothing to
        // scroll horizontally.
        if (!horizontalOverflow || viewportW <= 0) return 0;
        return Math.max(0, contentWidth - viewportW);
    }

    private boolean showsScrollbar() {
        return maxScroll() > 0;
    }

    private int scrollbarWidth(GuiContext ctx) {
        return ctx.spacing(10);
    }

    @Override
    public Bounds viewportBounds() {
        // Before the first layout the bounds are empty, so every value derived from the viewport
        // collapses to zero.
        if (bounds().isEmpty()) {
            return Bounds.EMPTY;
        }
        return ConstraintsResolver.contentBounds(bounds(), constraints());
    }

    private Bounds contentViewport(GuiContext ctx) {
        Bounds inner = viewportBounds();
        int gutter = scrollbarGutter(ctx);
        if (gutter <= 0) {
            return inner;
        }
        // The content area loses the gutter width on the right but keeps at least 1 pixel.
        return new Bounds(inner.x(), inner.y(), Math.max(1, inner.width() - gutter), inner.height());
    }

    private int scrollbarGutter(GuiContext ctx) {
        if (bounds().isEmpty()) {
            return 0;
        }
        Bounds inner = viewportBounds();
        if (inner.isEmpty()) {
            return 0;
        }
        // The gutter is reserved under the same condition that shows the scrollbar: content taller
        // than the viewport.
        if (contentHeight > inner.height()) {
            return scrollbarWidth(ctx);
        }
        return 0;
    }

    private Bounds scrollbarTrack(GuiContext ctx) {
        Bounds inner = viewportBounds();
        if (!showsScrollbar()) return Bounds.EMPTY;
        int bar = scrollbarWidth(ctx);
        // The track runs the full viewport height along its right edge, over the space the gutter
        // keeps free of content.
        return new Bounds(inner.right() - bar, inner.y(), bar, inner.height());
    }

    private Bounds scrollbarThumb(GuiContext ctx) {
        Bounds track = scrollbarTrack(ctx);
        if (track.isEmpty()) return Bounds.EMPTY;
        int viewportH = track.height();
        int total = Math.max(viewportH, contentHeight);
        // The thumb height is proportional to the visible fraction, with a floor. For a 200-tall
        // track and content 500 tall, the thumb is 200*0.4 = 80, leaving 120 of travel.
        int thumbH = Math.max(ctx.spacing(20), (int) (viewportH * ((float) viewportH / total)));
        int maxTravel = Math.max(1, viewportH - thumbH);
        int max = maxScroll();
        // Scroll position maps linearly onto travel: scrollY 150 of a maximum of 300 puts the
        // thumb 60 below the track top.
        int thumbY = track.y() + (max <= 0 ? 0 : (int) ((float) scrollY / max * maxTravel));
        int inset = ctx.spacing(1);
        return new Bounds(track.x() + inset, thumbY, track.width() - inset * 2, thumbH);
    }

    @Override
    public Bounds contentBounds() {
        Bounds inner = viewportBounds();
        if (inner.isEmpty()) {
            return Bounds.EMPTY;
        }
        // The content rectangle is shifted up and left by the scroll offsets, and is at least as
        // wide as the viewport.
        int w = Math.max(inner.width(), contentWidth);
        return new Bounds(inner.x() - scrollX, inner.y() - scrollY, w, contentHeight);
    }

    @Override
    public boolean canScroll(double delta) {
        int max = maxScroll();
        if (max <= 0 || Math.abs(delta) < 0.001) return false;
        // A positive delta scrolls toward the top, so it is possible only when not already at 0; a
        // negative delta needs room below. Deltas under 0.001 count as no scroll.
        if (delta > 0) return scrollY > 0;
        if (delta < 0) return scrollY < max;
        return false;
    }

    @Override
    public boolean canScrollHorizontal(double delta) {
        int max = maxScrollHorizontal();
        if (max <= 0 || Math.abs(delta) < 0.001) return false;
        if (delta > 0) return scrollX > 0;
        if (delta < 0) return scrollX < max;
        return false;
    }

    @Override
    public boolean scrollByHorizontal(double delta, GuiContext ctx) {
        int max = maxScrollHorizontal();
        if (max <= 0 || Math.abs(delta) < 0.001) return false;
        int prev = scrollX;
        scrollX = Mth.clamp(scrollX + scrollAmount(delta, ctx), 0, max);
        // Content is repositioned only when the clamped offset actually changed, and the return
        // value reports whether it moved.
        if (scrollX != prev) {
            relayoutContent(ctx);
            return true;
        }
        return false;
    }

    @Override
    public boolean scrollBy(double delta, GuiContext ctx) {
        int viewport = Math.max(0, viewportBounds().height());
        // The maximum is recomputed here from the viewport height, the same value maxScroll gives.
        if (viewport <= 0 || contentHeight <= viewport || Math.abs(delta) < 0.001) return false;
        int max = contentHeight - viewport;
        int prev = scrollY;
        scrollY = Mth.clamp(scrollY + scrollAmount(delta, ctx), 0, max);
        if (scrollY != prev) {
            relayoutContent(ctx);
            return true;
        }
        return false;
    }

    private static int scrollAmount(double delta, GuiContext ctx) {
        // The step grows with the delta but never drops below spacing(4). If spacing returned its
        // argument unchanged, delta 1 would move 12 up and delta -0.1 would move 4 down.
        int step = Math.max(ctx.spacing(4), (int) Math.abs(delta * ctx.spacing(12)));
        return delta > 0 ? -step : step;
    }

    @Override protected List<GuiComponent> children() { return List.of(content); }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // A declared prefHeight wins, with the width taken from maxWidth when it is positive and
        // from prefWidth otherwise.
        if (lc.prefHeight() >= 0) {
            return Size.of(maxWidth > 0 ? maxWidth : lc.prefWidth(), lc.prefHeight());
        }
        if (lc.grow() > 0.0f && maxHeight > 0) {
            return Size.of(maxWidth, maxHeight);
        }
        // Without a preferred height or growth, the height is the larger of spacing(80) and
        // maxHeight; the content's size is not consulted here.
        return Size.of(maxWidth, Math.max(ctx.spacing(80), maxHeight > 0 ? maxHeight : ctx.spacing(80)));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        Bounds inner = ConstraintsResolver.contentBounds(available, constraints());
        // Bounds must be recorded before remeasuring, because scrollbarGutter and
        // maxScrollHorizontal read bounds() and would otherwise use the previous rectangle.
        applyLayout(available);
        remeasureAndLayoutContent(ctx, inner);
    }

    private void remeasureAndLayoutContent(GuiContext ctx, Bounds inner) {
        // An empty viewport zeroes the content size and skips laying out the content.
        if (inner.isEmpty()) {
            contentHeight = 0;
            contentWidth = 0;
            return;
        }
        int viewportW = inner.width();
        int viewportH = inner.height();
        // In horizontal mode the content is measured against a very large width so that it reports
        // its natural width.
        int measureW = horizontalOverflow ? Integer.MAX_VALUE / 4 : viewportW;
        Size natural = content.measure(ctx, constraints(), measureW, -1);
        contentHeight = natural.height();
        contentWidth = horizontalOverflow ? Math.max(viewportW, natural.width()) : viewportW;
        // The gutter depends on the contentHeight just measured, so it can only be known after
        // this first pass.
        int gutter = scrollbarGutter(ctx);
        int contentW = Math.max(1, viewportW - gutter);
        // Outside horizontal mode, a gutter means the content must be measured again at the
        // narrower width, because narrower content may wrap taller.
        if (contentW != measureW && measureW != Integer.MAX_VALUE / 4) {
            natural = content.measure(ctx, constraints(), contentW, -1);
            contentHeight = natural.height();
            if (horizontalOverflow) {
                contentWidth = Math.max(contentW, natural.width());
            }
        } else if (gutter > 0 || contentHeight > viewportH) {
            natural = content.measure(ctx, constraints(), horizontalOverflow ? measureW : contentW, -1);
            contentHeight = natural.height();
            if (horizontalOverflow) {
                contentWidth = Math.max(contentW, natural.width());
            }
            gutter = scrollbarGutter(ctx);
            // If the remeasure shows a scrollbar is now needed and no gutter had been subtracted
            // yet, the width is narrowed and the content is measured once more.
            if (gutter > 0 && contentW == viewportW) {
                contentW = Math.max(1, viewportW - gutter);
                natural = content.measure(ctx, constraints(), horizontalOverflow ? measureW : contentW, -1);
                contentHeight = natural.height();
                if (horizontalOverflow) {
                    contentWidth = Math.max(contentW, natural.width());
                }
            }
        }
        // The offsets are re-clamped because the content may have shrunk; scrollY 300 with a new
        // maximum of 100 becomes 100.
        scrollY = Mth.clamp(scrollY, 0, Math.max(0, contentHeight - viewportH));
        scrollX = Mth.clamp(scrollX, 0, maxScrollHorizontal());
        Bounds contentArea = contentViewport(ctx);
        layoutContent(ctx, contentArea.isEmpty() ? inner : contentArea);
    }

    private void layoutContent(GuiContext ctx, Bounds inner) {
        // The content receives its full height at a negative offset, and the clip in
        // renderChildren hides what lies outside the viewport.
        int layoutW = horizontalOverflow ? Math.max(inner.width(), contentWidth) : inner.width();
        content.layout(ctx, new Bounds(inner.x() - scrollX, inner.y() - scrollY, layoutW, contentHeight));
    }

    /**
     * Repositions the content using the stored sizes, without measuring it again.
     */
    private void relayoutContent(GuiContext ctx) {
        if (bounds().isEmpty()) {
            return;
        }
        Bounds inner = ConstraintsResolver.contentBounds(bounds(), constraints());
        if (inner.isEmpty()) {
            inner = bounds();
        }
        scrollY = Mth.clamp(scrollY, 0, Math.max(0, contentHeight - inner.height()));
        scrollX = Mth.clamp(scrollX, 0, maxScrollHorizontal());
        Bounds contentArea = contentViewport(ctx);
        layoutContent(ctx, contentArea.isEmpty() ? inner : contentArea);
        // This repositioning runs outside a layout pass, so the content is marked laid out again
        // when this component already is.
        if (layoutPhase() == LayoutPhase.LAID_OUT) {
            content.setLayoutPhase(LayoutPhase.LAID_OUT);
        }
    }

    private void scrollToMouseY(GuiContext ctx, int mouseY, boolean centerOnThumb) {
        Bounds track = scrollbarTrack(ctx);
        Bounds thumb = scrollbarThumb(ctx);
        if (track.isEmpty()) return;
        int thumbH = thumb.height();
        int maxTravel = Math.max(1, track.height() - thumbH);
        // Both callers pass true, so the press offset is subtracted and the grabbed point stays
        // under the cursor; the clamp keeps the thumb inside the track.
        int rel = centerOnThumb
                ? Mth.clamp(mouseY - track.y() - thumbDragOffset, 0, maxTravel)
                : Mth.clamp(mouseY - track.y() - thumbH / 2, 0, maxTravel);
        int max = maxScroll();
        // This inverts the thumb mapping: 60 of 120 travel with a maximum of 300 gives scrollY
        // 150.
        scrollY = (int) ((float) rel / maxTravel * max);
        relayoutContent(ctx);
    }

    @Override
    protected boolean shouldClipOnRender() {
        return true;
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        // The clip falls back from the content area to the viewport to the full bounds, whichever
        // is first non-empty.
        Bounds clip = contentViewport(ctx);
        if (clip.isEmpty()) {
            clip = viewportBounds();
        }
        if (clip.isEmpty()) {
            clip = bounds();
        }
        ctx.pushClip(graphics, clip);
        content.render(graphics, ctx);
        ctx.popClip(graphics);
        // The scrollbar is drawn after the clip is popped, so it sits in the gutter outside the
        // content clip.
        renderScrollbar(graphics, ctx);
    }

    private void renderScrollbar(GuiGraphics graphics, GuiContext ctx) {
        if (!showsScrollbar()) return;
        Bounds track = scrollbarTrack(ctx);
        Bounds thumb = scrollbarThumb(ctx);
        int trackColor = ctx.theme().scrollbarTrack();
        RoundRects.fill(graphics, track.x(), track.y(), track.width(), track.height(), ctx.theme().radiusSmall(), trackColor);
        RoundRects.plate(graphics, track.x(), track.y(), track.width(), track.height(), ctx.theme().radiusSmall(), 0, ctx.theme().borderStrong());
        // The thumb is highlighted while dragging or when the cursor is over the thumb or anywhere
        // on the track; dragging takes the active colour first.
        boolean hot = scrollbarDrag || thumb.contains(ctx.mouseX(), ctx.mouseY()) || track.contains(ctx.mouseX(), ctx.mouseY());
        int thumbColor = scrollbarDrag
                ? ctx.theme().scrollbarThumbActive()
                : hot ? ctx.theme().scrollbarThumbHover() : ctx.theme().scrollbarThumb();
        RoundRects.fill(graphics, thumb.x(), thumb.y(), thumb.width(), thumb.height(), ctx.theme().radiusSmall(), thumbColor);
    }

    @Override
    public boolean onMouseScrolled(GuiContext ctx, double mouseX, double mouseY, double delta) {
        // Only wheel events over the viewport scroll it.
        if (!viewportBounds().contains((int) mouseX, (int) mouseY)) return false;
        return scrollBy(delta, ctx);
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Only left clicks inside the bounds that land on a visible track are handled; anything
        // else falls through.
        if (button != 0 || !bounds().contains((int) mouseX, (int) mouseY)) return false;
        Bounds track = scrollbarTrack(ctx);
        if (!showsScrollbar() || !track.contains((int) mouseX, (int) mouseY)) return false;
        Bounds thumb = scrollbarThumb(ctx);
        // Pressing the thumb starts a drag that keeps the grab point under the cursor.
        if (thumb.contains((int) mouseX, (int) mouseY)) {
            scrollbarDrag = true;
            thumbDragOffset = (int) mouseY - thumb.y();
        } else {
            // Click on track: center thumb under cursor
            thumbDragOffset = thumb.height() / 2;
        }
        // The jump happens immediately on press, for both thumb and track clicks.
        scrollToMouseY(ctx, (int) mouseY, true);
        return true;
    }

    @Override
    public boolean onMouseDragged(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Drag events are consumed only while a thumb drag started with the left button is active.
        if (scrollbarDrag && button == 0) {
            scrollToMouseY(ctx, (int) mouseY, true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (scrollbarDrag && button == 0) {
            scrollbarDrag = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        // A visible scrollbar track is reported one z level above this component, so it outranks
        // the content beneath it.
        if (!isVisible() || !bounds().contains(mouseX, mouseY)) return false;
        Bounds track = scrollbarTrack(ctx);
        if (showsScrollbar() && track.contains(mouseX, mouseY)) {
            out.add(new HitTarget(this, zIndex() + 1));
            return true;
        }
        // The content gets the next chance to claim the point; otherwise this component itself is
        // reported, so any point inside its bounds counts as a hit.
        if (content.hitTest(ctx, mouseX, mouseY, out)) return true;
        out.add(new HitTarget(this, zIndex()));
        return true;
    }

    @Override
    protected boolean blocksHitBehind() {
        return true;
    }
}
