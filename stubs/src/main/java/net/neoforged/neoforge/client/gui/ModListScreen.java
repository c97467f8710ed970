// Stand-in for NeoForge's ModListScreen: the ids of the started mods, with Done.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;

public class ModListScreen extends Screen {
	private final Screen parentScreen;

	public ModListScreen(Screen parentScreen) {
		super(Component.translatable("fml.menu.mods.title"));
		this.parentScreen = parentScreen;
	}

	@Override
	protected void init() {
		addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 100, height - 28, 200, 20).build());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
		int y = 28;
		// One id per line with no scrolling, while NeoForge's mod list scrolls and shows details
		// of the chosen mod.
		for (ModContainer mod : ModLoader.mods()) {
			graphics.drawString(font, mod.getModId(), 20, y, 0xFFFFFF);
			y += font.lineHeight + 3;
		}
	}

	@Override
	public void onClose() {
		minecraft.setScreen(parentScreen);
	}
}
