/*
 * Turns a profile's skill levels into stat multipliers and upgrade prices: each level adds 0.05%
 * to a stat, and prices grow 30% per level.
 */
package com.talrafen.player;

public final class PlayerSkillEffects {
    public static final String TOOL_XP = "talrafen:skill_tool_xp";
    public static final String ORE_VALUE = "talrafen:skill_ore_value";
    public static final String TOOL_DURABILITY = "talrafen:skill_tool_durability";
    public static final String BACKPACK_CAPACITY = "talrafen:skill_backpack_capacity";

    public static final double BONUS_PER_LEVEL = 0.0005D;
    public static final int MAX_LEVEL = 100;
    public static final long BASE_UPGRADE_PRICE = 100L;
    public static final double PRICE_GROWTH = 1.30D;

    private PlayerSkillEffects() {
    }

    /**
     * For example, level 100 gives 1 + 100 * 0.0005 = 1.05.
     */
    public static double bonusMultiplier(PrisonProfile profile, String skillId) {
        return 1.0D + (profile.skillLevel(skillId) * BONUS_PER_LEVEL);
    }

    public static double bonusPercent(PrisonProfile profile, String skillId) {
        return profile.skillLevel(skillId) * BONUS_PER_LEVEL * 100.0D;
    }

    /**
     * Negative levels are priced as level 0; for example, level 2 costs round(100 * 1.3^2) = 169.
     */
    public static long upgradePrice(int currentLevel) {
        return Math.max(1L, Math.round(BASE_UPGRADE_PRICE * Math.pow(PRICE_GROWTH, Math.max(0, currentLevel))));
    }

    /**
     * The result is rounded and floored at 1; for example, a base of 250 at multiplier 1.05 gives
     * 263.
     */
    public static int effectiveMaxDurability(PrisonProfile profile, int baseMax) {
        return Math.max(1, (int) Math.round(baseMax * bonusMultiplier(profile, TOOL_DURABILITY)));
    }

    /**
     * Negative damage counts as 0, and at least 1 durability remains.
     */
    public static int effectiveDurabilityRemaining(PrisonProfile profile, int baseMax, int damage) {
        int max = effectiveMaxDurability(profile, baseMax);
        return Math.max(1, max - Math.max(0, damage));
    }

    public static int effectiveBackpackCapacity(PrisonProfile profile, int baseCapacity) {
        return Math.max(1, (int) Math.round(baseCapacity * bonusMultiplier(profile, BACKPACK_CAPACITY)));
    }
}
