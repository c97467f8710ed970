/*
 * Draws one day cell of a reward calendar as a rounded plate. The day number is centred near the
 * top, and near the bottom it shows either a reward caption or, on a clickable current day with no
 * caption, a star hint. The outline colour shows the state: fixed green for claimed days, the
 * primary text colour for today, and the theme's strong border otherwise, with claimed winning
 * over today. A day of zero or below draws nothing. Clicks register only when the cell was built
 * clickable, and a left click inside its bounds runs the supplied callback.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public final class CalendarDayNode extends GuiComponent {
    /**
     * Opaque ARGB green used as the outline of claimed days.
     */
    private static final int CLAIMED_OUTLINE = 0xFF55FF55;

    private final int day;
    private final boolean today;
    private final boolean claimed;
    private final String rewardText;
    private final boolean clickable;
    private final Runnable onClick;

    public CalendarDayNode(String id, int day, boolean today, boolean claimed, String rewardText, boolean clickable, Runnable onClick) {
        super(id);
        this.day = day;
        this.today = today;
        this.claimed = claimed;
        // A null caption becomes empty, so renderSelf can call isBlank without a null check.
        this.rewardText = rewardText == null ? "" : rewardText;
        this.clickable = clickable;
        this.onClick = onClick;
        // Default constraints are no growth and a preferred height of 40, which measureSelf uses
        // while it is non-negative.
        this.withConstraints(LayoutConstraints.builder().grow(0).prefSize(0, 40).build());
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // A negative preferred height falls back to 40 scaled by ctx.px. The width takes all
        // offered space but never less than 36 scaled; a maxWidth of 0 or below yields that
        // minimum.
        int h = lc.prefHeight() >= 0 ? lc.prefHeight() : ctx.px(40);
        return Size.of(Math.max(ctx.px(36), maxWidth > 0 ? maxWidth : ctx.px(36)), h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        // Cells with a day of zero or below are blank padding and draw nothing at all.
        if (day <= 0) {
            return;
        }

        int fill = ctx.theme().surface();
        int border = ctx.theme().borderStrong();
        // Claimed is tested first, so a claimed current day keeps the green outline rather than
        // the today colour.
        if (claimed) {
            border = CLAIMED_OUTLINE;
        } else if (today) {
            border = ctx.theme().textPrimary();
        }
        RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), fill, border);

        String dayText = Integer.toString(day);
        int primary = ctx.theme().textPrimary();
        int tw = ctx.font().width(dayText);
        // Centred horizontally as (cell width minus text width) / 2, one spacing unit below the
        // top edge.
        graphics.drawString(ctx.font(), dayText, b.x() + (b.width() - tw) / 2, b.y() + ctx.spacing(1), primary, false);

        if (!rewardText.isBlank()) {
            int rw = ctx.font().width(rewardText);
            // The caption is centred but never starts closer than one spacing unit to the left
            // edge, so text wider than the cell begins at that inset and runs past the right side.
            int rx = b.x() + Math.max(ctx.spacing(1), (b.width() - rw) / 2);
            // Anchored to the bottom: one line height plus one spacing unit above the bottom edge.
            int ry = b.bottom() - ctx.font().lineHeight - ctx.spacing(1);
            graphics.drawString(ctx.font(), rewardText, rx, ry, primary, false);
        } else if (today && clickable) {
            String hint = "★";
            int hw = ctx.font().width(hint);
            graphics.drawString(ctx.font(), hint, b.x() + (b.width() - hw) / 2, b.bottom() - ctx.font().lineHeight - ctx.spacing(1), primary, false);
        }
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        // Non-clickable cells add no hit target, so clicks fall through to components beneath.
        if (!clickable || !bounds().contains(mouseX, mouseY)) {
            return false;
        }
        out.add(new HitTarget(this, zIndex()));
        return true;
    }

    @Override
    protected boolean isInteractive() {
        return clickable;
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Only button 0 counts, and the coordinates are truncated to int for the bounds check.
        if (button != 0 || !clickable || !bounds().contains((int) mouseX, (int) mouseY)) {
            return false;
        }
        // The click is consumed even when no callback was given.
        if (onClick != null) {
            onClick.run();
        }
        return true;
    }
}
