// Stand-in for Minecraft's TabButton: the button of one tab in a tab bar; a click shows its tab.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.narration.NarrationElementOutput;

public class TabButton extends AbstractWidget {
	private final TabManager tabManager;
	private final Tab tab;

	public TabButton(TabManager tabManager, Tab tab, int width, int height) {
		super(0, 0, width, height, tab.getTabTitle());
		this.tabManager = tabManager;
		this.tab = tab;
	}

	public Tab tab() {
		return tab;
	}

	public boolean isSelected() {
		return tabManager.getCurrentTab() == tab;
	}

	@Override
	public void onClick(double mouseX, double mouseY) {
		tabManager.setCurrentTab(tab, true);
	}

	/** The tab's face (lighter when selected or hovered), its title and, when selected, a line under it. */
	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(getX(), getY(), getRight(), getBottom(), isSelected() ? 0xFF505050 : isHoveredOrFocused() ? 0xFF404040 : 0xFF2C2C2C);
		renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(), getX() + 1, getY(), getRight() - 1, getBottom(), isSelected() ? 0xFFFFFF : 0xA0A0A0);
		if (isSelected()) {
			graphics.fill(getX() + 4, getBottom() - 2, getRight() - 4, getBottom() - 1, 0xFFFFFFFF);
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
	}
}
