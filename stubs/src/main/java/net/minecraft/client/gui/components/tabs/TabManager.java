// Stand-in for Minecraft's TabManager: which tab of a tabbed screen is shown.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class TabManager {
	private Tab currentTab;

	public TabManager(Consumer<AbstractWidget> addWidget, Consumer<AbstractWidget> removeWidget) {
	}

	public Tab getCurrentTab() {
		return currentTab;
	}

	public void setCurrentTab(Tab tab, boolean playClickSound) {
		currentTab = tab;
	}
}
