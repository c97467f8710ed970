/*
 * Measures and draws chart axis text at the GUI scale, never below 1x, so measured label sizes
 * match the drawn glyphs. Widths and line heights are rounded and floored at one pixel, and
 * drawing wraps the font call in a pose that is pushed, translated, scaled and then popped.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class ChartTextMetrics {
    private static final int DEFAULT_Y_TICKS = 5;

    private ChartTextMetrics() {}

    static float textScale(GuiContext ctx) {
        return Math.max(1f, ctx.scale().effectiveScale());
    }

    static int scaledLineHeight(GuiContext ctx) {
        return Math.max(1, Math.round(Objects.requireNonNull(ctx.font()).lineHeight * textScale(ctx)));
    }

    /**
     * Fits as many y ticks as the plot height allows, from 1 up to 5; with line height 9 and a
     * spacing(2) of 3, the step is 12, so height 40 gives 3 ticks. A non-positive height or step
     * falls back to 5.
     */
    static int yAxisTickCount(GuiContext ctx, int plotHeight) {
        int lh = scaledLineHeight(ctx);
        int minStep = lh + ctx.spacing(2);
        if (plotHeight <= 0 || minStep <= 0) {
            return DEFAULT_Y_TICKS;
        }
        return Math.max(1, Math.min(DEFAULT_Y_TICKS, plotHeight / minStep));
    }

    /**
     * Returns the cap of 5 regardless of context.
     */
    static int yAxisTickCountForMeasure(GuiContext ctx) {
        return DEFAULT_Y_TICKS;
    }

    static int scaledTextWidth(GuiContext ctx, String text) {
        return Math.max(1, Math.round(ctx.font().width(text) * textScale(ctx)));
    }

    static int scaledTextWidth(GuiContext ctx, Component text) {
        return Math.max(1, Math.round(ctx.font().width(text) * textScale(ctx)));
    }

    static void drawScaled(GuiGraphics graphics, GuiContext ctx, String text, int x, int y, int color) {
        float s = textScale(ctx);
        PoseStack pose = graphics.pose();
        // Translating before scaling keeps the text's top-left at (x, y) rather than scaling the
        // offset, and the pop restores the caller's pose.
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(s, s, 1f);
        graphics.drawString(ctx.font(), text, 0, 0, color, false);
        pose.popPose();
    }

    static void drawScaled(GuiGraphics graphics, GuiContext ctx, Component text, int x, int y, int color) {
        float s = textScale(ctx);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(s, s, 1f);
        graphics.drawString(ctx.font(), text, 0, 0, color, false);
        pose.popPose();
    }
}
