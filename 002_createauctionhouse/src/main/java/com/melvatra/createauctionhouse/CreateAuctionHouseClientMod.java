/*
 * Client-only entry point, loaded only on the client distribution. It makes sure the client config
 * paths exist, then starts the client event handlers, in that order.
 */
package com.melvatra.createauctionhouse;

import com.melvatra.createauctionhouse.client.ClientModEvents;
import com.melvatra.createauctionhouse.client.config.CreateAuctionHouseClientConfigPaths;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

@Mod(value = CreateAuctionHouseMod.MOD_ID, dist = Dist.CLIENT)
public final class CreateAuctionHouseClientMod {
    public CreateAuctionHouseClientMod() {
        CreateAuctionHouseClientConfigPaths.ensureExists();
        ClientModEvents.init();
    }
}
