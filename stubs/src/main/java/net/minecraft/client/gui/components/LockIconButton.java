// Stand-in for Minecraft's LockIconButton: the small square button that locks a world's
// difficulty, painted as its lock sprite (a placeholder box).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class LockIconButton extends Button {
	private boolean locked;

	public LockIconButton(int x, int y, OnPress onPress) {
		super(x, y, 20, 20, Component.translatable("narrator.button.difficulty_lock"), onPress);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		String state = locked ? "locked_button" : "unlocked_button";
		String variant = !active ? "_disabled" : isHoveredOrFocused() ? "_highlighted" : "";
		graphics.fill(getX(), getY(), getRight(), getBottom(), !active ? 0xFF2A2A2A : isHoveredOrFocused() ? 0xFF7A7A9A : 0xFF5A5A5A);
		// This stub fills a flat box under the sprite. Minecraft draws only the lock sprite.
		graphics.blitSprite(ResourceLocation.withDefaultNamespace("widget/" + state + variant), getX(), getY(), width, height);
	}
}
