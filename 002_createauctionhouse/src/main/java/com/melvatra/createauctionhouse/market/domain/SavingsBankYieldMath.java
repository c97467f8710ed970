package com.melvatra.createauctionhouse.market.domain;

/**
 * Yield curve that falls from the maximum to the minimum yield as the funding ratio approaches the knee.
 */
public final class SavingsBankYieldMath {
    private static final double CURVE_STEEPNESS = 16.0D;
    private static final double EXPO_POWER = 4.0D;

    private SavingsBankYieldMath() {
    }

    /**
     * @param fundingRatio funding ratio (clamped to non-negative)
     * @return effective percent yield per interest cycle
     */
    public static double yieldPercentForFundingRatio(double fundingRatio, SavingsBankSettings settings) {
        if (settings == null) return 0.0D;
        double min = Math.max(0.0D, settings.minYieldPercent());
        double max = Math.max(min, settings.maxYieldPercent());
        // Knee clamped to [0.01, 1] so the division below never divides by zero.
        double knee = Math.max(0.01D, Math.min(1.0D, settings.kneeRatio()));
        double x = Math.max(0.0D, fundingRatio);
        // 1 at zero funding, falling to 0 at the knee and staying 0 past it. With the defaults,
        // ratio 0.15 gives 0.5, and LOG gives log(9)/log(17) ≈ 0.776, about 3.9%.
        double linear = Math.max(0.0D, 1.0D - (x / knee));
        double factor = switch (settings.curveMode()) {
            case LINEAR -> linear;
            case EXPO -> Math.pow(linear, EXPO_POWER);
            case LOG -> {
                double numerator = Math.log1p(CURVE_STEEPNESS * linear);
                double denominator = Math.log1p(CURVE_STEEPNESS);
                yield denominator <= 0.0D ? 0.0D : numerator / denominator;
            }
        };
        double rate = min + ((max - min) * factor);
        // Clamps for floating-point drift; max is never below min.
        return Math.max(min, Math.min(max, rate));
    }
}
