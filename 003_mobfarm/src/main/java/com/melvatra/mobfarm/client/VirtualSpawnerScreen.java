package com.melvatra.mobfarm.client;

import com.melvatra.mobfarm.menu.VirtualSpawnerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The farm's screen: three rows of output above the player's inventory, on the vanilla chest
 * background.
 */
public class VirtualSpawnerScreen extends AbstractContainerScreen<VirtualSpawnerMenu> {
	private static final ResourceLocation CONTAINER_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
	private static final int ROWS = 3;

	public VirtualSpawnerScreen(VirtualSpawnerMenu menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title);
		// 114 + 3 × 18 = 168 pixels high.
		this.imageHeight = 114 + ROWS * 18;
		// 168 − 94 = 74, so the inventory label sits just above the player slots.
		this.inventoryLabelY = this.imageHeight - 94;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		// Tooltips are drawn after everything else, so they appear on top of the slots.
		renderTooltip(graphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// The chest background is cut in two: the top with the output rows, then the inventory part.
		graphics.blit(CONTAINER_BACKGROUND, leftPos, topPos, 0, 0, imageWidth, ROWS * 18 + 17);
		// v 126 is where the inventory part starts in the six-row texture, so the three unused
		// chest rows are skipped.
		graphics.blit(CONTAINER_BACKGROUND, leftPos, topPos + ROWS * 18 + 17, 0, 126, imageWidth, 96);
	}
}
