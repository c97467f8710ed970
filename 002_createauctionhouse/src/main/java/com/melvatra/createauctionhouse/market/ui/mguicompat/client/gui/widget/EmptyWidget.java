/*
 * Shared widget that draws nothing. ChartCard checks for it by identity to skip an optional child.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Singleton no-op widget for conditional children.
 */
public enum EmptyWidget implements Widget {
    INSTANCE;

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
    }
}
