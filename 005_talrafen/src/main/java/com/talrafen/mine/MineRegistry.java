/*
 * Builds one MineDefinition per tier once and serves them by tier. Lookups before bootstrap find
 * nothing, which makes MineAccessService.regionFor throw.
 */
package com.talrafen.mine;

import com.talrafen.TalraFen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class MineRegistry {
    private static final Map<Integer, MineDefinition> BY_TIER = new LinkedHashMap<>();

    private MineRegistry() {
    }

    public static void bootstrap() {
        // Repeat calls do nothing once the map is filled.
        if (!BY_TIER.isEmpty()) {
            return;
        }
        for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
            // Tier 1 gets density 0.55 and depth bias 0.25, and the reset interval 1200 × (8 +
            // tier) gives 10800 ticks. Depth bias reaches its 0.95 cap only at tier 21.
            double density = 0.55 + (tier - 1) * 0.120;
            double depthBias = Math.min(0.950, 0.250 + (tier - 1) * 0.035);
            long resetTicks = 1200L * (8 + tier);
            BY_TIER.put(tier, new MineDefinition(tier, "t" + tier, "Mine Tier " + tier, density, depthBias, resetTicks));
        }
        TalraFen.LOGGER.info("Registered {} mine tiers", BY_TIER.size());
    }

    public static Optional<MineDefinition> byTier(int tier) {
        return Optional.ofNullable(BY_TIER.get(tier));
    }

    public static Map<Integer, MineDefinition> all() {
        return Collections.unmodifiableMap(BY_TIER);
    }
}
