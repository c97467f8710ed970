// Stand-in for NeoForge's PacketDistributor: sends payloads to a player's client or to the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
	private PacketDistributor() {
	}

	public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
		NetworkRegistry.sendToClient(player, payload);
		for (CustomPacketPayload extra : more) {
			NetworkRegistry.sendToClient(player, extra);
		}
	}

	/** From the in-process client to the server, as the player the client is logged in as. */
	public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
		NetworkRegistry.sendToServer(NetworkRegistry.clientConnection(), payload);
		for (CustomPacketPayload extra : more) {
			NetworkRegistry.sendToServer(NetworkRegistry.clientConnection(), extra);
		}
	}
}
