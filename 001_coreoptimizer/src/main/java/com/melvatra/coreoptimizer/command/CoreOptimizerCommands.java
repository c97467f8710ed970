/*
 * Builds the /coreoptimizer command tree for permission level 2 with two reports. status prints
 * the current config flags. metrics prints the summed counters, and its optional reset subcommand
 * clears them first. Both handlers build their text inside suppliers and return 1 to report a
 * single success to Brigadier.
 */
package com.melvatra.coreoptimizer.command;

import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;
import com.melvatra.coreoptimizer.metrics.OptimizerMetrics;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class CoreOptimizerCommands {
	private CoreOptimizerCommands() {
	}

	@SuppressWarnings("unchecked")
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The cast through a wildcard types the builder returned by requires as a
		// LiteralArgumentBuilder of CommandSourceStack so the subcommands below can attach to
		// root. The permission check sits on root, so it applies to every subcommand.
		LiteralArgumentBuilder<CommandSourceStack> root = (LiteralArgumentBuilder<CommandSourceStack>) (LiteralArgumentBuilder<?>)
				Commands.<CommandSourceStack>literal("coreoptimizer")
						.requires(source -> source.hasPermission(2));
		root.then(Commands.literal("status").executes(ctx -> status(ctx.getSource())));
		// Bare metrics only prints. metrics reset calls the same handler with reset true, which
		// clears the counters before printing, so the report then shows only what was counted
		// after the reset.
		root.then(Commands.<CommandSourceStack>literal("metrics")
				.executes(ctx -> metrics(ctx.getSource(), false))
				.then(Commands.literal("reset").executes(ctx -> metrics(ctx.getSource(), true))));
		dispatcher.register(root);
	}

	private static int status(CommandSourceStack source) {
		// Each config value is read when the message is built, so the report reflects the live
		// config. Passing false keeps the feedback from being broadcast to other operators.
		source.sendSuccess(() -> Component.literal(
				"[CoreOptimizer] flags"
						+ " lookMath=" + CoreOptimizerConfig.AI_FAST_LOOK_MATH.get()
						+ " passiveAi=" + CoreOptimizerConfig.AI_PASSIVE_GOAL_THROTTLE.get()
						+ " animalsOnly=" + CoreOptimizerConfig.AI_PASSIVE_ANIMALS_ONLY.get()
						+ " playerRange=" + CoreOptimizerConfig.AI_PASSIVE_PLAYER_RANGE.get()
						+ " interval=" + CoreOptimizerConfig.AI_PASSIVE_GOAL_INTERVAL.get()
						+ " indexedMerge=" + CoreOptimizerConfig.ITEM_INDEXED_MERGING.get()
						+ " aggregate=" + CoreOptimizerConfig.ITEM_AGGREGATION.get()
						+ " cheapFluid=" + CoreOptimizerConfig.ITEM_CHEAP_FLUID_MOVE.get()
						+ " dirtyCoalesce=" + CoreOptimizerConfig.BLOCK_ENTITY_DIRTY_COALESCING.get()), false);
		// A nonzero playerRange turns the passive throttle off for any mob near a non-spectator
		// player, which can make the feature look inactive while someone stands among the mobs.
		source.sendSuccess(() -> Component.literal(
				"[CoreOptimizer] note: passive AI does nothing while a non-spectator player is within playerRange of the mob"),
				false);
		return 1;
	}

	private static int metrics(CommandSourceStack source, boolean reset) {
		if (reset) {
			OptimizerMetrics.reset();
			source.sendSuccess(() -> Component.literal("[CoreOptimizer] metrics reset"), false);
		}
		source.sendSuccess(() -> Component.literal(
				"[CoreOptimizer] metrics"
						+ " fastAtan=" + OptimizerMetrics.FAST_ATAN_CALLS.sum()
						+ " aiLight=" + OptimizerMetrics.PASSIVE_AI_LIGHT_STEPS.sum()
						+ " itemMerges=" + OptimizerMetrics.ITEM_MERGES.sum()
						+ " itemsRemoved=" + OptimizerMetrics.ITEM_ENTITIES_REMOVED.sum()
						+ " cheapFluid=" + OptimizerMetrics.ITEM_CHEAP_FLUID_MOVES.sum()
						+ " dirtySkipped=" + OptimizerMetrics.BLOCK_ENTITY_DIRTY_MARKS_SKIPPED.sum()),
				false);
		return 1;
	}
}
