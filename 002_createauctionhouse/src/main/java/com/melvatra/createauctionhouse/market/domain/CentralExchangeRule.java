/*
 * Immutable rule tying a role and item key to a supply or demand direction, with value bounds in
 * spur, multipliers, a cap and a cooldown.
 */
package com.melvatra.createauctionhouse.market.domain;

public record CentralExchangeRule(
    String ruleId,
    String roleId,
    MarketItemKey itemKey,
    Direction direction,
    long baseValueSpur,
    long minValueSpur,
    long maxValueSpur,
    double payoutMultiplier,
    double costMultiplier,
    boolean enabled,
    boolean dynamicPricingEnabled,
    long cap,
    long cooldownSeconds,
    String unlockNodeId
) {
    public enum Direction {
        SUPPLY,
        DEMAND
    }
}
