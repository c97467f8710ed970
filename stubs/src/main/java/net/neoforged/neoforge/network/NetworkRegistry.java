// Stand-in for NeoForge's network registry and the connection between the in-process client and
// the server: every payload is encoded with its stream codec and decoded on the other side before
// its handler runs, as on a real connection. As there, the other side handles a payload later, not
// inside the call that sent it: payloads wait in one queue, in order, until the host delivers them
// (the client and the server do before each input, frame and tick).
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
	private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
			IPayloadHandler<? extends CustomPacketPayload> handler, boolean toClient, boolean toServer, boolean optional) {
	}

	private static final Map<ResourceLocation, Entry> ENTRIES = new HashMap<>();
	private static final Map<ServerPlayer, List<CustomPacketPayload>> RECEIVED = new HashMap<>();
	private static final ArrayDeque<Runnable> QUEUE = new ArrayDeque<>();
	/** The server player the in-process client is logged in as; the client stand-in sets it. */
	private static Supplier<ServerPlayer> clientConnection = () -> null;
	/** The client's own player for a server player, or null where no client of that player runs here. */
	private static Function<ServerPlayer, Player> clientPlayer = player -> null;

	private NetworkRegistry() {
	}

	public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient, boolean toServer,
			boolean optional) {
		if (ENTRIES.putIfAbsent(type.id(), new Entry(codec, handler, toClient, toServer, optional)) != null) {
			throw new IllegalStateException("Payload " + type.id() + " registered twice");
		}
	}

	public static boolean hasChannel(CustomPacketPayload.Type<?> type) {
		return ENTRIES.containsKey(type.id());
	}

	public static void setClient(Supplier<ServerPlayer> connection, Function<ServerPlayer, Player> player) {
		clientConnection = connection;
		clientPlayer = player;
	}

	static ServerPlayer clientConnection() {
		ServerPlayer player = clientConnection.get();
		if (player == null) {
			throw new IllegalStateException("No client is connected");
		}
		return player;
	}

	static MinecraftServer server() {
		ServerPlayer player = clientConnection.get();
		return player == null ? null : player.server;
	}

	/** Every payload sent to this player's client, oldest first (also where no client runs here). */
	public static List<CustomPacketPayload> received(ServerPlayer player) {
		return RECEIVED.computeIfAbsent(player, p -> new ArrayList<>());
	}

	public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
		Entry entry = entry(payload, true);
		CustomPacketPayload decoded = roundTrip(entry, payload, player);
		received(player).add(decoded);
		QUEUE.add(() -> {
			Player client = clientPlayer.apply(player);
			if (client != null) {
				handle(entry, decoded, client, reply -> sendToServer(player, reply));
			}
		});
	}

	/**
	 * A menu opened on the server, sent to the player's client if one runs here: the client builds
	 * its own menu from the extra data (its slots show the same inventories, which this host
	 * shares between the sides) and shows the screen registered for the menu type.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void openMenu(ServerPlayer player, net.minecraft.world.inventory.AbstractContainerMenu menu, net.minecraft.network.chat.Component title,
			RegistryFriendlyByteBuf extraData) {
		Player client = clientPlayer.apply(player);
		if (client == null) {
			return;
		}
		net.minecraft.world.inventory.MenuType type = menu.getType();
		// The client menu is built and shown at once, not queued like payloads; on a real
		// connection the open-screen packet reaches the client later.
		net.minecraft.world.inventory.AbstractContainerMenu clientMenu = (net.minecraft.world.inventory.AbstractContainerMenu) type.create(menu.containerId, client.getInventory(), extraData);
		client.containerMenu = clientMenu;
		net.minecraft.client.gui.screens.MenuScreens.getScreenFactory(type).ifPresent(factory -> net.minecraft.client.Minecraft.getInstance().setScreen(
				((net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor) factory).create(clientMenu, client.getInventory(), title)));
	}

	/** A payload from the client of the given server player, handled on the server as that player. */
	public static void sendToServer(ServerPlayer from, CustomPacketPayload payload) {
		Entry entry = entry(payload, false);
		CustomPacketPayload decoded = roundTrip(entry, payload, from);
		QUEUE.add(() -> handle(entry, decoded, from, reply -> sendToClient(from, reply)));
	}

	/** Handles the waiting payloads on their side, oldest first, and those their handlers send in turn. */
	public static void deliver() {
		for (Runnable next; (next = QUEUE.poll()) != null; ) {
			next.run();
		}
	}

	private static Entry entry(CustomPacketPayload payload, boolean toClient) {
		Entry entry = ENTRIES.get(payload.type().id());
		if (entry == null || (toClient ? !entry.toClient() : !entry.toServer())) {
			throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the " + (toClient ? "client" : "server"));
		}
		return entry;
	}

	@SuppressWarnings("unchecked")
	private static CustomPacketPayload roundTrip(Entry entry, CustomPacketPayload payload, ServerPlayer player) {
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(player.server.registryAccess());
		((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buffer, payload);
		CustomPacketPayload decoded = entry.codec().decode(buffer);
		if (buffer.isReadable()) {
			throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
		}
		return decoded;
	}

	@SuppressWarnings("unchecked")
	private static void handle(Entry entry, CustomPacketPayload payload, Player player, java.util.function.Consumer<CustomPacketPayload> replies) {
		((IPayloadHandler<CustomPacketPayload>) entry.handler()).handle(payload, new IPayloadContext() {
			@Override
			public Player player() {
				return player;
			}

			@Override
			public void reply(CustomPacketPayload reply) {
				replies.accept(reply);
			}
		});
	}
}
