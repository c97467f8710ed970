// Stand-in for NeoForge's ServerChatEvent: a player's chat line on the server, before it is
// broadcast; listeners may replace the message or cancel it.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ServerChatEvent extends Event implements ICancellableEvent {
	private final ServerPlayer player;
	private final String rawText;
	/**
	 * No setter here, unlike NeoForge's setMessage.
	 */
	private Component message;

	public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
		this.player = player;
		this.rawText = rawText;
		this.message = message;
	}

	public ServerPlayer getPlayer() {
		return player;
	}

	public Component getMessage() {
		return message;
	}
}
