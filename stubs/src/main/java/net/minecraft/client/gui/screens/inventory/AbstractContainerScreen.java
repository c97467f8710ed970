// Stand-in for Minecraft's AbstractContainerScreen: a screen over a container menu, centred in the
// window, painting its background, the menu's slots (items as placeholder boxes with counts), its
// labels and the stack on the cursor; a click on a slot picks up or places (shift: quick move).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * This stub takes keys only through Screen. The inventory key does not close it, and number keys
 * do not swap with the hotbar as in Minecraft.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
	protected final T menu;
	protected final Component playerInventoryTitle;
	protected int imageWidth = 176;
	protected int imageHeight = 166;
	protected int titleLabelX = 8;
	protected int titleLabelY = 6;
	protected int inventoryLabelX = 8;
	protected int inventoryLabelY;
	protected int leftPos;
	protected int topPos;
	protected Slot hoveredSlot;

	protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
		super(title);
		this.menu = menu;
		this.playerInventoryTitle = Component.translatable("container.inventory");
		this.inventoryLabelY = imageHeight - 94;
	}

	@Override
	public T getMenu() {
		return menu;
	}

	@Override
	protected void init() {
		leftPos = (width - imageWidth) / 2;
		topPos = (height - imageHeight) / 2;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.pose().pushPose();
		graphics.pose().translate(leftPos, topPos, 0);
		hoveredSlot = null;
		for (Slot slot : menu.slots) {
			// The slot's frame stands in for the background texture's slot art.
			graphics.renderOutline(slot.x - 1, slot.y - 1, 18, 18, 0x60FFFFFF);
			graphics.renderItem(slot.getItem(), slot.x, slot.y);
			graphics.renderItemDecorations(font, slot.getItem(), slot.x, slot.y);
			if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
				hoveredSlot = slot;
				graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x80FFFFFF);
			}
		}
		renderLabels(graphics, mouseX, mouseY);
		graphics.pose().popPose();
		ItemStack carried = menu.getCarried();
		if (!carried.isEmpty()) {
			graphics.renderItem(carried, mouseX - 8, mouseY - 8);
			graphics.renderItemDecorations(font, carried, mouseX - 8, mouseY - 8);
		}
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.renderBackground(graphics, mouseX, mouseY, partialTick);
		renderBg(graphics, partialTick, mouseX, mouseY);
	}

	protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
		graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
	}

	/** The hovered slot's item tooltip, when the cursor holds nothing. */
	protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
		if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
			graphics.renderComponentTooltip(font, hoveredSlot.getItem().getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player, TooltipFlag.NORMAL),
					mouseX, mouseY);
		}
	}

	protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
		double localX = mouseX - leftPos;
		double localY = mouseY - topPos;
		return localX >= x - 1 && localX < x + width + 1 && localY >= y - 1 && localY < y + height + 1;
	}

	/**
	 * This stub handles only a plain pickup and a shift quick move. Minecraft's screen also drags
	 * stacks across slots, gathers a stack on double-click, clones with the middle button and
	 * throws items clicked outside the window.
	 */
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (super.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		for (Slot slot : menu.slots) {
			if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
				slotClicked(slot, slot.index, button, hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
				return true;
			}
		}
		return false;
	}

	protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
		menu.clicked(slotId, button, type, minecraft.player);
	}

	@Override
	public void onClose() {
		if (minecraft.player != null) {
			minecraft.player.closeContainer();
		}
		super.onClose();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
