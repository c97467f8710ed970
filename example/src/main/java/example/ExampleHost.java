/*
 * A command-line driver for a game with a server and a client in one process. The constructor
 * starts the mods, starts a server on the world folder, logs in the operator Dev and puts the
 * client into the world as Dev. main then feeds each input line to run, which splits off the first
 * word as a verb. A verb acts on the server player, on the client screen or on client input; a
 * line starting with a slash runs as a command, and anything else is reported as unknown. Failures
 * are printed, and queued payloads are delivered after each line.
 */
package example;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.NetworkRegistry;

/**
 * The host's part and no more: starts every mod through the stand-in loader, starts a server on
 * a world folder (argument, default run/), logs in the operator Dev and reads lines from standard
 * input until end of input, {@code stop} or the client quits. After each line the payloads that
 * line sent are delivered.
 */
public final class ExampleHost {
	private final MinecraftServer server;
	/**
	 * Logged-in players keyed by name; joining again under the same name replaces the entry.
	 */
	private final Map<String, ServerPlayer> players = new HashMap<>();
	private final Minecraft client = Minecraft.getInstance();

	/**
	 * The order matters: mods are started before the server, and Dev must be logged in before the
	 * client can join as Dev.
	 */
	private ExampleHost(Path folder) {
		ModLoader.start(Dist.CLIENT, folder);
		server = ModLoader.startServer(folder);
		// Gives Dev operator rights, so slash commands and permission checks pass for Dev.
		server.getPlayerList().op(PlayerList.offlineProfile("Dev"));
		join("Dev");
		client.joinWorld(server, players.get("Dev"));
	}

	public static void main(String[] args) throws IOException {
		ExampleHost host = new ExampleHost(Path.of(args.length > 0 ? args[0] : "run"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Reading stops when the client has quit (for example through Quit Game), when input ends,
		// or when the line is stop. The running check comes first, so no further line is read
		// after a quit.
		for (String line; host.client.isRunning() && (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
			if (!line.isBlank()) {
				System.out.println("> " + line.trim());
				try {
					// Every line acts as Dev unless the "as" verb names another player.
					host.run(host.players.get("Dev"), line.trim());
				} catch (RuntimeException e) {
					System.out.println("Cannot do that: " + e);
				}
				// Runs even after a failed line, so payloads that were sent before the failure
				// still arrive.
				NetworkRegistry.deliver();
			}
		}
		host.server.stopServer();
	}

	/**
	 * Writes the frame as a PNG image and returns the file name for printing. An I/O failure is
	 * rethrown unchecked so that the loop's handler reports it.
	 */
	private static String save(BufferedImage image, String file) {
		try {
			ImageIO.write(image, "png", new File(file));
			return file;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static BlockPos pos(String xyz) {
		// Expects exactly single spaces, as in "1 64 -3". A double space gives an empty word, and
		// parsing that fails.
		String[] p = xyz.trim().split(" ");
		return new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	/** The main-hand stack: count, name and tooltip lines. */
	private static String held(ServerPlayer player) {
		ItemStack stack = player.getMainHandItem();
		// The tooltip lines start with the item's name and are joined with " / ".
		return "holding " + (stack.isEmpty() ? "nothing" : stack.getCount() + " " + stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL).stream().map(Component::getString).collect(Collectors.joining(" / ")));
	}

	/** Fills the tab as opening the creative inventory does, with the client player's permission, and names its items. */
	private String fill(CreativeModeTab tab) {
		// Uses the client player's level-2 permission check, which the operator status given to
		// Dev satisfies. This needs the client to be in a world.
		tab.buildContents(new CreativeModeTab.ItemDisplayParameters(client.player.hasPermissions(2), client.player.level().registryAccess()));
		return tab.getDisplayName().getString() + ": " + tab.getDisplayItems().stream().map(stack -> stack.getHoverName().getString()).toList();
	}

	private void join(String name) {
		players.put(name, server.getPlayerList().login(name));
	}

	private void run(ServerPlayer actor, String line) {
		// Splits at the first space only, so rest keeps all later spaces.
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "join" -> join(rest);
			case "leave" -> server.getPlayerList().remove(players.remove(rest));
			// The format is "chat Name message"; the message keeps its spaces.
			case "chat" -> players.get(rest.split(" ", 2)[0]).connection.handleChat(rest.split(" ", 2)[1]);
			// The format is "dim Name dimension-id"; the player goes to 0.5, 64, 0.5 in that
			// dimension, which is the centre of block column 0, 0, facing yaw 0 and pitch 0.
			case "dim" -> players.get(rest.split(" ")[0]).teleportTo(server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(rest.split(" ")[1]))), 0.5, 64, 0.5, 0, 0);
			case "play" -> client.joinWorld(server, players.get(rest));
			// Any value except "off" turns sneaking on, including no value at all.
			case "sneak" -> actor.setShiftKeyDown(!rest.equals("off"));
			// Runs the rest of the line with the named player as actor; it can nest.
			case "as" -> run(players.get(rest.split(" ", 2)[0]), rest.split(" ", 2)[1]);
			case "tick" -> {
				// Runs the given number of steps, 1 when none is given; each step ticks the server
				// and then the client.
				for (int i = 0, n = rest.isEmpty() ? 1 : Integer.parseInt(rest); i < n; i++) {
					server.tickServer();
					client.tick();
				}
			}
			// The format is "hold item-id [count]", with a count of 1 when none is given.
			case "hold" -> { actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(rest.split(" ")[0])), rest.contains(" ") ? Integer.parseInt(rest.split(" ")[1]) : 1)); System.out.println(held(actor)); }
			case "drop" -> System.out.println("dropped " + actor.drop(true));
			// The format is "spawn entity-id x y z"; it prints the new entity's id for use with
			// interact.
			case "spawn" -> System.out.println("spawned entity " + BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(rest.split(" ")[0])).spawn(actor.serverLevel(), pos(rest.split(" ", 2)[1]), MobSpawnType.COMMAND).getId());
			case "interact" -> System.out.println(actor.gameMode.interact(actor.level().getEntity(Integer.parseInt(rest))) + ", " + held(actor));
			case "place", "use" -> System.out.println(actor.gameMode.useItemOn(pos(rest)) + ", block " + actor.level().getBlockState(pos(rest)).getBlock() + ", " + held(actor));
			case "break" -> System.out.println("broken " + actor.gameMode.destroyBlock(pos(rest)) + ", drops " + actor.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos(rest)).inflate(1)).stream().map(e -> e.getItem().getCount() + " " + e.getItem().getHoverName().getString()).toList());
			// Offers the held stack to the item handler of the block at the position, seen from
			// its top face, and puts whatever is left back in the hand.
			case "insert" -> { actor.setItemInHand(InteractionHand.MAIN_HAND, net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(actor.serverLevel().getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, pos(rest), net.minecraft.core.Direction.UP), actor.getMainHandItem(), false)); System.out.println(held(actor)); }
			case "creative" -> System.out.println(BuiltInRegistries.CREATIVE_MODE_TAB.getOptional(ResourceLocation.parse(rest)).map(this::fill).orElse("no creative tab " + rest));
			case "title" -> client.setScreen(new TitleScreen());
			// rest is the file name the current frame is saved under.
			case "screen" -> System.out.println("screen " + (client.screen == null ? "none" : client.screen.getClass().getName()) + " -> " + save(client.renderFrame(), rest));
			case "click" -> client.click(Double.parseDouble(rest.split(" ")[0]), Double.parseDouble(rest.split(" ")[1]));
			// Takes a key code and optional modifiers, which default to 0.
			case "key" -> client.pressKey(Integer.parseInt(rest.split(" ")[0]), rest.contains(" ") ? Integer.parseInt(rest.split(" ")[1]) : 0);
			case "type" -> client.typeText(rest);
			// Takes x, y and scroll amount, then an optional fourth number that defaults to 0.
			case "scroll" -> client.scroll(Double.parseDouble(rest.split(" ")[0]), Double.parseDouble(rest.split(" ")[1]), Double.parseDouble(rest.split(" ")[2]), rest.split(" ").length > 3 ? Integer.parseInt(rest.split(" ")[3]) : 0);
			default -> {
				if (line.startsWith("/")) {
					// Runs the whole line, slash included, as a command from the actor's command
					// source.
					server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(actor), line);
				} else {
					System.out.println("Unknown action: " + line);
				}
			}
		}
	}
}
