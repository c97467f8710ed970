/*
 * Draws one square texture icon, centred in its bounds, at a fixed logical size. The constructor
 * raises the side to at least 8 and sets layout constraints that keep the icon at that size.
 * Measuring reports a square, and rendering draws the largest square that fits the assigned
 * bounds.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * GuiComponent that blits a square custom texture icon at a fixed logical size.
 */
public final class TextureIconNode extends GuiComponent {

    private final ResourceLocation texture;
    private final int sideLogical;

    public TextureIconNode(String id, ResourceLocation texture, int sideLogical) {
        super(id);
        this.texture = texture;
        // Sides below 8 are raised, so a request for 4 becomes 8.
        this.sideLogical = Math.max(8, sideLogical);
        // Preferred and minimum sizes are equal and shrinking is disallowed, so layout cannot
        // squeeze the icon.
        withConstraints(LayoutConstraints.builder()
                .prefSize(this.sideLogical, this.sideLogical)
                .minSize(this.sideLogical, this.sideLogical)
                .shrinkAllowed(false)
                .build());
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // A non-negative minimum width is used as is; otherwise the logical side is passed through
        // ctx.px.
        int side = lc.minWidth() >= 0 ? lc.minWidth() : ctx.px(sideLogical);
        return Size.of(side, side);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        // With no texture nothing is drawn, though the icon still takes its layout space.
        if (texture == null) {
            return;
        }
        Bounds b = bounds();
        // Bounds of 30x20 at (100,50) give side 20, x 105 and y 50.
        int side = Math.min(b.width(), b.height());
        int x = b.x() + (b.width() - side) / 2;
        int y = b.y() + (b.height() - side) / 2;
        // Blending is turned on only around the blit, so the texture's alpha is applied and
        // blending is switched off afterwards.
        RenderSystem.enableBlend();
        // Texture size is given as the draw size, so the whole image is stretched over the square once.
        graphics.blit(texture, x, y, 0f, 0f, side, side, side, side);
        RenderSystem.disableBlend();
    }
}
