// Stand-in for Minecraft's CreateWorldScreen: the tab bar across the top (Game, World, More; the
// tabs hold no settings here) and Cancel back to the last screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
	private final Screen lastScreen;
	private final TabManager tabManager = new TabManager(this::addRenderableWidget, this::removeWidget);

	public CreateWorldScreen(Screen lastScreen) {
		super(Component.literal("Create New World"));
		this.lastScreen = lastScreen;
	}

	@Override
	protected void init() {
		TabNavigationBar tabNavigationBar = TabNavigationBar.builder(tabManager, width)
				.addTabs(() -> Component.literal("Game"), () -> Component.literal("World"), () -> Component.literal("More")).build();
		addRenderableWidget(tabNavigationBar);
		tabNavigationBar.selectTab(0, false);
		tabNavigationBar.arrangeElements();
		addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(width / 2 - 100, height - 28, 200, 20).build());
	}

	@Override
	public void onClose() {
		minecraft.setScreen(lastScreen);
	}
}
