/*
 * Drives the mine menu and the HUD through the in-process client, joined to the shared server from
 * the base class. Each test logs in a player under a new name and joins the client to the world.
 * It opens the menu by command or by key and clicks at the centres of button rectangles. Payloads
 * from a click are delivered at once, so the server's reply has already refreshed the screen when
 * the next assertion reads it. Assertions read the node tree as labels and bracketed captions, the
 * client state from MineClientState and the server profile, and check that both sides agree. Ore
 * and money are granted through admin commands run as the operator dev.
 */
package com.talrafen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.core.node.LabelNode;
import com.melvatra.moderngui.layout.ScrollLayoutNode;
import com.melvatra.moderngui.widget.ButtonNode;
import com.talrafen.TalraFenServices;
import com.talrafen.TalraFenTestBase;
import com.talrafen.client.screen.MineMenuScreen;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.mine.MineLayout;
import com.talrafen.mine.WorldEditMineBuilder;
import com.talrafen.network.MineMenuActionPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.NetworkRegistry;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The mine menu on the in-process client, opened by command and key, each action a
 * click that goes to the server as a payload and comes back as the refreshed screen; the HUD.
 * Every test plays as a new player (a fresh profile) whose client has joined the world.
 */
class MineMenuClientTest extends TalraFenTestBase {
	/**
	 * The counter is static and shared across tests, so each login gets a new name and so a new
	 * profile.
	 */
	private static int players;
	private final Minecraft client = Minecraft.getInstance();
	private ServerPlayer player;

	@BeforeEach
	void joinAsNewPlayer() {
		// Closes any screen a previous test left open before the new player joins.
		client.setScreen(null);
		player = server.getPlayerList().login("Miner" + ++players);
		client.joinWorld(server, player);
	}

	/**
	 * Server and client tick in step, so a request sent on one client tick is handled on the next
	 * server tick.
	 */
	private void tickWithClient(int n) {
		for (int i = 0; i < n; i++) {
			server.tickServer();
			client.tick();
		}
	}

	private MineMenuScreen menu() {
		// Fails the test unless the client's current screen is the mine menu, and returns that
		// menu.
		return assertInstanceOf(MineMenuScreen.class, client.screen);
	}

	/**
	 * Walks depth-first with each parent before its children, so texts and button lookups follow
	 * the tree order.
	 */
	private static void walk(UiNode node, List<UiNode> out) {
		out.add(node);
		for (UiNode child : node.children()) {
			walk(child, out);
		}
	}

	private List<UiNode> nodes() {
		List<UiNode> out = new ArrayList<>();
		walk(menu().root(), out);
		return out;
	}

	/** The labels and button captions the open menu shows. */
	private List<String> texts() {
		List<String> out = new ArrayList<>();
		for (UiNode node : nodes()) {
			if (node instanceof LabelNode label) {
				out.add(label.text().getString());
			} else if (node instanceof ButtonNode button) {
				// Captions are bracketed, so a button and a label with the same words can be told
				// apart.
				out.add("[" + button.label().getString() + "]");
			}
		}
		return out;
	}

	private ButtonNode button(String caption) {
		// Takes the first button in tree order whose caption matches exactly; the error lists
		// every text shown.
		return nodes().stream()
				.filter(n -> n instanceof ButtonNode b && b.label().getString().equals(caption))
				.map(ButtonNode.class::cast)
				.findFirst()
				.orElseThrow(() -> new AssertionError("no button " + caption + " in " + texts()));
	}

	/** A left click at the middle of a rectangle of the menu (logical units) through the client; the payloads it sent are then delivered, as the host does. */
	private void click(UiBounds bounds) {
		// The client takes window coordinates, so the logical centre is divided by the real GUI
		// scale.
		double scale = menu().guiScale().realGuiScale();
		client.click((bounds.x() + bounds.width() / 2.0) / scale, (bounds.y() + bounds.height() / 2.0) / scale);
		// Delivers at once, so the server's refreshed screen is in place before the next read.
		NetworkRegistry.deliver();
	}

	private void click(String caption) {
		click(button(caption).bounds());
	}

	/** The shell under the tutorial card (or the whole tree once the tutorial is gone). */
	private UiNode shell() {
		UiNode root = menu().root();
		return root.children().size() == 2 ? root.children().get(1) : root;
	}

	/** Clicks a sidebar tab: 0 Bag, 1 Pickaxe, 2 Progression, 3 Mines, 4 Stats. */
	private void tab(int index) {
		click(shell().children().get(index).bounds());
	}

	/** Turns the wheel over the tab's content until it stops (the tier selector is below the ore list). */
	private void scrollToEnd() {
		// Child 6 is the content area, after the five tabs and the close button. The wheel turns
		// -20 at a point 20 units inside its top-left corner.
		UiBounds content = shell().children().get(6).bounds();
		double scale = menu().guiScale().realGuiScale();
		client.scroll((content.x() + 20) / scale, (content.y() + 20) / scale, -20);
	}

	private void openMenuSkippingTutorial() {
		run(player, "/mine");
		// Skip removes the tutorial card, so shell() reads the root itself.
		click("Skip");
	}

	private String name() {
		return player.getGameProfile().getName();
	}

	@Test
	void mineCommandOpensTheMenuWithItsTabs() {
		run(player, "/mine");
		assertTrue(texts().contains("Quick Tutorial"));
		click("Skip");
		assertFalse(texts().contains("Quick Tutorial"));
		assertEquals(7, shell().children().size(), "five tabs, the close button and the content");
		assertTrue(texts().contains("Backpack Fill 0 / 64"), texts().toString());

		tab(1);
		assertTrue(texts().contains("Pickaxes"));
		assertTrue(texts().contains("[Using]"), "the starting pickaxe is in use");
		tab(2);
		assertTrue(texts().containsAll(List.of("Backpack Upgrades", "Skills")));
		tab(3);
		assertTrue(texts().contains("Tier 1 possible ores"));
		tab(4);
		assertTrue(texts().containsAll(List.of("Activity", "No sold materials yet.")));

		// The panel fills the root and spans 60% of the window. A pixel inside it must differ from
		// one in the window corner, which shows it was painted.
		BufferedImage frame = client.renderFrame();
		UiBounds panel = menu().panelBounds();
		assertEquals(768, panel.width(), "60% of the 1280 px window");
		assertEquals(menu().root().bounds(), panel);
		assertTrue(frame.getRGB(panel.x() + 10, panel.y() + 60) != frame.getRGB(5, 5), "the panel is painted");

		click(button("X").bounds());
		assertNull(client.screen);
	}

	@Test
	void keyMOpensTheMenu() {
		// The key press only queues the open request. One client tick sends it and the next server
		// tick answers, so the menu appears after the second tickWithClient.
		client.pressKey(GLFW.GLFW_KEY_M, 0);
		assertNull(client.screen, "the request goes out on the client tick");
		tickWithClient(1);
		assertNull(client.screen, "the server handles it on its next tick");
		tickWithClient(1);
		menu();
	}

	@Test
	void sellAllSellsTheBackpack() {
		// The admin grants 20 coal ore into the new player's bag, which shows as 20 of 64.
		run(dev, "/mine admin ore " + name() + " minecraft:coal_ore 20");
		run(player, "/mine tpback");
		openMenuSkippingTutorial();
		assertTrue(texts().contains("Backpack Fill 20 / 64"), texts().toString());
		long before = MineClientState.state().balance();

		// Selling everything leaves nothing, so the button turns disabled. The client balance must
		// then match the server profile's balance.
		click("Sell All Backpack");

		assertTrue(MineClientState.state().balance() > before, "the balance on the screen rose");
		assertTrue(texts().contains("Backpack Fill 0 / 64"), texts().toString());
		assertFalse(button("Sell All Backpack").isEnabled());
		assertEquals(MineClientState.state().balance(), TalraFenServices.profiles().getOrCreate(player.getUUID()).balance());
	}

	@Test
	void pickaxeTabBuysAPickaxeAndTogglesAnEnchant() {
		// 100000 covers the 250 stone pickaxe and the enchant bought below.
		run(dev, "/mine admin money " + name() + " 100000");
		openMenuSkippingTutorial();
		tab(1);

		click("Buy: $250");
		assertTrue(texts().contains("[Use]"), "the stone pickaxe is bought and in use, the wooden one offers Use: " + texts());
		assertTrue(texts().contains("Enchantments  0/1 active"), texts().toString());

		// the first enchant row's upgrade arrow (right edge of the row)
		ScrollLayoutNode enchants = nodes().stream()
				.filter(n -> n instanceof ScrollLayoutNode s && s.children().getFirst() instanceof LabelNode l
						&& l.text().getString().startsWith("Enchantments"))
				.map(ScrollLayoutNode.class::cast).findFirst().orElseThrow();
		// Child 2 is the first enchant row, after the header label. Its upgrade arrow is a 28 x 28
		// square, 8 in from the row's right edge and 4 down from its top.
		UiBounds row = enchants.children().get(2).bounds();
		click(new UiBounds(row.right() - 8 - 28, row.y() + 4, 28, 28));
		assertTrue(texts().contains("Enchantments  1/1 active"), "bought and active: " + texts());
		// Disable and Enable switch the bought enchant off and on, and the active count follows.
		click("Disable");
		assertTrue(texts().contains("Enchantments  0/1 active"), texts().toString());
		click("Enable");
		assertTrue(texts().contains("Enchantments  1/1 active"), texts().toString());

		// The count follows the pickaxe in use, and the wooden one shows 0 slots.
		click("Use");
		assertEquals("talrafen:wood_pickaxe", MineClientState.state().pickaxe().id(), "back to the wooden pickaxe");
		assertTrue(texts().contains("Enchantments  0/0 active"), texts().toString());
	}

	@Test
	void rankUpIsRefusedWithoutMoneyAndAcceptedWithIt() {
		// the block threshold of tier 2 as already mined (mining itself is TalraFenJobsTest's)
		TalraFenServices.profiles().getOrCreate(player.getUUID()).setLifetimeBlocksMined(150);
		openMenuSkippingTutorial();
		tab(3);
		// A click on the disabled button does nothing. The raw rank_up payload sent right after it
		// checks that the server refuses too, not only the client.
		assertFalse(button("Rank Up").isEnabled());
		click("Rank Up");
		PacketDistributor.sendToServer(new MineMenuActionPayload("rank_up", ""));
		NetworkRegistry.deliver();
		assertEquals(1, MineClientState.state().rankTier(), "refused without money");

		// 1350 is exactly the tier 2 cost, so the balance ends at 0.
		run(dev, "/mine admin money " + name() + " 1350");
		assertTrue(button("Rank Up").isEnabled(), "the open menu refreshed with the money");
		int before = player.receivedMessages().size();
		click("Rank Up");
		assertEquals(2, MineClientState.state().rankTier());
		assertEquals(0, MineClientState.state().balance());
		assertTrue(player.receivedMessages().subList(before, player.receivedMessages().size()).stream()
				.anyMatch(m -> m.getString().equals("Tier 2 unlocked. Preparing mine generation...")));
	}

	@Test
	void minesTabEntersATier() {
		// Tier 1's plot built, as an admin's reset does.
		if (!WorldEditMineBuilder.isReady(1)) {
			TalraFenConfig.setGenerationEnabled(true);
			run(dev, "/mine admin reset 1");
			for (int i = 0; i < 300 && !WorldEditMineBuilder.isReady(1); i++) {
				server.tickServer();
			}
		}
		openMenuSkippingTutorial();
		tab(3);
		scrollToEnd();
		// The button must lie fully inside the content area, or the centre click could land
		// outside it.
		assertTrue(button("Next Tier").bounds().bottom() <= shell().children().get(6).bounds().bottom(), "scrolled into view");
		click("Next Tier");
		assertTrue(texts().contains("Tier 2 possible ores"));
		scrollToEnd();
		// Tier 2 can be viewed but not entered at rank 1.
		assertFalse(button("Enter Tier 2").isEnabled(), "tier 2 is not unlocked");
		click("Prev Tier");
		scrollToEnd();
		int before = player.receivedMessages().size();
		// One tickWithClient runs before the messages and position are read, and the player ends
		// at tier 1's spawn.
		click("Enter Tier 1");
		tickWithClient(1);
		assertEquals(List.of("Mine ready. Walk north to mine, return south to the oak strip to sell."),
				player.receivedMessages().subList(before, player.receivedMessages().size()).stream().map(Component::getString).toList());
		assertEquals(new MineLayout(1).spawnPos(), player.blockPosition());
	}

	@Test
	void tutorialNextAndSkip() {
		run(player, "/mine");
		// Next moves to the bag card, and Skip closes the tutorial and is stored on the server
		// profile.
		assertTrue(texts().contains("Open Shop to buy upgrades, then mine blocks. Loot goes into your virtual bag."));
		click("Next");
		assertTrue(texts().contains("You have items in your bag. Check the Bag tab to view counts and fill level."), texts().toString());
		click("Skip");
		assertFalse(texts().contains("Quick Tutorial"));
		assertTrue(TalraFenServices.profiles().getOrCreate(player.getUUID()).tutorialSkipped());
	}

	/** GuiGraphics that also keeps the text it is asked to draw. */
	private static final class RecordingGraphics extends GuiGraphics {
		/**
		 * Collects every string drawn, in draw order.
		 */
		private final List<String> texts = new ArrayList<>();

		RecordingGraphics() {
			super(new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB), 2);
		}

		@Override
		public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
			texts.add(text.getString());
			return super.drawString(font, text, x, y, color, shadow);
		}
	}

	private List<String> hud() {
		RecordingGraphics graphics = new RecordingGraphics();
		// Posting the render event makes the HUD draw into the recording graphics, so its text can
		// be read without pixels.
		NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
		return graphics.texts;
	}

	@Test
	void hudSidebarShowsBagFillAndMoney() {
		// A new player's client has no synced state yet, so the HUD draws nothing.
		assertTrue(hud().isEmpty(), "nothing before the first sync");
		run(dev, "/mine admin ore " + name() + " minecraft:coal_ore 20");
		run(dev, "/mine admin money " + name() + " 500");

		List<String> hud = hud();
		// Bag fill is drawn as separate strings for the label, the count and the capacity.
		assertTrue(hud.containsAll(List.of("TalraFen", "Bag: ", "20", "/64", "$500", "Tier: 1", "/mine for UI")), hud.toString());
		// The +20 pickup pop-up for the granted ore is drawn before the sidebar.
		assertEquals("+20", hud.getFirst(), "the pickup pop-up comes first: " + hud);
		BufferedImage frame = client.renderFrame();
		// The sidebar's logical coordinates are doubled to find the frame pixel.
		assertEquals(0xFFFFFF44, frame.getRGB(2 * 20, 2 * 24), "the sidebar's border on the frame");

		// 24 ticks outlast the pop-up.
		tickWithClient(24);
		assertFalse(hud().contains("+20"), "the pop-up faded out");
		run(player, "/mine");
		assertTrue(hud().isEmpty(), "no sidebar over the menu");
	}
}
