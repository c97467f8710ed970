// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with which
// permission level; feedback goes to the source (a player's messages or standard output).
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
	public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(
			Component.translatable("permissions.requires.player"));
	private final CommandSource source;
	private final Vec3 position;
	private final ServerLevel level;
	private final int permissionLevel;
	private final String textName;
	private final Component displayName;
	private final MinecraftServer server;
	private final Entity entity;

	public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
			Component displayName, MinecraftServer server, Entity entity) {
		this.source = source;
		this.position = position;
		this.level = level;
		this.permissionLevel = permissionLevel;
		this.textName = textName;
		this.displayName = displayName;
		this.server = server;
		this.entity = entity;
	}

	/** The source of a player typing a command: their own permission level and position. */
	public static CommandSourceStack forPlayer(ServerPlayer player) {
		return new CommandSourceStack(player::sendSystemMessage, player.position(), player.serverLevel(),
				player.server.getProfilePermissions(player.getGameProfile()), player.getGameProfile().getName(), player.getName(),
				player.server, player);
	}

	public boolean hasPermission(int level) {
		return permissionLevel >= level;
	}

	public CommandSourceStack withPermission(int level) {
		return new CommandSourceStack(source, position, this.level, level, textName, displayName, server, entity);
	}

	/**
	 * broadcastToOps is ignored; Minecraft also tells online operators and honours the feedback
	 * gamerule.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
		source.sendSystemMessage(message.get());
	}

	/**
	 * Sent unstyled; Minecraft's sendFailure colours the message red.
	 */
	public void sendFailure(Component message) {
		source.sendSystemMessage(message);
	}

	public void sendSystemMessage(Component message) {
		source.sendSystemMessage(message);
	}

	public MinecraftServer getServer() {
		return server;
	}

	public ServerLevel getLevel() {
		return level;
	}

	public Entity getEntity() {
		return entity;
	}

	public Component getDisplayName() {
		return displayName;
	}

	public ServerPlayer getPlayer() {
		return entity instanceof ServerPlayer player ? player : null;
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (entity instanceof ServerPlayer player) {
			return player;
		}
		throw ERROR_NOT_PLAYER.create();
	}
}
