/*
 * Entry point the mod loader constructs once. It registers the server-side config spec under its
 * own file name, hooks network payload registration onto the mod bus, and subscribes the telemetry
 * lifecycle and command handlers to the game event bus. The static accessors give other code one
 * route to the shared event-log writer and the economy telemetry singleton.
 */
package com.rensalin;

import com.rensalin.command.AsmCommands;
import com.rensalin.config.AsmServerConfig;
import com.rensalin.economy.EconomyTelemetry;
import com.rensalin.network.AsmNetworking;
import com.rensalin.telemetry.EventLogWriter;
import com.rensalin.telemetry.TelemetryLifecycle;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(RensaLin.MOD_ID)
public final class RensaLin {
    public static final String MOD_ID = "advanced_server_metrics";
    public static final Logger LOGGER = LogUtils.getLogger();

    public RensaLin(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, AsmServerConfig.SPEC, "advanced_server_metrics-server.toml");

        modEventBus.addListener(AsmNetworking::register);

        NeoForge.EVENT_BUS.register(TelemetryLifecycle.INSTANCE);
        NeoForge.EVENT_BUS.register(AsmCommands.INSTANCE);

        LOGGER.info("{} initialized", MOD_ID);
    }

    /**
     * Delegates to the lifecycle singleton, so callers get whatever writer that singleton
     * currently holds.
     */
    public static EventLogWriter getEventLog() {
        return TelemetryLifecycle.INSTANCE.getWriter();
    }

    public static EconomyTelemetry economy() {
        return EconomyTelemetry.INSTANCE;
    }
}
