// Stand-in for Minecraft's ServerPlayer: a logged-in player on the stand-in server; messages it
// receives are kept and printed to standard output.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
	public final MinecraftServer server;
	public ServerGamePacketListenerImpl connection;
	private final List<Component> receivedMessages = new ArrayList<>();

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(level, profile);
		this.server = server;
		this.connection = new ServerGamePacketListenerImpl(server, this);
	}

	@Override
	public MinecraftServer getServer() {
		return server;
	}

	public ServerLevel serverLevel() {
		return (ServerLevel) level();
	}

	@Override
	public boolean hasPermissions(int level) {
		return server.getProfilePermissions(getGameProfile()) >= level;
	}

	@Override
	public void sendSystemMessage(Component message) {
		receivedMessages.add(message);
		System.out.println("[" + getGameProfile().getName() + "] " + message.getString());
	}

	/** Every message this player was sent, oldest first. */
	public List<Component> receivedMessages() {
		return receivedMessages;
	}

	public void teleportTo(double x, double y, double z) {
		moveTo(x, y, z, getYRot(), getXRot());
	}

	/** Moves the player, into another dimension if the level differs (firing the change event). */
	public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
		ServerLevel from = serverLevel();
		if (target != from) {
			from.onEntityRemoved(this);
			target.addFreshEntity(this);
		}
		moveTo(x, y, z, yRot, xRot);
		if (target != from) {
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
		}
	}

	public Level getLevel() {
		return level();
	}
}
