// Stand-in for Minecraft's ConnectScreen: "Connecting to the server..." with the address it was
// asked to join (no network here; the host reads address()), and Cancel back to the last screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
	private final Screen parent;
	private final ServerAddress address;
	private final ServerData serverData;

	private ConnectScreen(Screen parent, ServerAddress address, ServerData serverData) {
		super(Component.literal("Connecting to the server..."));
		this.parent = parent;
		this.address = address;
		this.serverData = serverData;
	}

	/**
	 * isQuickPlay and transferState are ignored here. Minecraft passes them on when it starts the
	 * connection.
	 */
	public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData serverData, boolean isQuickPlay, TransferState transferState) {
		minecraft.setScreen(new ConnectScreen(parent, address, serverData));
	}

	public ServerAddress address() {
		return address;
	}

	public ServerData serverData() {
		return serverData;
	}

	@Override
	protected void init() {
		addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(font, title, width / 2, height / 2 - 50, 0xFFFFFF);
		graphics.drawCenteredString(font, address.getHost() + ":" + address.getPort(), width / 2, height / 2 - 36, 0xA0A0A0);
	}

	/**
	 * Escape reaches this through Screen. Minecraft's connect screen does not close on Escape and
	 * is left only through Cancel.
	 */
	@Override
	public void onClose() {
		minecraft.setScreen(parent);
	}
}
