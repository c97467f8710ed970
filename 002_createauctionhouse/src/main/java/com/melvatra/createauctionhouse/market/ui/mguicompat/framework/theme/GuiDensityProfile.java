/*
 * Holds one overall density preset and one preset per axis, and blends them into the multipliers
 * that layout code reads. Each multiplier is the plain mean of the overall preset and the axis
 * presets that bear on it. legacyDensity collapses the three choices into the two-valued Density.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme;

/** Resolved user-controlled density profile. */
public record GuiDensityProfile(
    DensityPreset overall, DensityPreset horizontal, DensityPreset vertical) {
  /**
   * Null components become BALANCED, so every accessor below can dereference all three presets.
   */
  public GuiDensityProfile {
    overall = overall == null ? DensityPreset.BALANCED : overall;
    horizontal = horizontal == null ? DensityPreset.BALANCED : horizontal;
    vertical = vertical == null ? DensityPreset.BALANCED : vertical;
  }

  public static GuiDensityProfile ofLevels(int overallLevel, int horizontalLevel, int verticalLevel) {
    return new GuiDensityProfile(
        DensityPreset.byLevel(overallLevel),
        DensityPreset.byLevel(horizontalLevel),
        DensityPreset.byLevel(verticalLevel));
  }

  public int densityLevel() {
    return overall.level();
  }

  public int horizontalDensityLevel() {
    return horizontal.level();
  }

  public int verticalDensityLevel() {
    return vertical.level();
  }

  /**
   * Example: overall DENSE (0.84) with horizontal SPACIOUS (1.18) gives (0.84 + 1.18) / 2 = 1.01.
   */
  public float horizontalDensityMultiplier() {
    return average(overall.horizontalMultiplier(), horizontal.horizontalMultiplier());
  }

  public float verticalDensityMultiplier() {
    return average(overall.verticalMultiplier(), vertical.verticalMultiplier());
  }

  /**
   * Mixes the overall gap factor with each axis preset's own axis multiplier; all three COMPACT
   * gives (0.90 + 0.92 + 0.92) / 3 ≈ 0.913.
   */
  public float gapMultiplier() {
    return average(
        overall.gapMultiplier(), horizontal.horizontalMultiplier(), vertical.verticalMultiplier());
  }

  public float paddingMultiplier() {
    return average(
        overall.paddingMultiplier(),
        horizontal.horizontalMultiplier(),
        vertical.verticalMultiplier());
  }

  public float rowHeightMultiplier() {
    return average(overall.rowHeightMultiplier(), vertical.rowHeightMultiplier());
  }

  /**
   * Any one of the three presets at level 4 or 5 is enough to switch to COMPACT.
   */
  public Density legacyDensity() {
    return densityLevel() >= 4
            || horizontalDensityLevel() >= 4
            || verticalDensityLevel() >= 4
        ? Density.COMPACT
        : Density.COMFORTABLE;
  }

  /**
   * An empty argument list yields 0 instead of dividing by zero.
   */
  private static float average(float... values) {
    float sum = 0.0f;
    for (float value : values) {
      sum += value;
    }
    return sum / Math.max(1, values.length);
  }
}
