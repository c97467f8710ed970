/*
 * Supplies the seven-step spacing ladder, either as a fixed table chosen by the legacy Density or
 * scaled by a GuiDensityProfile's gap multiplier.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

/** Shared spacing scale for comfortable or compact admin layouts. */
public record SpacingScale(int xs, int sm, int md, int lg, int xl, int xxl, int xxxl) {
  public static final SpacingScale COMFORTABLE = new SpacingScale(2, 4, 6, 8, 12, 16, 24);
  public static final SpacingScale COMPACT = new SpacingScale(2, 3, 4, 6, 8, 12, 16);

  public static SpacingScale forDensity(Density density) {
    return density == Density.COMPACT ? COMPACT : COMFORTABLE;
  }

  public static SpacingScale forProfile(GuiDensityProfile profile) {
    // A null profile uses all-BALANCED levels, whose gap multiplier of 1.0 reproduces the
    // COMFORTABLE values.
    GuiDensityProfile safe = profile == null ? GuiDensityProfile.ofLevels(3, 3, 3) : profile;
    float gap = safe.gapMultiplier();
    return new SpacingScale(
        scaled(2, gap),
        scaled(4, gap),
        scaled(6, gap),
        scaled(8, gap),
        scaled(12, gap),
        scaled(16, gap),
        scaled(24, gap));
  }

  public static SpacingScale forContext(GuiContext ctx) {
    return ctx == null ? COMFORTABLE : forProfile(ctx.densityProfile());
  }

  private static int scaled(int base, float multiplier) {
    // Rounds to the nearest pixel and never goes below 1; at a gap of 0.913, 24 becomes 22 and 2
    // stays 2.
    return Math.max(1, Math.round(base * multiplier));
  }
}
