package com.talrafen.mine;

/**
 * Static tuning for one mine tier; the constructor rejects tiers outside 1 to 10.
 */
public record MineDefinition(
    int tier,
    String id,
    String displayName,
    double oreDensityMultiplier,
    double richVeinDepthBias,
    long resetIntervalTicks) {

    public MineDefinition {
        if (tier < 1 || tier > 10) {
            throw new IllegalArgumentException("tier must be 1–10, got " + tier);
        }
    }
}
