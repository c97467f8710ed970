/*
 * Defines five spacing presets indexed by level 1 through 5. Each preset carries a lowercase id, a
 * display label and five layout multipliers, which rise above 1 for looser presets and fall below
 * 1 for tighter ones. Callers map a stored integer level to a preset through byLevel, and
 * GuiDensityProfile averages the multipliers of the presets it holds.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme;

/** Normalized density presets for free-form GUI spacing. */
public enum DensityPreset {
  /**
   * Constructor arguments in order: level, id, label, then the vertical, horizontal, padding, gap
   * and row-height multipliers; BALANCED is the neutral row of 1.0 values.
   */
  SPACIOUS(1, "spacious", "Spacious", 1.18f, 1.18f, 1.18f, 1.16f, 1.18f),
  COMFORTABLE(2, "comfortable", "Comfortable", 1.08f, 1.08f, 1.08f, 1.08f, 1.08f),
  BALANCED(3, "balanced", "Balanced", 1.0f, 1.0f, 1.0f, 1.0f, 1.0f),
  COMPACT(4, "compact", "Compact", 0.92f, 0.92f, 0.92f, 0.90f, 0.92f),
  DENSE(5, "dense", "Dense", 0.84f, 0.84f, 0.84f, 0.82f, 0.84f);

  private final int level;
  private final String id;
  private final String label;
  private final float verticalMultiplier;
  private final float horizontalMultiplier;
  private final float paddingMultiplier;
  private final float gapMultiplier;
  private final float rowHeightMultiplier;

  DensityPreset(
      int level,
      String id,
      String label,
      float verticalMultiplier,
      float horizontalMultiplier,
      float paddingMultiplier,
      float gapMultiplier,
      float rowHeightMultiplier) {
    this.level = level;
    this.id = id;
    this.label = label;
    this.verticalMultiplier = verticalMultiplier;
    this.horizontalMultiplier = horizontalMultiplier;
    this.paddingMultiplier = paddingMultiplier;
    this.gapMultiplier = gapMultiplier;
    this.rowHeightMultiplier = rowHeightMultiplier;
  }

  public int level() {
    return level;
  }

  public String id() {
    return id;
  }

  public String label() {
    return label;
  }

  public float verticalMultiplier() {
    return verticalMultiplier;
  }

  public float horizontalMultiplier() {
    return horizontalMultiplier;
  }

  public float paddingMultiplier() {
    return paddingMultiplier;
  }

  public float gapMultiplier() {
    return gapMultiplier;
  }

  public float rowHeightMultiplier() {
    return rowHeightMultiplier;
  }

  public static DensityPreset byLevel(int level) {
    // Out-of-range levels are clamped rather than rejected: 0 or a negative level resolves to
    // SPACIOUS, and 9 resolves to DENSE.
    int clamped = Math.max(1, Math.min(5, level));
    for (DensityPreset preset : values()) {
      if (preset.level == clamped) return preset;
    }
    return BALANCED;
  }
}
