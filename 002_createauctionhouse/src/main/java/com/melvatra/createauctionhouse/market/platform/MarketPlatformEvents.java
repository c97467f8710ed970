/*
 * Forwards each tab-list name event for a server-side player to the display adapter of that
 * server's market runtime. A name set through updateTabDisplay then replaces the default name.
 */
package com.melvatra.createauctionhouse.market.platform;

import com.melvatra.createauctionhouse.market.service.MarketManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class MarketPlatformEvents {
    private MarketPlatformEvents() {
    }

    @SubscribeEvent
    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.server == null) {
            return;
        }
        MarketManager.marketRuntime(player.server).playerDisplayAdapter.onTabListNameFormat(event);
    }
}
