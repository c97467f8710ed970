/*
 * Draws one outline icon centred in a fixed square box with no background. The icon can use
 * regular or bold weight, and plain, muted or accent colouring. The public constructors and the
 * bold and accent factories all feed one private constructor, which sets the square constraint.
 * renderSelf picks the LineIconRenderer call from the two flags.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.icon.LineIconRenderer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.icon.UiIcon;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.icon.UiIconWeight;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

import net.minecraft.client.gui.GuiGraphics;

/** {@link UiIcon} の線アイコンを正方形ボックス内で描画する（背景・パネルなし）。 */
public final class LineIconNode extends GuiComponent {

    private final UiIcon icon;
    private final UiIconWeight weight;
    private final boolean muted;
    private final boolean accent;

    public LineIconNode(String id, UiIcon icon, int sidePx) {
        // Defaults to regular weight, neither muted nor accent.
        this(id, icon, UiIconWeight.REGULAR, sidePx, false, false);
    }

    public LineIconNode(String id, UiIcon icon, int sidePx, boolean muted) {
        this(id, icon, UiIconWeight.REGULAR, sidePx, muted, false);
    }

    public LineIconNode(String id, UiIcon icon, UiIconWeight weight, int sidePx) {
        this(id, icon, weight, sidePx, false, false);
    }

    public static LineIconNode bold(String id, UiIcon icon, int sidePx) {
        return new LineIconNode(id, icon, UiIconWeight.BOLD, sidePx, false, false);
    }

    public static LineIconNode accent(String id, UiIcon icon, int sidePx) {
        return new LineIconNode(id, icon, UiIconWeight.REGULAR, sidePx, false, true);
    }

    /**
     * Each caller shown sets at most one of muted and accent.
     */
    private LineIconNode(
            String id,
            UiIcon icon,
            UiIconWeight weight,
            int sidePx,
            boolean muted,
            boolean accent) {
        super(id);
        // A null icon falls back to UiIcon.INFO and a null weight to REGULAR, so rendering never
        // sees null.
        this.icon = icon == null ? UiIcon.INFO : icon;
        this.weight = weight == null ? UiIconWeight.REGULAR : weight;
        this.muted = muted;
        this.accent = accent;
        // Sides below 8 are raised to 8, and the box does not shrink.
        int side = Math.max(8, sidePx);
        withConstraints(LayoutConstraints.builder()
            .prefSize(side, side)
            .minSize(side, side)
            .shrinkAllowed(false)
            .build());
    }

    public UiIcon icon() {
        return icon;
    }

    public UiIconWeight weight() {
        return weight;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // The side is the minimum width when it is non-negative, otherwise the spaced 16; the
        // result is always square.
        int side = lc.minWidth() >= 0 ? lc.minWidth() : ctx.spacing(16);
        return Size.of(side, side);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        // The icon fills the smaller bounds side and is centred on the other, so 20 by 14 bounds
        // give size 14 at x + 3, y + 0.
        int size = Math.min(b.width(), b.height());
        int ix = b.x() + (b.width() - size) / 2;
        int iy = b.y() + (b.height() - size) / 2;
        // Accent is checked before muted, so accent wins if both were set.
        if (accent) {
            LineIconRenderer.renderAccent(graphics, ctx, ix, iy, size, icon, weight);
        } else if (muted) {
            LineIconRenderer.renderMuted(graphics, ctx, ix, iy, size, icon, weight);
        } else {
            LineIconRenderer.render(graphics, ctx, ix, iy, size, icon, weight);
        }
    }
}
