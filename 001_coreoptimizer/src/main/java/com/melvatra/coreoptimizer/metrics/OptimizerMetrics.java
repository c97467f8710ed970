/*
 * Process-wide counters that the mixins bump as optimizations fire, such as look-math calls in
 * LookControlMixin and light AI steps in MobServerAiStepMixin. LongAdder lets many threads
 * increment without contention.
 */
package com.melvatra.coreoptimizer.metrics;

import java.util.concurrent.atomic.LongAdder;

public final class OptimizerMetrics {
    public static final LongAdder FAST_ATAN_CALLS = new LongAdder();
    public static final LongAdder PASSIVE_AI_LIGHT_STEPS = new LongAdder();
    public static final LongAdder ITEM_MERGES = new LongAdder();
    public static final LongAdder ITEM_ENTITIES_REMOVED = new LongAdder();
    public static final LongAdder ITEM_CHEAP_FLUID_MOVES = new LongAdder();
    public static final LongAdder BLOCK_ENTITY_DIRTY_MARKS_SKIPPED = new LongAdder();

    private OptimizerMetrics() {
    }

    public static void initialize() {
    }

    public static void increment(LongAdder counter) {
        counter.increment();
    }

    /**
     * Zeroes all six counters one at a time; increments racing with this call can survive, since
     * LongAdder.reset is only exact when no updates run concurrently.
     */
    public static void reset() {
        FAST_ATAN_CALLS.reset();
        PASSIVE_AI_LIGHT_STEPS.reset();
        ITEM_MERGES.reset();
        ITEM_ENTITIES_REMOVED.reset();
        ITEM_CHEAP_FLUID_MOVES.reset();
        BLOCK_ENTITY_DIRTY_MARKS_SKIPPED.reset();
    }
}
