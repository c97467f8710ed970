/*
 * Common entry point that the mod loader constructs with the mod event bus. The constructor
 * registers blocks, items, block entity types and market networking on that bus. It then attaches
 * game-event listeners to the global NeoForge bus for commands, player login and logout, the
 * server tick and tab-list name formatting. The MOD_ID and LOGGER constants are shared by the rest
 * of the mod.
 */
package com.melvatra.createauctionhouse;

import com.melvatra.createauctionhouse.command.AHCommands;
import com.melvatra.createauctionhouse.init.AHBlockEntities;
import com.melvatra.createauctionhouse.init.AHBlocks;
import com.melvatra.createauctionhouse.init.AHItems;
import com.melvatra.createauctionhouse.market.net.MarketNetworking;
import com.melvatra.createauctionhouse.market.platform.MarketPlatformEvents;
import com.melvatra.createauctionhouse.market.service.MarketManager;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(CreateAuctionHouseMod.MOD_ID)
public final class CreateAuctionHouseMod {
    public static final String MOD_ID = "create_auction_house";
    public static final Logger LOGGER = LogUtils.getLogger();

    public CreateAuctionHouseMod(IEventBus modBus) {
        // Sets a JVM-wide system property before any registration runs; it stays in effect for the
        // whole process.
        System.setProperty("moderngui.descriptor.enforce.silent", "true");
        AHBlocks.register(modBus);
        AHItems.register(modBus);
        AHBlockEntities.register(modBus);
        MarketNetworking.register(modBus);

        // These listeners go on NeoForge.EVENT_BUS, not modBus, because they handle game events
        // rather than mod lifecycle events.
        NeoForge.EVENT_BUS.addListener(AHCommands::register);
        NeoForge.EVENT_BUS.addListener(MarketManager::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(MarketManager::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(MarketManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(MarketPlatformEvents::onTabListNameFormat);
    }
}
