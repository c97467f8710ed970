package com.melvatra.createauctionhouse;

import com.melvatra.createauctionhouse.market.service.MarketManager;
import org.junit.jupiter.api.Test;

class ScratchTest extends MarketTestBase {
	@Test
	void dump() {
		run(dev, "/ah");
		var st = MarketManager.marketRuntime(server).state;
		System.out.println("AUCTION " + st.auctionSettings());
		System.out.println("ORDER " + st.orderSettings());
		System.out.println("ADMIN " + st.adminSettings());
		System.out.println("FEATURES " + st.featureSettings());
		System.out.println("SHOP " + st.serverShopItems().keySet());
		System.out.println("SELL " + st.serverSellItems().keySet());
		System.out.println("EXCH " + st.exchangeStates().keySet());
		System.out.println("DAILY " + st.dailyRewardSettings());
		System.out.println("STATE KEYS " + state(dev).getAllKeys());
		System.out.println("TABS " + state(dev).get("tabs"));
		System.out.println("ACTIONS " + state(dev).get("actions"));
		System.out.println("WALLET dev " + wallet(dev).getBalance() + " alex " + wallet(alex).getBalance());
		System.out.println("RECEIVED alex " + net.neoforged.neoforge.network.NetworkRegistry.received(alex));
	}
}
