package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: the market and admin screens open through /ah; the state reaches the client. */
class MarketCommandsTest extends MarketTestBase {
	@Test
	void ahSendsThePlayerStateThatOpensTheScreen() {
		run(dev, "/ah");
		CompoundTag state = state(dev);
		assertTrue(state.getBoolean("open_ui"));
		assertFalse(state.getBoolean("admin"));
		assertEquals("Auction House", state.getString("title"));
		assertEquals("Player market ready", state.getString("message"));
		assertTrue(lastReceived(dev, com.melvatra.createauctionhouse.market.net.MarketStatePayload.class).forceOpen());
	}

	@Test
	void ahAdminOpensForAnOperatorAndIsRefusedOtherwise() {
		run(dev, "/ah admin");
		CompoundTag state = state(dev);
		assertTrue(state.getBoolean("open_ui"));
		assertTrue(state.getBoolean("admin"));

		List<String> chat = run(alex, "/ah admin");
		assertEquals(List.of("Permission denied"), chat);
		CompoundTag denied = state(alex);
		assertTrue(denied.getBoolean("close_ui"));
		assertTrue(denied.getBoolean("access_denied"));
	}
}
