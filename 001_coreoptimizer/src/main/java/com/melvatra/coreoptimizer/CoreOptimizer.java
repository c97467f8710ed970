/*
 * Wires the mod into NeoForge when the loader constructs it. Attachment types go on the mod bus,
 * the common config spec is registered, and metrics and the item section index are initialized. A
 * game-bus listener then adds the command tree whenever the server gathers commands. All of this
 * static setup runs once here, before any world ticks.
 */
package com.melvatra.coreoptimizer;

import com.melvatra.coreoptimizer.command.CoreOptimizerCommands;
import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;
import com.melvatra.coreoptimizer.item.ItemAggregateAttachments;
import com.melvatra.coreoptimizer.item.ItemSectionIndex;
import com.melvatra.coreoptimizer.metrics.OptimizerMetrics;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

/**
 * Mod entry point: registers attachments, the common config, metrics, the item
 * section index and the {@code /coreoptimizer} command.
 */
@Mod(CoreOptimizer.MOD_ID)
public final class CoreOptimizer {
	public static final String MOD_ID = "coreoptimizer";
	public static final Logger LOGGER = LogUtils.getLogger();

	public CoreOptimizer(IEventBus modBus, ModContainer container) {
		ItemAggregateAttachments.ATTACHMENT_TYPES.register(modBus);
		container.registerConfig(ModConfig.Type.COMMON, CoreOptimizerConfig.SPEC);
		OptimizerMetrics.initialize();
		ItemSectionIndex.initialize();
		// Registered on the game event bus instead of modBus, because RegisterCommandsEvent is
		// fired there each time the command tree is rebuilt.
		NeoForge.EVENT_BUS.addListener(CoreOptimizer::onRegisterCommands);
		LOGGER.info("Core Optimizer initialized");
	}

	private static void onRegisterCommands(RegisterCommandsEvent event) {
		CoreOptimizerCommands.register(event.getDispatcher());
	}
}
