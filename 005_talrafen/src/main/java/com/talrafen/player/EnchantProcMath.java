/*
 * Turns enchant levels into per-block proc chances and expected break counts; levels of zero or
 * below, and unknown ids, give a chance of 0.
 */
package com.talrafen.player;

public final class EnchantProcMath {
    private EnchantProcMath() {
    }

    public static double chanceFor(String enchantId, int level) {
        int lvl = Math.max(0, level);
        if (lvl <= 0) {
            return 0.0D;
        }
        return switch (enchantId) {
            case "talrafen:enchant_blast" -> blastChance(lvl);
            case "talrafen:enchant_fortune" -> Math.min(0.35D, lvl * 0.011D);
            case "talrafen:enchant_excavator" -> Math.min(0.45D, blastChance(lvl) * 3.0D);
            case "talrafen:enchant_veinminer" -> Math.min(0.40D, blastChance(lvl) * 2.5D);
            default -> 0.0D;
        };
    }

    public static double blastChance(int level) {
        int lvl = Math.max(0, level);
        if (lvl <= 0) {
            return 0.0D;
        }
        // Starts at 0.005 and adds 0.0025 per level above 1; e.g. level 10 gives 0.0275, and the
        // 0.20 cap is reached at level 79.
        return Math.min(0.20D, 0.005D + (Math.max(0, lvl - 1) * 0.0025D));
    }

    public static int targetBreaksFor(double chance) {
        if (chance <= 0.0D) {
            return Integer.MAX_VALUE;
        }
        // Rounds the reciprocal to the nearest break count, at least 1; e.g. 0.0275 gives 36.
        return Math.max(1, (int) Math.round(1.0D / chance));
    }
}
