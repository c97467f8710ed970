/*
 * Builds one ThemeTokens value per built-in theme from hand-picked ARGB colours and radius sizes,
 * and looks those values up by theme id. Most themes go through tokens, which derives the
 * backdrop, hover and active fills from the background and accent by setting their alpha. The
 * glass theme goes through glassTokens instead, which fixes those fills and uses the shared
 * half-transparent backdrop. byId normalizes the id through ThemePresets before switching, so
 * legacy and unknown ids land on a defined theme. all returns the selectable themes in the same
 * order as ThemePresets.ids.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme;

/**
 * Built-in theme registry. Legacy preset ids resolve through {@link ThemePresets#normalizeId}.
 */
public final class ThemeRegistry {
  /**
   * Seven-entry chart palette, shared as the same array object by MINIMAL_FLAT and DENSE_ADMIN.
   */
  private static final int[] DEFAULT_CHART =
      new int[] {0xFF5B8CFF, 0xFF7FE0FF, 0xFFFFB86B, 0xFF4CD964, 0xFFFF5B6A, 0xFFB388FF, 0xFF78D9C0};

  /**
   * Arguments after the id follow tokens' parameter order: background, surface and elevated
   * surface; two border colours; primary, muted and disabled text; accent and its hover colour;
   * success, warning, danger and info; then grid line, small radius, medium radius and the chart
   * palette.
   */
  public static final ThemeTokens MINIMAL_FLAT = tokens(
      "minimal_flat",
      0xF00E0F12, 0xF016171C, 0xF01E2026,
      0xFF2E3238, 0x442E3238,
      0xFFF4F5F7, 0xFF9A9EA6, 0xFF606468,
      0xFF4A90E2, 0xFF6AA8F0,
      0xFF3D9A5C, 0xFFE8A838, 0xFFD84A4A, 0xFF5A9FD0,
      0x18000000, 0x00000000, 0x06, DEFAULT_CHART);

  public static final ThemeTokens DENSE_ADMIN = tokens(
      "dense_admin",
      0xF0040508, 0xF00A0B0F, 0xF0121418,
      0xFF252830, 0xFF383C44,
      0xFFF0F2F5, 0xFF9CA3AD, 0xFF5C6168,
      0xFF6A9FD8, 0xFF8AB8F0,
      0xFF3D8A52, 0xFFE0A020, 0xFFD04048, 0xFF5A9FD0,
      0x1A181820, 0x02, 0x04, DEFAULT_CHART);

  public static final ThemeTokens EMBER = tokens(
      "ember",
      0xD0121418, 0xE81A1E24, 0xF0242830,
      0xFF3A4048, 0x55283038,
      0xFFD8DCE4, 0xFF8A9098, 0xFF505860,
      0xFFE8A030, 0xFFFFB84A,
      0xFF5A9A68, 0xFFE8A030, 0xFFC04848, 0xFF6A9AB8,
      0x33283038, 0x02, 0x06, new int[] {
        0xFFE8A030, 0xFF6A9AB8, 0xFF8A9098, 0xFF5A9A68,
        0xFFC04848, 0xFFB0B8C0
      });

  /**
   * Alias of EMBER and the same instance, so either name yields the same id and colours.
   */
  public static final ThemeTokens INDUSTRIAL = EMBER;

  public static final ThemeTokens HIGH_CONTRAST = tokens(
      "high_contrast",
      0xFF000000, 0xFF0A0A0A, 0xFF141414,
      0xFFFFFFFF, 0xFF888888,
      0xFFFFFFFF, 0xFFCCCCCC, 0xFF666666,
      0xFF00E5FF, 0xFF66F0FF,
      0xFF44FF66, 0xFFFFCC00, 0xFFFF4444, 0xFF00E5FF,
      0x44FFFFFF, 0x01, 0x04, new int[] {
        0xFF00E5FF, 0xFFFFCC00, 0xFF44FF66, 0xFFFF4444,
        0xFFFFFFFF, 0xFF8888FF
      });

  /**
   * There is no background argument: glassTokens supplies GLASS_DIM for it, and the id "glass" is
   * what makes translucentSurfaces return true for these tokens.
   */
  public static final ThemeTokens GLASS = glassTokens(
      "glass",
      0xFF1C2430, 0xFF243040,
      0xFF687078, 0xFF505860,
      0xFFFFFFFF, 0xFFCCD2DC, 0xFF788088,
      0xFF58B0F8, 0xFF78C8FF,
      0xFF60D890, 0xFFFFD060, 0xFFFF6060, 0xFF70C0F0,
      0xFF404850, 0x0A, 0x0C, new int[] {
        0xFF58B0F8, 0xFF78C8FF, 0xFF60D890, 0xFFFFD060,
        0xFFFF6060, 0xFFCCD2DC
      });

  public static final ThemeTokens MIDNIGHT = tokens(
      "midnight",
      0xF0040610, 0xF0080C18, 0xF0101420,
      0xFF283050, 0x55283858,
      0xFFE8ECFF, 0xFF9098C0, 0xFF505878,
      0xFF8090FF, 0xFFA0B0FF,
      0xFF58C888, 0xFFE0B040, 0xFFE06070, 0xFF70A0E0,
      0x22101830, 0x04, 0x08, new int[] {
        0xFF8090FF, 0xFF58C888, 0xFFE0B040, 0xFFE06070,
        0xFF70A0E0, 0xFFB0B8D8
      });

  public static final ThemeTokens AURORA = tokens(
      "aurora",
      0xF0061018, 0xF00A1820, 0xF0102028,
      0xFF204838, 0x55284840,
      0xFFE8FFF4, 0xFF90B8A8, 0xFF507060,
      0xFF40E0A0, 0xFF70F0C0,
      0xFF48D878, 0xFFFFC860, 0xFFFF6868, 0xFF58C8E8,
      0x28102820, 0x06, 0x08, new int[] {
        0xFF40E0A0, 0xFF58C8E8, 0xFF48D878, 0xFFFFC860,
        0xFFFF6868, 0xFFB0D8C8
      });

  public static final ThemeTokens CRIMSON = tokens(
      "crimson",
      0xF0140808, 0xF01C0C0C, 0xF0281010,
      0xFF502028, 0x55402830,
      0xFFFFE8EC, 0xFFC09098, 0xFF705058,
      0xFFFF4060, 0xFFFF6880,
      0xFF58B868, 0xFFFFB040, 0xFFFF3040, 0xFFE87890,
      0x22180808, 0x03, 0x06, new int[] {
        0xFFFF4060, 0xFFFF6880, 0xFF58B868, 0xFFFFB040,
        0xFFE87890, 0xFFD0A0A8
      });

  public static final ThemeTokens SOLAR = tokens(
      "solar",
      0xF0FFF8E8, 0xF0FFF0D8, 0xF0FFE8C8,
      0xFF806040, 0x44806040,
      0xFF2A2010, 0xFF605030, 0xFF988870,
      0xFFE87820, 0xFFFF9830,
      0xFF389848, 0xFFE89020, 0xFFD84040, 0xFF4090C0,
      0x18000000, 0x05, 0x08, new int[] {
        0xFFE87820, 0xFFFF9830, 0xFF389848, 0xFF4090C0,
        0xFFD84040, 0xFF806040
      });

  private ThemeRegistry() {}

  public static ThemeTokens byId(String id) {
    // Because the id is normalized first, "industrial" reaches EMBER, "modern_glass" reaches
    // GLASS, and null, empty or unknown ids reach EMBER.
    return switch (ThemePresets.normalizeId(id)) {
      case ThemePresets.MINIMAL_FLAT -> MINIMAL_FLAT;
      case ThemePresets.DENSE_ADMIN -> DENSE_ADMIN;
      case ThemePresets.EMBER -> EMBER;
      case ThemePresets.HIGH_CONTRAST -> HIGH_CONTRAST;
      case ThemePresets.GLASS -> GLASS;
      case ThemePresets.MIDNIGHT -> MIDNIGHT;
      case ThemePresets.AURORA -> AURORA;
      case ThemePresets.CRIMSON -> CRIMSON;
      case ThemePresets.SOLAR -> SOLAR;
      default -> EMBER;
    };
  }

  /**
   * Builds a new array on each call, ordered like ThemePresets.ids so that an index from
   * ThemePresets.indexOf selects the matching entry here.
   */
  public static ThemeTokens[] all() {
    return new ThemeTokens[] {
      EMBER, MINIMAL_FLAT, GLASS, MIDNIGHT, AURORA, CRIMSON, SOLAR
    };
  }

  private static ThemeTokens tokens(
      String id,
      int background,
      int surface,
      int surfaceElevated,
      int border,
      int borderMuted,
      int textPrimary,
      int textMuted,
      int textDisabled,
      int accent,
      int accentHover,
      int success,
      int warning,
      int danger,
      int info,
      int gridLine,
      int radiusSmall,
      int radiusMedium,
      int[] chart) {
    // Arguments are positional against the ThemeTokens record components, and the fifth colour
    // fills borderStrong. Derived fills: modalBackdrop is the background with alpha (int)(0.62 ×
    // 255) = 158, hover is the accent at alpha 45 and active is the accent at alpha 81.
    return new ThemeTokens(
        id,
        background,
        surface,
        surfaceElevated,
        border,
        borderMuted,
        textPrimary,
        textMuted,
        textDisabled,
        accent,
        accentHover,
        success,
        warning,
        danger,
        info,
        ThemeTokens.withAlpha(background, 0.62f),
        ThemeTokens.withAlpha(accent, 0.18f),
        ThemeTokens.withAlpha(accent, 0.32f),
        0xFFAAC8FF,
        gridLine,
        chart,
        radiusSmall,
        radiusMedium);
  }

  private static ThemeTokens glassTokens(
      String id,
      int surface,
      int surfaceElevated,
      int border,
      int borderMuted,
      int textPrimary,
      int textMuted,
      int textDisabled,
      int accent,
      int accentHover,
      int success,
      int warning,
      int danger,
      int info,
      int gridLine,
      int radiusSmall,
      int radiusMedium,
      int[] chart) {
    // Differs from tokens: background and modalBackdrop are both GLASS_DIM, hover and active are
    // fixed opaque colours instead of accent tints, and the focus ring reuses the accent.
    return new ThemeTokens(
        id,
        ThemeTokens.GLASS_DIM,
        surface,
        surfaceElevated,
        border,
        borderMuted,
        textPrimary,
        textMuted,
        textDisabled,
        accent,
        accentHover,
        success,
        warning,
        danger,
        info,
        ThemeTokens.GLASS_DIM,
        0xFF283038,
        0xFF303C48,
        accent,
        gridLine,
        chart,
        radiusSmall,
        radiusMedium);
  }
}
