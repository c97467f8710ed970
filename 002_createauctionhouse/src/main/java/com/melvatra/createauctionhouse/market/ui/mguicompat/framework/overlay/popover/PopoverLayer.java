/*
 * Covers the whole viewport and hosts one popover body. During layout, it measures the body,
 * resolves the popover rectangle against the anchor with PopoverAnchorLayout, and lays the body
 * out inside that rectangle. Rendering clips to that rectangle and paints an opaque backdrop under
 * the body. Hit tests and clicks are handled only inside it. PopoverManager creates one layer per
 * open popover and can swap its body in place.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPhase;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Overlay root for a single popover.
 */
public final class PopoverLayer extends GuiComponent {

    private final PopoverSpec spec;
    private GuiComponent body;
    /**
     * Empty until the first layout; renderChildren draws nothing while it is empty.
     */
    private Bounds popoverBounds = Bounds.EMPTY;

    public PopoverLayer(PopoverSpec spec, GuiComponent body) {
        super("popover_" + spec.ownerId());
        this.spec = spec;
        this.body = body;
        body.setParent(this);
        overlayPortal(true);
        // This z index is the value reported with the layer's hit targets.
        zIndex(50_000);
    }

    public PopoverSpec spec() {
        return spec;
    }

    public GuiComponent body() {
        return body;
    }

    /** Swaps popover content without discarding layer bounds. */
    public void replaceBody(GuiComponent newBody) {
        // Returning early for the same instance keeps it from being detached from its parent and
        // then attached again.
        if (newBody == body) {
            return;
        }
        body.setParent(null);
        this.body = newBody;
        body.setParent(this);
        markLayoutDirty();
    }

    /** Re-layout against the current layer bounds, if any. */
    public void relayoutBody(GuiContext ctx) {
        // Before the first layout the layer bounds are empty, so there is nothing to lay out
        // against.
        if (bounds().isEmpty()) {
            return;
        }
        // Runs the full layout again, so the popover rectangle is also resolved again, for example
        // after a body swap.
        layout(ctx, bounds());
    }

    public Bounds popoverBounds() {
        return popoverBounds;
    }

    public boolean containsPoint(int x, int y) {
        return popoverBounds.contains(x, y);
    }

    public boolean containsOwnerPoint(int x, int y) {
        // Tests the anchor rectangle, not the popover. PopoverManager uses this to let clicks on
        // the anchor through.
        return spec.anchorBounds().contains(x, y);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(body);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Layer fills viewport; actual popover size comes from anchor resolution.
        return Size.of(ctx.viewportWidth(), ctx.viewportHeight());
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // The layer itself takes the entire area it is given, and PopoverManager passes the whole
        // viewport.
        applyLayout(available);
        int margin = ctx.spacing(8);
        // An option list supplies its own capped height. Any other body is measured at the spec's
        // content width and maximum height.
        int contentH = body instanceof OptionListPopover list
                ? list.contentHeight(ctx, spec.maxHeight())
                : body.measure(ctx, LayoutConstraints.DEFAULT, spec.contentWidth(), spec.maxHeight()).height();
        int contentW = body instanceof OptionListPopover list
                ? list.preferredWidth(ctx)
                : spec.contentWidth();
        // Auto width tracks contentWidth (min width to fit labels).
        PopoverSpec layoutSpec = spec.widthPolicy() == PopoverWidthPolicy.CONTENT
                ? PopoverSpec.builder(spec.ownerId(), spec.anchorBounds())
                .widthPolicy(PopoverWidthPolicy.CONTENT)
                .contentWidth(contentW)
                .maxHeight(spec.maxHeight())
                .preferred(spec.preferredPlacement())
                .fallbacks(spec.fallbackPlacements())
                .build()
                : spec;
        popoverBounds = PopoverAnchorLayout.resolve(layoutSpec, contentH, ctx.viewportWidth(), ctx.viewportHeight(), margin);
        // The body's bounds are the resolved popover rectangle, not the full layer.
        body.layout(ctx, popoverBounds);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        // Backdrop is painted in renderChildren, inside the popover clip.
    }

    /** Forces full alpha on the given color. */
    private static int opaqueArgb(int argb) {
        // Keeps the RGB bits and sets alpha to 0xFF; for example, 0x80202020 becomes 0xFF202020.
        return (argb & 0x00FFFFFF) | 0xFF000000;
    }

    /** Opaque fill plus rounded border around the popover bounds. */
    private void paintOpaqueBackdrop(GuiGraphics graphics, GuiContext ctx) {
        // An opaque fill keeps the content underneath from showing through a translucent theme
        // color.
        int fill = opaqueArgb(ctx.theme().surfaceElevated());
        graphics.fill(popoverBounds.x(), popoverBounds.y(),
                popoverBounds.right(), popoverBounds.bottom(), fill);
        RoundRects.plate(graphics,
                popoverBounds.x(), popoverBounds.y(),
                popoverBounds.width(), popoverBounds.height(),
                ctx.theme().radiusSmall(), 0, ctx.theme().borderStrong());
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        // Nothing is drawn until layout has run and a rectangle has been resolved.
        if (layoutPhase() != LayoutPhase.LAID_OUT || popoverBounds.isEmpty()) {
            return;
        }
        ctx.pushClip(graphics, popoverBounds);
        try {
            paintOpaqueBackdrop(graphics, ctx);
            body.render(graphics, ctx);
        } finally {
            // The clip is popped in finally so the clip stack stays balanced even if painting
            // throws.
            ctx.popClip(graphics);
        }
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        if (popoverBounds.contains(mouseX, mouseY)) {
            // The body's targets are added before the layer's own, and the layer reports a hit for
            // any point inside the popover.
            body.hitTest(ctx, mouseX, mouseY, out);
            out.add(new HitTarget(this, zIndex()));
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Clicks outside the popover are not forwarded to the body; PopoverManager handles outside
        // clicks.
        if (popoverBounds.contains((int) mouseX, (int) mouseY)) {
            return body.onMouseClicked(ctx, mouseX, mouseY, button);
        }
        return false;
    }
}
