/*
 * Names the theme ids the market UI knows and lists the seven selectable ones with matching
 * labels. It also maps any stored id, including older aliases, onto one of those seven.
 * displayName, indexOf and ThemeRegistry.byId all pass their input through normalizeId first.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme;

import java.util.Locale;

/** Curated dark theme presets for the market UI. */
public final class ThemePresets {
  public static final String DENSE_ADMIN = "dense_admin";
  public static final String EMBER = "ember";
  /**
   * INDUSTRIAL is the same string as EMBER, not a separate theme.
   */
  public static final String INDUSTRIAL = EMBER;
  public static final String HIGH_CONTRAST = "high_contrast";
  public static final String MINIMAL_FLAT = "minimal_flat";
  public static final String GLASS = "glass";
  public static final String MIDNIGHT = "midnight";
  public static final String AURORA = "aurora";
  public static final String CRIMSON = "crimson";
  public static final String SOLAR = "solar";

  /**
   * IDS and LABELS are parallel arrays: the label at position i names the id at position i, so
   * reordering one requires reordering the other.
   */
  private static final String[] IDS = {
    EMBER, MINIMAL_FLAT, GLASS, MIDNIGHT, AURORA, CRIMSON, SOLAR
  };
  private static final String[] LABELS = {
    "Ember", "Minimal Flat", "Glass", "Midnight", "Aurora", "Crimson", "Solar"
  };

  private ThemePresets() {}

  /**
   * Returns a copy, so callers cannot rearrange the shared order that indexOf depends on.
   */
  public static String[] ids() {
    return IDS.clone();
  }

  public static String[] labels() {
    return LABELS.clone();
  }

  public static String displayName(String id) {
    return switch (normalizeId(id)) {
      case EMBER -> "Ember";
      case MINIMAL_FLAT -> "Minimal Flat";
      case GLASS -> "Glass";
      case MIDNIGHT -> "Midnight";
      case AURORA -> "Aurora";
      case CRIMSON -> "Crimson";
      case SOLAR -> "Solar";
      case DENSE_ADMIN -> "Dense Admin";
      case HIGH_CONTRAST -> "High Contrast";
      default -> id == null ? "" : id.replace('_', ' ');
    };
  }

  public static int indexOf(String id) {
    String normalized = normalizeId(id);
    for (int i = 0; i < IDS.length; i++) {
      if (IDS[i].equals(normalized)) return i;
    }
    // Unknown or null ids report position 0, the Ember entry.
    return 0;
  }

  public static String normalizeId(String id) {
    if (id == null || id.isEmpty()) return EMBER;
    // Lowercases with Locale.ROOT so matching does not depend on the default locale; unrecognised
    // ids, like null or empty ones, resolve to EMBER.
    return switch (id.toLowerCase(Locale.ROOT)) {
      case "modern_dark", MINIMAL_FLAT -> MINIMAL_FLAT;
      case "modern_glass", GLASS -> GLASS;
      case MIDNIGHT -> MIDNIGHT;
      case AURORA -> AURORA;
      case CRIMSON -> CRIMSON;
      case SOLAR -> SOLAR;
      case "industrial", "industrial_glass", EMBER -> EMBER;
      case DENSE_ADMIN, HIGH_CONTRAST -> EMBER;
      default -> EMBER;
    };
  }
}
