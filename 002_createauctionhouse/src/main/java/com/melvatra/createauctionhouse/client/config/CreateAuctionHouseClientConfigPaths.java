/*
 * Builds the mod's own folder path under the loader's config directory and creates that folder on
 * demand. A failure to create it is logged as a warning and is not thrown.
 */
package com.melvatra.createauctionhouse.client.config;

import com.melvatra.createauctionhouse.CreateAuctionHouseMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class CreateAuctionHouseClientConfigPaths {
    private static final String CONFIG_DIR_NAME = "create_auction_house";

    private CreateAuctionHouseClientConfigPaths() {
    }

    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve(CONFIG_DIR_NAME);
    }

    /**
     * Can be called repeatedly, since createDirectories does not fail when the folder already
     * exists. If creation fails, the caller carries on with only the logged warning.
     */
    public static void ensureExists() {
        try {
            Files.createDirectories(root());
        } catch (IOException e) {
            CreateAuctionHouseMod.LOGGER.warn("Failed to create Create Auction House config directory {}", root(), e);
        }
    }
}
