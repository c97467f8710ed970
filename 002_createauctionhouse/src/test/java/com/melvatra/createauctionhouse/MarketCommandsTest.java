/*
 * Checks the common start and the /ah command. The start must register the three network payloads,
 * the ah command root, and the mod's blocks and items. /ah must send the player the state that
 * opens the market screen, and /ah admin must open the admin screen for an operator and refuse
 * anyone else.
 */
package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melvatra.createauctionhouse.market.net.ClientActionPayload;
import com.melvatra.createauctionhouse.market.net.ClientToastPayload;
import com.melvatra.createauctionhouse.market.net.MarketStatePayload;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The common start, and the market and admin screens opening through /ah. */
class MarketCommandsTest extends MarketTestBase {
	@Test
	void commonStartRegistersPayloadsCommandsBlocksAndItems() {
		assertTrue(NetworkRegistry.hasChannel(ClientActionPayload.TYPE));
		assertTrue(NetworkRegistry.hasChannel(MarketStatePayload.TYPE));
		assertTrue(NetworkRegistry.hasChannel(ClientToastPayload.TYPE));
		assertTrue(server.getCommands().getDispatcher().getRoot().getChild("ah") != null);
		// Each of the four names must exist both as a block and as an item; the id is passed as
		// the failure message so a failure names the missing one.
		for (String id : List.of("auction_house", "exchange_item_node", "exchange_fluid_node", "exchange_su_node")) {
			assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("create_auction_house", id)), id);
			assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("create_auction_house", id)), id);
		}
		// The stress unit is checked only as an item.
		assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("create_auction_house", "stress_unit")));
	}

	@Test
	void ahSendsThePlayerStateThatOpensTheScreen() {
		run(dev, "/ah");
		// The state the server sent after the command must open the player market, not the admin
		// view, and carry the title and ready message.
		CompoundTag state = state(dev);
		assertTrue(state.getBoolean("open_ui"));
		assertFalse(state.getBoolean("admin"));
		assertEquals("Auction House", state.getString("title"));
		assertEquals("Player market ready", state.getString("message"));
		// The last market state payload dev received must also force the screen open.
		assertTrue(lastReceived(dev, MarketStatePayload.class).forceOpen());
	}

	@Test
	void ahAdminOpensForAnOperatorAndIsRefusedOtherwise() {
		run(dev, "/ah admin");
		CompoundTag state = state(dev);
		assertTrue(state.getBoolean("open_ui"));
		assertTrue(state.getBoolean("admin"));

		// Alex's only chat line is the refusal, and the state he receives closes any open screen
		// and flags that access was denied.
		List<String> chat = run(alex, "/ah admin");
		assertEquals(List.of("Permission denied"), chat);
		CompoundTag denied = state(alex);
		assertTrue(denied.getBoolean("close_ui"));
		assertTrue(denied.getBoolean("access_denied"));
	}
}
