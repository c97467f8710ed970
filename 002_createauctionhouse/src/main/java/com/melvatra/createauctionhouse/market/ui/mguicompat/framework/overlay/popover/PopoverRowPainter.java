/*
 * Paints one row of a popover list: a rounded background, an optional highlight, an optional item
 * icon and a text label. rowHeight and iconSize derive sizes from the GuiContext scale and
 * spacing. paint reuses both, so a row laid out with rowHeight gets an icon and text that fit it.
 * Background fills go through RoundRects.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Shared metrics and paint helpers for inventory-style popover rows (item icon + label).
 */
public final class PopoverRowPainter {
    private PopoverRowPainter() {
    }

    public static int rowHeight(GuiContext ctx) {
        Objects.requireNonNull(ctx.font());
        // Takes a nominal 9 px text line and scales it up, never down. At effective scale 1.5 this
        // gives round(13.5) = 14.
        int lineH = Math.max(1, Math.round(9f * Math.max(1f, ctx.scale().effectiveScale())));
        int textRow = Math.max(lineH + ctx.vSpacing(4), ctx.rowHeight(lineH + 4));
        // The row is tall enough for whichever is larger, the padded text line or the padded icon.
        return Math.max(textRow, iconSize(ctx) + ctx.vSpacing(4));
    }

    public static int iconSize(GuiContext ctx) {
        int fromSpacing = ctx.spacing(16);
        int fromScale = Math.round(16f * Math.max(1f, ctx.scale().effectiveScale()));
        // Takes the largest of the spacing-based size, the scaled 16 px item size and a floor of
        // 12. At scale 2 that is 32 unless spacing gives more.
        return Math.max(12, Math.max(fromSpacing, fromScale));
    }

    public static void paint(GuiGraphics graphics, GuiContext ctx, Bounds row, ItemStack icon, String label, boolean highlighted) {
        // A zero or negative row height falls back to the computed height instead of drawing an
        // empty row.
        int rowH = row.height() > 0 ? row.height() : rowHeight(ctx);
        int base = opaqueArgb(ctx.theme().surfaceElevated());
        RoundRects.fill(graphics, row.x(), row.y(), row.width(), rowH, ctx.theme().radiusSmall(), base);
        if (highlighted) {
            // Both fills are forced fully opaque, so the hover colour replaces the base instead of
            // blending with it.
            RoundRects.fill(graphics, row.x(), row.y(), row.width(), rowH, ctx.theme().radiusSmall(), opaqueArgb(ctx.theme().hover()));
        }

        int iconSize = iconSize(ctx);
        int textX = row.x() + ctx.hSpacing(8);
        if (icon != null && !icon.isEmpty()) {
            // Shrinks the icon to fit inside the row, but never below 12 px.
            int drawSize = Math.min(iconSize, Math.max(12, rowH - ctx.vSpacing(2)));
            int iconX = row.x() + ctx.hSpacing(6);
            int iconY = row.y() + (rowH - drawSize) / 2;
            drawScaledItem(graphics, icon, iconX, iconY, drawSize);
            // With an icon, the label starts after it; otherwise it keeps the plain left inset.
            textX = iconX + drawSize + ctx.spacing(4);
        }

        float textScale = Math.max(1f, ctx.scale().effectiveScale());
        Objects.requireNonNull(ctx.font());
        int lineH = Math.max(1, Math.round(9f * textScale));
        int textY = row.y() + (rowH - lineH) / 2;

        PoseStack pose = graphics.pose();
        // The translate and scale are pushed and popped so they do not leak into later drawing.
        // The label is drawn at 0,0 in the scaled space.
        pose.pushPose();
        pose.translate(textX, textY, 0.0);
        pose.scale(textScale, textScale, 1f);
        graphics.drawString(ctx.font(), label, 0, 0, ctx.theme().textPrimary(), false);
        pose.popPose();
    }

    private static void drawScaledItem(GuiGraphics graphics, ItemStack stack, int x, int y, int size) {
        // Items render at 16 px, so a 24 px target gives a scale of 1.5. The tiny floor keeps the
        // scale from reaching zero.
        float scale = Math.max(0.01f, size / 16f);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0);
        pose.scale(scale, scale, 1f);
        graphics.renderItem(stack, 0, 0);
        pose.popPose();
    }

    private static int opaqueArgb(int argb) {
        // Keeps the RGB bits and sets alpha to 0xFF.
        return (argb & 0x00FFFFFF) | 0xFF000000;
    }
}
