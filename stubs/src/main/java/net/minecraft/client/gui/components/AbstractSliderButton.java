// Stand-in for Minecraft's AbstractSliderButton: a widget holding a value from 0 to 1, set by
// clicking or dragging along it or by the arrow keys; painted as a track, a handle and its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
	protected double value;

	public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();

	private void setValue(double newValue) {
		double old = value;
		value = Math.clamp(newValue, 0.0, 1.0);
		if (old != value) {
			applyValue();
		}
		updateMessage();
	}

	private void setValueFromMouse(double mouseX) {
		setValue((mouseX - (getX() + 4)) / (width - 8));
	}

	@Override
	public void onClick(double mouseX, double mouseY) {
		setValueFromMouse(mouseX);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (!isValidClickButton(button)) {
			return false;
		}
		setValueFromMouse(mouseX);
		return true;
	}

	/** Left and right move the value by one step of the track. */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (!isFocused() || (keyCode != 263 && keyCode != 262)) {
			return false;
		}
		setValue(value + (keyCode == 263 ? -1.0 : 1.0) / (width - 8));
		return true;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF3A3A3A);
		graphics.renderOutline(getX(), getY(), width, height, 0xFF000000);
		int handleX = getX() + (int) (value * (width - 8));
		graphics.fill(handleX, getY(), handleX + 8, getY() + height, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
		renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(), getX() + 2, getY(), getRight() - 2, getBottom(), active ? 0xFFFFFF : 0xA0A0A0);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
	}
}
