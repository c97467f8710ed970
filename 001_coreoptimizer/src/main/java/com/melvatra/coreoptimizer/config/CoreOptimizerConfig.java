/*
 * Declares the common config spec in one static initializer. Each builder.push opens a section
 * (ai, droppedItems, blockEntities) and the matching pop closes it, so values defined between the
 * two belong to that section. SPEC can only be built after every value is defined, which is why
 * build comes last. debugMetrics is defined after the final pop and so sits at the top level.
 */
package com.melvatra.coreoptimizer.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CoreOptimizerConfig {
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.BooleanValue AI_FAST_LOOK_MATH;
	public static final ModConfigSpec.IntValue AI_ATAN_TABLE_BITS;
	public static final ModConfigSpec.BooleanValue AI_PASSIVE_GOAL_THROTTLE;
	public static final ModConfigSpec.IntValue AI_PASSIVE_GOAL_INTERVAL;
	public static final ModConfigSpec.BooleanValue AI_PASSIVE_ANIMALS_ONLY;
	public static final ModConfigSpec.DoubleValue AI_PASSIVE_PLAYER_RANGE;
	public static final ModConfigSpec.BooleanValue ITEM_INDEXED_MERGING;
	public static final ModConfigSpec.BooleanValue ITEM_AGGREGATION;
	public static final ModConfigSpec.IntValue ITEM_MAX_AGGREGATE_QUANTITY;
	public static final ModConfigSpec.DoubleValue ITEM_MERGE_RADIUS;
	public static final ModConfigSpec.BooleanValue ITEM_CHEAP_FLUID_MOVE;
	public static final ModConfigSpec.DoubleValue ITEM_CHEAP_FLUID_MAX_HORIZONTAL_SPEED_SQR;
	public static final ModConfigSpec.DoubleValue ITEM_CHEAP_FLUID_MAX_VERTICAL_SPEED;
	public static final ModConfigSpec.BooleanValue BLOCK_ENTITY_DIRTY_COALESCING;
	public static final ModConfigSpec.BooleanValue DEBUG_METRICS;

	static {
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

		builder.comment("Direct AI hot-path replacements.").push("ai");
		AI_FAST_LOOK_MATH = builder
				.comment("Replace LookControl atan2 calls with a precomputed lookup table.")
				.define("fastLookMath", true);
		AI_ATAN_TABLE_BITS = builder
				.comment("Lookup table resolution. 8 = 256x256 entries. Requires restart.")
				.defineInRange("atanTableBits", 8, 6, 10);
		AI_PASSIVE_GOAL_THROTTLE = builder
				.comment("Throttle full goal evaluation for idle passive mobs (pen farms). "
						+ "Fails closed to vanilla when fighting, in love, leashed, or near players.")
				.define("passiveGoalThrottle", true);
		AI_PASSIVE_GOAL_INTERVAL = builder
				.comment("Run a full serverAiStep every N ticks while throttling. "
						+ "Higher = cheaper, less responsive wander/eat.")
				.defineInRange("passiveGoalInterval", 4, 2, 20);
		AI_PASSIVE_ANIMALS_ONLY = builder
				.comment("When true, only Animal subclasses are throttled. Monsters always use vanilla AI.")
				.define("passiveThrottleAnimalsOnly", true);
		AI_PASSIVE_PLAYER_RANGE = builder
				.comment("If a player is within this distance, throttle is disabled (0 = ignore players). "
						+ "Standing inside a pen with 24 will make passive AI look like a no-op.")
				.defineInRange("passiveThrottlePlayerRange", 0.0, 0.0, 128.0);
		builder.pop();

		builder.comment("Dropped item entity optimizations.").push("droppedItems");
		ITEM_INDEXED_MERGING = builder
				.comment("Replace repeated nearby-entity scans with a section-local item index.")
				.define("indexedMerging", true);
		ITEM_AGGREGATION = builder
				.comment("Represent more than one legal stack inside a single ItemEntity while exposing legal stacks externally.")
				.define("aggregation", true);
		ITEM_MAX_AGGREGATE_QUANTITY = builder
				.comment("Maximum logical quantity represented by one dropped item entity.")
				.defineInRange("maximumAggregateQuantity", 1024, 64, 1_000_000);
		ITEM_MERGE_RADIUS = builder
				.comment("Maximum distance for indexed item merging. Vanilla-like default is 0.5 blocks.")
				.defineInRange("mergeRadius", 0.5D, 0.1D, 4.0D);
		ITEM_CHEAP_FLUID_MOVE = builder
				.comment("Skip full Entity.collide for ItemEntities with tiny motion in fluid. "
						+ "Falls back to vanilla move when crossing blocks or moving fast.")
				.define("cheapFluidMove", true);
		ITEM_CHEAP_FLUID_MAX_HORIZONTAL_SPEED_SQR = builder
				.comment("Maximum horizontal speed squared for cheap fluid move (0.0025 ~= 0.05 blocks/tick).")
				.defineInRange("cheapFluidMaxHorizontalSpeedSqr", 0.0025, 0.0001, 0.25);
		ITEM_CHEAP_FLUID_MAX_VERTICAL_SPEED = builder
				.comment("Maximum |vertical| speed for cheap fluid move.")
				.defineInRange("cheapFluidMaxVerticalSpeed", 0.08, 0.01, 1.0);
		builder.pop();

		builder.comment("Block entity infrastructure optimizations.").push("blockEntities");
		BLOCK_ENTITY_DIRTY_COALESCING = builder
				.comment("Collapse repeated BlockEntity.setChanged calls from the same BE during one game tick. "
						+ "Default OFF: under Create-heavy packs this cancels later comparator/neighbor pulses "
						+ "after an early dirty mark and can raise MSPT. Safe only when setChanged is truly redundant noise.")
				.define("coalesceDirtyMarks", false);
		builder.pop();

		DEBUG_METRICS = builder
				.comment("Collect low-overhead counters for validation and profiling.")
				.define("debugMetrics", false);

		SPEC = builder.build();
	}

	private CoreOptimizerConfig() {
	}
}
