/*
 * Converts savings bank settings to and from an NBT compound. decode reads each field from its
 * current key, then from a legacy key where one exists (daily basis points for the maximum yield,
 * milliseconds for the minimum hold), then from SavingsBankSettings.defaults(). It clamps the
 * results before building the settings.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.SavingsBankSettings;
import com.melvatra.createauctionhouse.market.domain.SavingsBankYieldCurveMode;

import net.minecraft.nbt.CompoundTag;

public final class SavingsBankSettingsCodec {
    private SavingsBankSettingsCodec() {}

    public static CompoundTag encode(SavingsBankSettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("enabled", settings.enabled());
        tag.putDouble("max_yield_percent", settings.maxYieldPercent());
        tag.putDouble("min_yield_percent", settings.minYieldPercent());
        tag.putDouble("knee_ratio", settings.kneeRatio());
        tag.putString("curve_mode", settings.curveMode().name());
        tag.putInt("min_hold_cycles", settings.minHoldCycles());
        // min_hold_ms is still written, but decode reads it only when min_hold_cycles is absent.
        tag.putLong("min_hold_ms", settings.minHoldMs());
        tag.putLong("interest_cycle_ms", settings.interestCycleMs());
        tag.putBoolean("announce_interest_claims", settings.announceInterestClaims());
        return tag;
    }

    public static SavingsBankSettings decode(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return SavingsBankSettings.defaults();
        }

        SavingsBankSettings defaults = SavingsBankSettings.defaults();
        boolean enabled = tag.contains("enabled") ? tag.getBoolean("enabled") : true;

        double maxYieldPercent;
        if (tag.contains("max_yield_percent")) {
            maxYieldPercent = tag.getDouble("max_yield_percent");
        } else if (tag.contains("daily_rate_basis_points")) {
            // Basis points become a percentage, so 150 gives 1.5 percent; negative values become
            // 0.
            maxYieldPercent = Math.max(0.0D, tag.getInt("daily_rate_basis_points") / 100.0D);
        } else {
            maxYieldPercent = defaults.maxYieldPercent();
        }

        double minYieldPercent = tag.contains("min_yield_percent") ? tag.getDouble("min_yield_percent") : defaults.minYieldPercent();
        double kneeRatio = tag.contains("knee_ratio") ? tag.getDouble("knee_ratio") : defaults.kneeRatio();
        SavingsBankYieldCurveMode curveMode = tag.contains("curve_mode")
                ? SavingsBankYieldCurveMode.fromString(tag.getString("curve_mode"))
                : defaults.curveMode();

        long interestCycleMs = tag.contains("interest_cycle_ms") ? tag.getLong("interest_cycle_ms") : defaults.interestCycleMs();
        // The cycle is floored at one hour (3,600,000 ms) before the hold conversion below, so
        // that conversion never divides by zero or by a tiny cycle.
        interestCycleMs = Math.max(3_600_000L, interestCycleMs);

        int minHoldCycles;
        if (tag.contains("min_hold_cycles")) {
            minHoldCycles = tag.getInt("min_hold_cycles");
        } else if (tag.contains("min_hold_ms")) {
            // Older saves stored the hold time in milliseconds; convert it to whole cycles.
            long minHoldMs = tag.getLong("min_hold_ms");
            // Rounds to the nearest whole cycle with a floor of one: 7,200,000 ms on a one-hour
            // cycle gives 2, and 1,000,000 ms gives 1.
            minHoldCycles = (int) Math.max(1L, Math.round((double) minHoldMs / (double) interestCycleMs));
        } else {
            minHoldCycles = defaults.minHoldCycles();
        }

        // A missing key means false here, while a missing enabled key means true.
        boolean announce = tag.contains("announce_interest_claims")
                && tag.getBoolean("announce_interest_claims");

        double maxYieldClamped = Math.max(0.0D, maxYieldPercent);
        // The minimum yield is kept between 0 and the clamped maximum, so a minimum of 8 with a
        // maximum of 5 becomes 5; the knee ratio stays within 0.01 to 1.
        double minYieldClamped = Math.max(0.0D, Math.min(maxYieldClamped, minYieldPercent));
        double kneeClamped = Math.max(0.01D, Math.min(1.0D, kneeRatio));
        return new SavingsBankSettings(
                enabled,
                maxYieldClamped,
                minYieldClamped,
                kneeClamped,
                curveMode,
                Math.max(1, minHoldCycles),
                interestCycleMs,
                announce);
    }
}
