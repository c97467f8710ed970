// Stand-in for Minecraft's SelectWorldScreen: the world list (empty here) with Create New World and Back.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
	private final Screen lastScreen;

	public SelectWorldScreen(Screen lastScreen) {
		super(Component.literal("Select World"));
		this.lastScreen = lastScreen;
	}

	@Override
	protected void init() {
		addRenderableWidget(Button.builder(Component.literal("Create New World"), b -> minecraft.setScreen(new CreateWorldScreen(this))).bounds(width / 2 - 100, height - 52, 200, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose()).bounds(width / 2 - 100, height - 28, 200, 20).build());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
	}

	@Override
	public void onClose() {
		minecraft.setScreen(lastScreen);
	}
}
