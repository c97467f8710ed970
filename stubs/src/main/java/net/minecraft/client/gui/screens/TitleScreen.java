// Stand-in for Minecraft's TitleScreen: the main menu. A plain sky for the panorama, the game's
// buttons (Singleplayer, Multiplayer, Mods, Options..., Quit Game), the logo and the version line;
// when made with fading, everything fades in over two seconds from the first frame.
package net.minecraft.client.gui.screens;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.gui.ModListScreen;

public class TitleScreen extends Screen {
	private static final float FADE_MS = 2000f;
	private boolean fading;
	private long fadeInStart;

	public TitleScreen() {
		this(false);
	}

	public TitleScreen(boolean fading) {
		super(Component.translatable("narrator.screen.title"));
		this.fading = fading;
	}

	@Override
	protected void init() {
		int x = width / 2 - 100;
		int y = height / 4 + 48;
		addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), b -> minecraft.setScreen(new SelectWorldScreen(this))).bounds(x, y, 200, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), b -> minecraft.setScreen(new JoinMultiplayerScreen(this))).bounds(x, y + 24, 200, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods"), b -> minecraft.setScreen(new ModListScreen(this))).bounds(x, y + 48, 200, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> minecraft.setScreen(new OptionsScreen(this))).bounds(x, y + 84, 98, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop()).bounds(x + 102, y + 84, 98, 20).build());
	}

	@Override
	public void tick() {
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (fading && fadeInStart == 0L) {
			fadeInStart = Util.getMillis();
		}
		float alpha = 1f;
		if (fading) {
			float progress = (Util.getMillis() - fadeInStart) / FADE_MS;
			if (progress >= 1f) {
				fading = false;
			} else {
				alpha = Mth.clampedMap(progress, 0.5f, 1f, 0f, 1f);
			}
			for (Renderable renderable : renderables) {
				if (renderable instanceof AbstractWidget widget) {
					widget.setAlpha(alpha);
				}
			}
		}
		graphics.fill(0, 0, width, height, 0xFF34495E);
		super.render(graphics, mouseX, mouseY, partialTick);
		if (alpha > 0.02f) {
			int text = Mth.ceil(alpha * 255f) << 24;
			// A plain string takes the place of Minecraft's logo texture, and no splash text is
			// drawn.
			graphics.drawCenteredString(font, "MINECRAFT", width / 2, 30, 0xFFFFFF | text);
			graphics.drawString(font, "Minecraft " + SharedConstants.getCurrentVersion().getName(), 2, height - 10, 0xFFFFFF | text);
		}
	}

	/** The panorama is painted by render, under the widgets. */
	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}
}
