// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public final ServerPlayer player;
	private final MinecraftServer server;

	public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
		this.server = server;
		this.player = player;
	}

	/** Whether the client has the channel: the in-process client has every registered one. */
	public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
		return net.neoforged.neoforge.network.NetworkRegistry.hasChannel(type);
	}

	public void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
		net.neoforged.neoforge.network.NetworkRegistry.sendToClient(player, payload);
	}

	/** A game packet for the client; the in-process client shares the server player's inventory and block entities, so none is needed. */
	public void send(net.minecraft.network.protocol.Packet<?> packet) {
	}

	/** A chat line typed by this player: fires the chat event, then shows it to everyone unless cancelled. */
	public void handleChat(String text) {
		net.neoforged.neoforge.event.ServerChatEvent event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
				new net.neoforged.neoforge.event.ServerChatEvent(player, text, net.minecraft.network.chat.Component.literal(text)));
		if (!event.isCanceled()) {
			server.getPlayerList().broadcastSystemMessage(
					net.minecraft.network.chat.Component.literal("<" + player.getGameProfile().getName() + "> ").append(event.getMessage()), false);
		}
	}

	public MinecraftServer server() {
		return server;
	}
}
