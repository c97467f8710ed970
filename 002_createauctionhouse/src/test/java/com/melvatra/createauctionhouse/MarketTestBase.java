package com.melvatra.createauctionhouse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.net.ClientActionPayload;
import com.melvatra.createauctionhouse.market.net.MarketStatePayload;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the loader and a server once per test JVM, logs in the operator Dev and the player Alex,
 * and drives the market from outside: commands, and client actions sent through the network
 * stand-in as the market screen sends them.
 */
abstract class MarketTestBase {
	static Path folder;
	static MinecraftServer server;
	static ServerPlayer dev;
	static ServerPlayer alex;

	@BeforeAll
	static void startOnce() throws Exception {
		// The server and players are static, so every test class in this JVM shares them; only the
		// first call starts anything, and Dev and Alex stay the same players throughout.
		if (server != null) {
			return;
		}
		folder = Files.createTempDirectory("create_auction_house");
		ModLoader.start(Dist.CLIENT, folder);
		server = ModLoader.startServer(folder);
		server.getPlayerList().op(PlayerList.offlineProfile("Dev"));
		dev = server.getPlayerList().login("Dev");
		// The shared server runs with the welcome bonus off, so wallet checks count only what a job moves.
		CompoundTag noBonus = new CompoundTag();
		noBonus.putBoolean("newPlayerBankBonusEnabled", false);
		admin(dev, AdminActionCategory.GENERAL, AdminActionType.APPLY_GENERAL_FORM, "", "", 0, noBonus);
		// Alex logs in only after the form has turned the bonus off, so Alex's first login pays
		// nothing into the wallet.
		alex = server.getPlayerList().login("Alex");
	}

	/** Logs in another operator, so a test's admin actions leave Dev's screens as they were. */
	static ServerPlayer operator(String name) {
		// An operator who is already online is returned as is, so asking twice for one name never
		// logs in a second time.
		ServerPlayer online = server.getPlayerList().getPlayerByName(name);
		if (online != null) {
			return online;
		}
		server.getPlayerList().op(PlayerList.offlineProfile(name));
		return server.getPlayerList().login(name);
	}

	/** Runs a command as the player; returns the chat lines it produced. */
	static List<String> run(ServerPlayer player, String command) {
		// Only the chat lines appended after this count are returned, so earlier messages to the
		// same player are left out.
		int before = player.receivedMessages().size();
		server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(player), command);
		List<Component> all = player.receivedMessages();
		return all.subList(before, all.size()).stream().map(Component::getString).collect(Collectors.toList());
	}

	/** A client action from the player's client, as MarketActionFactory.send sends it, delivered as the host does before its next step. */
	static CompoundTag send(ServerPlayer player, boolean admin, AdminActionCategory category, AdminActionType type, String target, String value,
			long number, CompoundTag data) {
		NetworkRegistry.sendToServer(player, new ClientActionPayload(admin, new AdminAction(category, type, target, value, number, false, data)));
		// Delivery runs before the state is read, so the reply to this action is already the
		// newest state payload.
		NetworkRegistry.deliver();
		return state(player);
	}

	static CompoundTag act(ServerPlayer player, AdminActionCategory category, AdminActionType type, String target, long number) {
		return send(player, false, category, type, target, "", number, new CompoundTag());
	}

	static CompoundTag admin(ServerPlayer player, AdminActionCategory category, AdminActionType type, String target, String value, long number,
			CompoundTag data) {
		return send(player, true, category, type, target, value, number, data);
	}

	/** The last market state the player's client received. */
	static CompoundTag state(ServerPlayer player) {
		MarketStatePayload last = lastReceived(player, MarketStatePayload.class);
		// Before any state arrives this returns an empty tag, so the getters read empty strings
		// and zeros instead of failing.
		return last == null ? new CompoundTag() : last.state();
	}

	static <T extends CustomPacketPayload> T lastReceived(ServerPlayer player, Class<T> type) {
		List<CustomPacketPayload> received = NetworkRegistry.received(player);
		// The search runs from the end, so the newest payload of the type wins over older ones.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (type.isInstance(received.get(i))) {
				return type.cast(received.get(i));
			}
		}
		return null;
	}

	static BankAccount wallet(ServerPlayer player) {
		return Numismatics.BANK.getOrCreateAccount(player.getUUID(), BankAccount.Type.PLAYER);
	}

	static CompoundTag data(String... keyValues) {
		CompoundTag tag = new CompoundTag();
		// Arguments come in key, value pairs; an odd count reads past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			tag.putString(keyValues[i], keyValues[i + 1]);
		}
		return tag;
	}
}
