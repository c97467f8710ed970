package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Reusable surface styling built from solid fills and {@link RoundRects}, no textures.
 */
public final class Surfaces {

  private Surfaces() {}

  /** Small radius: the theme's small corner radius clamped to 2..3, then fitted to the box. */
  private static int boxedRadius(Theme theme, int w, int h) {
    // The theme value is forced into 2..3 before box fitting, so a theme radius of 0 or 10 still
    // gives 2 or 3 (less only on tiny boxes).
    int r = Mth.clamp(theme.cornerRadiusSmall(), 2, 3);
    return RoundRects.clampRadius(r, w, h);
  }

  /** Standard bordered panel—fill + 1px ring outline (rounded rect). */
  public static void panel(GuiGraphics g, Theme theme, int x, int y, int w, int h) {
    int r = boxedRadius(theme, w, h);
    // Outline colour is drawn first as a full plate, then the panel colour inset by 1px on top,
    // leaving a 1px ring.
    RoundRects.plate(g, x, y, w, h, r, theme.panel(), theme.outline());
  }

  /** Slightly lifted surface for cards / sheets (rounded). */
  public static void panelElevated(GuiGraphics g, Theme theme, int x, int y, int w, int h) {
    int r = boxedRadius(theme, w, h);
    RoundRects.plate(g, x, y, w, h, r, theme.panelElevated(), theme.outline());
  }

  /** Plain square 1px outline in the theme's outline color. */
  public static void outline(GuiGraphics g, Theme theme, int x, int y, int w, int h) {
    // Top, bottom, left and right 1px strips; the corner pixels are painted twice, so a
    // translucent outline colour shows darker corners.
    g.fill(x, y, x + w, y + 1, theme.outline());
    g.fill(x, y + h - 1, x + w, y + h, theme.outline());
    g.fill(x, y, x + 1, y + h, theme.outline());
    g.fill(x + w - 1, y, x + w, y + h, theme.outline());
  }

  /** Plain square 1px outline in the theme's muted outline color. */
  public static void mutedInset(GuiGraphics g, Theme theme, int x, int y, int w, int h) {
    // Same four-strip outline as outline(), using the muted colour instead.
    g.fill(x, y, x + w, y + 1, theme.outlineMuted());
    g.fill(x, y + h - 1, x + w, y + h, theme.outlineMuted());
    g.fill(x, y, x + 1, y + h, theme.outlineMuted());
    g.fill(x + w - 1, y, x + w, y + h, theme.outlineMuted());
  }

  /**
   * Dimming tint floor using {@link Theme#backdrop()}. Pure {@code fill} cannot blur the world.
   */
  public static void backdropBlurTint(GuiGraphics g, Theme theme, int x, int y, int w, int h) {
    // A single translucent fill: whatever was drawn underneath is only tinted, not blurred.
    g.fill(x, y, x + w, y + h, theme.backdrop());
  }

  /** Elevated rounded plate with muted border. */
  public static void mutedElevatedPlate(GuiGraphics g, Theme theme, int x, int y, int w, int h) {
    int r = boxedRadius(theme, w, h);
    RoundRects.plate(g, x, y, w, h, r, theme.panelElevated(), theme.outlineMuted());
  }

  /** Custom stroke/fill rounded plate (tiny radius from theme). */
  public static void plate(GuiGraphics g, Theme theme, int x, int y, int w, int h, int fillArgb, int outlineArgb) {
    int r = boxedRadius(theme, w, h);
    RoundRects.plate(g, x, y, w, h, r, fillArgb, outlineArgb);
  }
}
