// Stand-in for Minecraft's EntityArgument (players only): a player name or the selector @s or @a,
// resolved against the online players when the command runs.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
	public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
			Component.translatable("argument.entity.notfound.player"));

	/** A parsed player name or selector. */
	public record Selector(String text) {
		List<ServerPlayer> findPlayers(CommandSourceStack source) {
			List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
			List<ServerPlayer> found = new ArrayList<>();
			switch (text) {
				case "@a" -> found.addAll(online);
				case "@s" -> {
					if (source.getEntity() instanceof ServerPlayer self) {
						found.add(self);
					}
				}
				default -> {
					ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(text);
					if (named != null) {
						found.add(named);
					}
				}
			}
			return found;
		}
	}

	private EntityArgument() {
	}

	public static EntityArgument players() {
		return new EntityArgument();
	}

	public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<ServerPlayer> players = context.getArgument(name, Selector.class).findPlayers(context.getSource());
		if (players.isEmpty()) {
			throw NO_PLAYERS_FOUND.create();
		}
		return players;
	}

	@Override
	public Selector parse(StringReader reader) throws CommandSyntaxException {
		if (reader.canRead() && reader.peek() == '@') {
			reader.skip();
			// One letter is read and only @a and @s resolve; other selectors and bracketed
			// options, which Minecraft supports, find no player.
			return new Selector("@" + reader.read());
		}
		return new Selector(reader.readUnquotedString());
	}
}
