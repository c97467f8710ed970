/*
 * Draws an item stack, with its decorations, centred in a fixed square box that does not shrink;
 * an empty or null stack draws nothing.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** ItemStack を正方形ボックス内で描画する。 */
public final class ItemIconNode extends GuiComponent {

    private final ItemStack stack;

    public ItemIconNode(String id, ItemStack stack, int sidePx) {
        super(id);
        this.stack = stack == null ? ItemStack.EMPTY : stack;
        // Sides below 8 are raised to 8.
        int side = Math.max(8, sidePx);
        withConstraints(LayoutConstraints.builder()
            .prefSize(side, side)
            .minSize(side, side)
            .shrinkAllowed(false)
            .build());
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Uses the minimum width as the side when it is non-negative, otherwise the spaced 16, and
        // always reports a square.
        int side = lc.minWidth() >= 0 ? lc.minWidth() : ctx.spacing(16);
        return Size.of(side, side);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        if (stack.isEmpty()) {
            return;
        }
        Bounds b = bounds();
        // Centring uses the smaller bounds side, so 32 by 20 bounds give size 20 and draw at x +
        // 6, y + 0.
        int iconSize = Math.min(b.width(), b.height());
        int ix = b.x() + (b.width() - iconSize) / 2;
        int iy = b.y() + (b.height() - iconSize) / 2;
        graphics.renderItem(stack, ix, iy);
        graphics.renderItemDecorations(ctx.font(), stack, ix, iy);
    }
}
