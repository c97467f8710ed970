// Stand-in for Minecraft's LocalPlayer: the client's own player. In this single-process host it
// shares the inventory of its server player and follows its position each client tick.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	private final ServerPlayer serverPlayer;
	private final List<Component> shownMessages = new ArrayList<>();

	public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
		super(level, serverPlayer.getGameProfile());
		this.serverPlayer = serverPlayer;
		follow();
	}

	public ServerPlayer serverPlayer() {
		return serverPlayer;
	}

	@Override
	public Inventory getInventory() {
		// Returns the server player's own inventory; in Minecraft the client player keeps a
		// separate inventory synced by packets.
		return serverPlayer.getInventory();
	}

	/** Takes the server player's position and rotation. */
	public void follow() {
		moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
	}

	@Override
	public void tick() {
		follow();
		tickCount++;
	}

	@Override
	public void sendSystemMessage(Component message) {
		displayClientMessage(message, false);
	}

	/** Messages shown on the client (chat or action bar), also printed to standard output. */
	@Override
	public void displayClientMessage(Component message, boolean actionBar) {
		shownMessages.add(message);
		System.out.println("[" + getGameProfile().getName() + (actionBar ? " action bar] " : " client] ") + message.getString());
	}

	/** Closing on the client closes the server's menu too (the close packet). */
	@Override
	public void closeContainer() {
		super.closeContainer();
		serverPlayer.closeContainer();
	}

	public List<Component> shownMessages() {
		return shownMessages;
	}

	@Override
	public boolean hasPermissions(int level) {
		return serverPlayer.hasPermissions(level);
	}
}
