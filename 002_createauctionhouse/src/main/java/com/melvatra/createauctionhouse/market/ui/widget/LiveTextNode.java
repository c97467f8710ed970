/*
 * Draws one line of text from a supplier and caches it, re-sampling when a tick falls in a new 100
 * ms window of the wall clock, then asks for a new layout so the width follows the text. Measure
 * and render also pull the supplier while the cache is empty, so text shows before the first tick.
 * Width, height and the render transform all use one combined draw scale.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.StyledText;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Text widget that re-samples a supplier every 100 ms.
 *
 * <ul>
 *   <li>{@code accent=true} — drawn in the theme's {@code accent()} colour.</li>
 *   <li>{@code muted=true} — drawn in the theme's {@code textMuted()} colour.</li>
 *   <li>otherwise — drawn in the theme's {@code textPrimary()} colour.</li>
 * </ul>
 */
public final class LiveTextNode extends GuiComponent {

    private final Supplier<Component> text;
    private final boolean muted;
    private final boolean accent;
    private final float scale;
    private Component cached = Component.empty();
    /**
     * Holds the millisecond time of the last sample. Starting at -1 puts it in window 0, since
     * integer division truncates toward zero, so the first tick always samples.
     */
    private long lastSecond = -1L;

    public LiveTextNode(String id, Supplier<Component> text, boolean muted) {
        this(id, text, muted, 1.0f, false);
    }

    public LiveTextNode(String id, Supplier<Component> text, boolean muted, float scale) {
        this(id, text, muted, scale, false);
    }

    public LiveTextNode(String id, Supplier<Component> text, boolean muted, float scale, boolean accent) {
        super(id);
        // A null supplier becomes one that returns empty text, so later calls never need a null
        // check.
        this.text = text == null ? () -> Component.empty() : text;
        this.muted = muted;
        this.accent = accent;
        // Scales below 1 are raised to 1, so text is never drawn smaller than the font's native
        // size.
        this.scale = Math.max(1f, scale);
    }

    @Override
    public void tick(GuiContext ctx) {
        long now = System.currentTimeMillis();
        // Compares 100 ms windows rather than raw times. With lastSecond at 1050 (window 10), a
        // tick at 1099 does nothing, while one at 1100 (window 11) re-samples.
        if (now / 100 != lastSecond / 100) {
            lastSecond = now;
            cached = text.get();
            markLayoutDirty();
        }
        super.tick(ctx);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        if (cached.getString().isEmpty()) {
            cached = text.get();
        }
        float drawScale = drawScale(ctx);
        int w = Math.round(ctx.font().width(cached) * drawScale);
        // Vanilla font line height is 9px.
        int h = Math.round(9f * drawScale);
        // A preferred height can only enlarge the box, and a non-negative minimum width can only
        // raise the measured width.
        if (lc.prefHeight() >= 0) h = Math.max(h, lc.prefHeight());
        return Size.of(Math.max(w, lc.minWidth() >= 0 ? lc.minWidth() : w), h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        if (cached.getString().isEmpty()) {
            cached = text.get();
        }
        float drawScale = drawScale(ctx);
        int color = accent
                ? ctx.theme().accent()
                : (muted ? ctx.theme().textMuted() : ctx.theme().textPrimary());
        Bounds b = bounds();
        int textH = Math.round(9f * drawScale);
        // Centres the line vertically. When the box is shorter than the text, the offset is
        // clamped to 0 so the text starts at the top.
        int y = b.y() + Math.max(0, (b.height() - textH) / 2);
        // The small tolerance treats 1.0 as unscaled and skips the pose push. When scaled, the
        // text is drawn at 0,0 after translating, so scaling does not shift its origin.
        if (drawScale > 1.01f) {
            PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(b.x(), y, 0.0);
            pose.scale(drawScale, drawScale, 1f);
            // Already colour-tagged text keeps its own colours.
            if (!accent && StyledText.hasCustomColor(cached)) {
                graphics.drawString(ctx.font(), cached, 0, 0, 0xFFFFFFFF, false);
            } else {
                graphics.drawString(ctx.font(), cached, 0, 0, color, false);
            }
            pose.popPose();
        } else if (!accent && StyledText.hasCustomColor(cached)) {
            graphics.drawString(ctx.font(), cached, b.x(), y, 0xFFFFFFFF, false);
        } else {
            graphics.drawString(ctx.font(), cached, b.x(), y, color, false);
        }
    }

    private float drawScale(GuiContext ctx) {
        // Both factors are floored at 1: scale 1.5 with effective scale 2 gives 3.0, while an
        // effective scale of 0.5 counts as 1 and gives 1.5.
        return Math.max(1f, scale * Math.max(1f, ctx.scale().effectiveScale()));
    }
}
