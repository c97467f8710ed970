/*
 * Carries every colour and radius a theme defines, as packed ARGB ints, and derives secondary
 * colours from them. Several accessors branch on translucentSurfaces, which is true only when id
 * is "glass". On that theme they return fully opaque versions of the base colours. On other themes
 * most of them return the base colour with its alpha set to a fixed fraction.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme;

import net.minecraft.util.Mth;

/** Semantic global theme tokens. */
public record ThemeTokens(
    String id,
    int background,
    int surface,
    int surfaceElevated,
    int border,
    int borderStrong,
    int textPrimary,
    int textMuted,
    int textDisabled,
    int accent,
    int accentHover,
    int success,
    int warning,
    int danger,
    int info,
    int modalBackdrop,
    int hover,
    int active,
    int focusRing,
    int gridLine,
    int[] chartPalette,
    int radiusSmall,
    int radiusMedium) {
  /** Half-transparent black used as the backdrop of translucent themes. */
  public static final int GLASS_DIM = 0x80000000;

  /** Semi-transparent surface for glass-like panel plates. */
  public int surfaceAlpha(float alpha) {
    return withAlpha(surface, alpha);
  }

  public static int withAlpha(int argb, float alpha) {
    // Truncates alpha × 255, clamps it to 0–255 and replaces only the top byte; 0.5 gives 127
    // (0x7F), values above 1 give 255 and negatives give 0.
    int a = Mth.clamp((int) (alpha * 255.0f), 0, 255);
    return (argb & 0x00FFFFFF) | (a << 24);
  }

  public int chartColor(int index) {
    // floorMod wraps any index, including negatives, into the palette: with seven colours, index 7
    // gives entry 0 and -1 gives entry 6. An empty palette makes floorMod throw
    // ArithmeticException.
    return chartPalette[Math.floorMod(index, chartPalette.length)];
  }

  public int textSecondary() {
    // Moves 45% of the way from textPrimary toward textMuted, keeping textPrimary's alpha.
    return blend(textPrimary, textMuted, 0.45f);
  }

  public int borderSubtle() {
    return border;
  }

  private static int blend(int a, int b, float t) {
    int ar = (a >> 16) & 0xFF;
    int ag = (a >> 8) & 0xFF;
    int ab = a & 0xFF;
    int br = (b >> 16) & 0xFF;
    int bg = (b >> 8) & 0xFF;
    int bb = b & 0xFF;
    // Interpolates each channel linearly and truncates toward zero: channel 244 moving toward 154
    // at t = 0.45 gives 244 - 40.5 = 203.5, stored as 203.
    int r = (int) (ar + (br - ar) * t);
    int g = (int) (ag + (bg - ag) * t);
    int bl = (int) (ab + (bb - ab) * t);
    return (a & 0xFF000000) | (r << 16) | (g << 8) | bl;
  }

  public int[] chartSeries() {
    return chartPalette;
  }

  public int backgroundSubtle() {
    if (translucentSurfaces()) {
      return GLASS_DIM;
    }
    // On non-glass themes this is the surface at alpha (int)(0.72 × 255) = 183.
    return withAlpha(surface, 0.72f);
  }

  public int surfaceSunken() {
    if (translucentSurfaces()) {
      return solidControlFill(surface);
    }
    // On non-glass themes this is the background at alpha 234, slightly see-through;
    // chartBackground follows the same choice.
    return withAlpha(background, 0.92f);
  }

  public int inputBackground() {
    if (translucentSurfaces()) {
      return solidControlFill(surfaceElevated);
    }
    return withAlpha(surfaceElevated, 0.95f);
  }

  /** Sunken plate for charts; solid on glass themes. */
  public int chartBackground() {
    return surfaceSunken();
  }

  public int chartGrid() {
    return gridLine;
  }

  public int chartAxis() {
    return textMuted;
  }

  public int chartText() {
    return textPrimary;
  }

  public int chartMutedText() {
    return textMuted;
  }

  public int chartTooltipBackground() {
    if (translucentSurfaces()) {
      return solidControlFill(surfaceElevated);
    }
    return surfaceElevated;
  }

  public int chartTooltipBorder() {
    return border;
  }

  public int chartHoverGuide() {
    if (translucentSurfaces()) {
      return solidControlFill(accent);
    }
    return withAlpha(accent, 0.55f);
  }

  public int chartPointMarker() {
    return accent;
  }

  public int scrollbarTrack() {
    if (translucentSurfaces()) {
      return solidControlFill(borderStrong);
    }
    return withAlpha(borderStrong, 0.92f);
  }

  public int scrollbarThumb() {
    if (translucentSurfaces()) {
      return solidControlFill(accent);
    }
    return withAlpha(accent, 0.88f);
  }

  public int scrollbarThumbHover() {
    return accentHover;
  }

  public int scrollbarThumbActive() {
    return accent;
  }

  public boolean translucentSurfaces() {
    // Compares against the id string, so any ThemeTokens built with id "glass" counts as
    // translucent, not only the registry constant.
    return ThemePresets.GLASS.equals(id);
  }

  /** Whether panel chrome should paint a solid backdrop; translucent themes skip the fill. */
  public boolean paintsPanelBackground() {
    return !translucentSurfaces();
  }

  /** Dim veil behind fullscreen UIs. */
  public int screenBackdrop() {
    return translucentSurfaces() ? ThemeTokens.GLASS_DIM : background;
  }

  /** Returns the color with full alpha. */
  public int solidControlFill(int argb) {
    return (argb & 0x00FFFFFF) | 0xFF000000;
  }

  /** Alias of {@link #solidControlFill(int)}. */
  public int opaqueSurface(int argb) {
    return solidControlFill(argb);
  }

  /**
   * Makes control fills solid on translucent themes; a fill of 0 stays transparent.
   * No-op for other themes.
   */
  public int resolveControlFill(int argb) {
    if (translucentSurfaces() && argb != 0) {
      return solidControlFill(argb);
    }
    return argb;
  }
}
