// Stand-in for Minecraft's OptionsScreen: in a single-player world the difficulty with its lock
// button (a press locks it), and Done back to the last screen.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.LockIconButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
	private final Screen lastScreen;
	private LockIconButton lockButton;

	public OptionsScreen(Screen lastScreen) {
		super(Component.translatable("options.title"));
		this.lastScreen = lastScreen;
	}

	@Override
	protected void init() {
		if (minecraft.hasSingleplayerServer()) {
			Button difficulty = addRenderableWidget(Button.builder(Component.literal("Difficulty: Normal"), b -> {
			}).bounds(width / 2 - 155, height / 6 + 24, 130, 20).build());
			difficulty.active = lockButton == null || !lockButton.isLocked();
			boolean locked = lockButton != null && lockButton.isLocked();
			lockButton = addRenderableWidget(new LockIconButton(width / 2 - 25, height / 6 + 24, b -> {
				lockButton.setLocked(true);
				lockButton.active = false;
				difficulty.active = false;
			}));
			lockButton.setLocked(locked);
			lockButton.active = !locked;
		}
		addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 100, height / 6 + 168, 200, 20).build());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
	}

	@Override
	public void onClose() {
		minecraft.setScreen(lastScreen);
	}
}
