// Stand-in for Minecraft's AbstractButton: a widget pressed by a click or by Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
	public AbstractButton(int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public abstract void onPress();

	@Override
	public void onClick(double mouseX, double mouseY) {
		onPress();
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (active && visible && isFocused() && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
			// No click sound here; Minecraft's button plays one on a key press too.
			onPress();
			return true;
		}
		return false;
	}

	/** A plain button face: a grey box (lighter when hovered, darker when inactive) and its label. */
	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		int face = !active ? 0xFF2A2A2A : isHoveredOrFocused() ? 0xFF7A7A9A : 0xFF5A5A5A;
		graphics.fill(getX(), getY(), getX() + width, getY() + height, face);
		graphics.renderOutline(getX(), getY(), width, height, 0xFF000000);
		renderString(graphics, active ? 0xFFFFFF : 0xA0A0A0);
	}

	public void renderString(GuiGraphics graphics, int color) {
		graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, color);
	}
}
