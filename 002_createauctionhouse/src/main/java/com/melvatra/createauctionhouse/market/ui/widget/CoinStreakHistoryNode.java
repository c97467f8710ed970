/*
 * Draws a horizontal strip of up to ten small heads/tails coin icons, newest on the left, each
 * older slot fainter than the one before. configure replaces the history and sets an animation
 * start time. For SLIDE_MS after that time, tick keeps marking layout dirty and renderSelf slides
 * the newest coin in from the left while the older coins shift one slot right, both eased with a
 * cubic ease-out. The coin textures come from CoinFlipNode.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class CoinStreakHistoryNode extends GuiComponent {

    /**
     * Public so the same slide window is shared by tick, renderSelf and any caller timing the
     * animation.
     */
    public static final long SLIDE_MS = 900L;

    private static final int MAX_SLOTS = 10;
    private static final int CELL = 14;
    private static final int GAP = 4;

    private final List<Boolean> headsNewestFirst = new ArrayList<>();
    /**
     * Zero or negative means no slide animation runs.
     */
    private long animStartMs = -1L;

    public CoinStreakHistoryNode(String id) {
        super(id);
        withConstraints(LayoutConstraints.builder()
                .grow(0.0F)
                .minSize(-1, 20)
                .prefSize(-1, 24)
                .maxSize(-1, 30)
                .shrinkAllowed(false)
                .build());
    }

    public void configure(List<Boolean> headsNewestFirst, long animStartMs) {
        this.headsNewestFirst.clear();
        if (headsNewestFirst != null) {
            this.headsNewestFirst.addAll(headsNewestFirst);
            // Trims from the tail, so the newest MAX_SLOTS entries survive; 13 entries lose the
            // last 3.
            while (this.headsNewestFirst.size() > MAX_SLOTS) {
                this.headsNewestFirst.remove(this.headsNewestFirst.size() - 1);
            }
        }
        this.animStartMs = animStartMs;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int w = maxWidth > 0 ? maxWidth : 220;
        // The cell grows with the effective scale but never drops below 14; a scale of 1.5 gives
        // 21.
        int cell = Math.max(CELL, Math.round(CELL * Math.max(1.0F, ctx.scale().effectiveScale())));
        // The preferred height of 24 set in the constructor is normally used; the fallback is cell
        // plus spacing, but at least 20.
        int h = lc.prefHeight() >= 0 ? lc.prefHeight() : Math.max(cell + ctx.spacing(4), 20);
        return Size.of(w, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        // Same window test as renderSelf, so layout is flagged only while the slide is running.
        if (animStartMs > 0L && System.currentTimeMillis() - animStartMs < SLIDE_MS) {
            markLayoutDirty();
        }
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        if (headsNewestFirst.isEmpty()) {
            return;
        }
        Bounds b = bounds();
        int n = headsNewestFirst.size();
        long now = System.currentTimeMillis();
        boolean animating = animStartMs > 0L && now - animStartMs < SLIDE_MS;
        float animT = animating
                ? Mth.clamp((now - animStartMs) / (float) SLIDE_MS, 0.0F, 1.0F)
                : 1.0F;
        float enter = easeOutCubic(animT);

        int cell = Math.max(CELL, Math.round(CELL * Math.max(1.0F, ctx.scale().effectiveScale())));
        int gap = Math.max(2, Math.round(GAP * Math.max(1.0F, ctx.scale().effectiveScale())));
        int step = cell + gap;
        // The strip is always sized for ten slots, even with fewer coins, so slot positions stay
        // fixed as history grows; at scale 1 step is 18 and stripW is 176.
        int stripW = MAX_SLOTS * step - gap;
        // Centers the strip, or pins it to the left edge when the bounds are narrower than the
        // strip.
        int stripStart = b.x() + Math.max(0, (b.width() - stripW) / 2);
        int cy = b.y() + b.height() / 2;

        for (int i = 0; i < n; i++) {
            float finalX = stripStart + i * step;
            float x = finalX;
            // Opacity drops 10% per slot (slot 0 is 1.0, slot 9 is 0.1) and never goes below 0.08.
            float opacity = Mth.clamp(1.0F - i / (float) MAX_SLOTS, 0.08F, 1.0F);
            if (animating) {
                if (i == 0) {
                    // The newest coin starts step + 8 px left of its slot (26 px at step 18) and
                    // eases in while fading up from 0.15.
                    x = finalX - (1.0F - enter) * (step + 8);
                    opacity = Math.min(opacity, 0.15F + 0.85F * enter);
                } else {
                    // Every older coin starts in the slot to its left and moves one step right,
                    // starting at 55% of its normal opacity.
                    float fromX = stripStart + (i - 1) * step;
                    x = fromX + (finalX - fromX) * enter;
                    opacity *= 0.55F + 0.45F * enter;
                }
            }
            drawMiniCoin(graphics, Math.round(x), cy - cell / 2, cell, headsNewestFirst.get(i), opacity);
        }
    }

    private static void drawMiniCoin(GuiGraphics g, int x, int y, int size, boolean heads, float opacity) {
        opacity = Mth.clamp(opacity, 0.0F, 1.0F);
        // Skips coins that would be nearly invisible.
        if (opacity < 0.03F) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, opacity);
        g.blit(heads ? CoinFlipNode.HEADS_TEX : CoinFlipNode.TAILS_TEX,
                x, y, 0.0F, 0.0F, size, size, size, size);
        // Resets the shader color to opaque white so later draws are not tinted by this coin's
        // alpha.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    private static float easeOutCubic(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        float u = 1.0F - t;
        // Computes 1 - (1 - t)^3, so t = 0.5 gives 0.875.
        return 1.0F - u * u * u;
    }
}
