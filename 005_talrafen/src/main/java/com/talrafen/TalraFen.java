/*
 * Mod entry point that the loader constructs once, handing it the mod event bus. The constructor
 * registers the common config spec, bootstraps the static services, registers network payloads on
 * the mod bus, then puts six handler objects on the game event bus and logs a summary. The order
 * matters: the services exist before any handler can run.
 */
package com.talrafen;

import com.talrafen.command.TalraFenCommands;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.event.BlockBreakHandler;
import com.talrafen.event.HungerGuard;
import com.talrafen.event.InventoryGuard;
import com.talrafen.event.MineBuildHandler;
import com.talrafen.event.PlayerJoinHandler;
import com.talrafen.network.MineNetworking;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(TalraFen.MOD_ID)
public final class TalraFen {
    public static final String MOD_ID = "talrafen";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Mine size in chunks per side. */
    public static final int MINE_CHUNK_SIZE = 5;

    /**
     * Number of mine tiers, counted from 1. Shutdown sync loops over 1..TIER_COUNT, and the client
     * clamps the mine preview tier to it.
     */
    public static final int TIER_COUNT = 10;

    public TalraFen(IEventBus modBus) {
        // Register config before the services are bootstrapped.
        ModLoadingContext.get()
                .getActiveContainer()
                .registerConfig(ModConfig.Type.COMMON, TalraFenConfig.SPEC);

        // Core services and static registries
        TalraFenServices.bootstrap();

        // Networking (payload registration)
        MineNetworking.register(modBus);

        // Runtime event wiring
        NeoForge.EVENT_BUS.register(new BlockBreakHandler());
        // Each handler is a fresh instance registered on the game bus rather than the mod bus.
        NeoForge.EVENT_BUS.register(new PlayerJoinHandler());
        NeoForge.EVENT_BUS.register(new InventoryGuard());
        NeoForge.EVENT_BUS.register(new HungerGuard());
        NeoForge.EVENT_BUS.register(new MineBuildHandler());
        NeoForge.EVENT_BUS.register(new TalraFenCommands());

        LOGGER.info("{} ready ({} tiers, {}x{} chunk mines)",
                MOD_ID,
                TIER_COUNT,
                MINE_CHUNK_SIZE, MINE_CHUNK_SIZE);
    }
}
