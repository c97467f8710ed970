/*
 * Immutable settings for one mine tier. The compact constructor rejects tiers outside 1 to
 * TalraFen.TIER_COUNT with IllegalArgumentException.
 */
package com.talrafen.mine;

import com.talrafen.TalraFen;

public record MineDefinition(
    int tier,
    String id,
    String displayName,
    double oreDensityMultiplier,
    double richVeinDepthBias,
    long resetIntervalTicks) {

    public MineDefinition {
        if (tier < 1 || tier > TalraFen.TIER_COUNT) {
            throw new IllegalArgumentException("tier must be 1–10, got " + tier);
        }
    }
}
