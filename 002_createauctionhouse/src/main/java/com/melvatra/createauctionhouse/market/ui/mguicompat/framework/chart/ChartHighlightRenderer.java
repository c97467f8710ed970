/*
 * Draws chart highlight overlays by filling rectangles on a GuiGraphics: translucent veils over
 * the plot or a bar, thickened line segments, a square point marker, a polar slice overlay and a
 * legend item background with a color swatch. Every method is static and keeps no state, taking
 * its colors from ChartStyle or from the caller.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Highlight passes (dim veils, emphasized marks, hover overlays).
 */
public final class ChartHighlightRenderer {
   public static void dimPlotVeil(GuiGraphics g, Bounds plot, ChartStyle style) {
      g.fill(plot.x(), plot.y(), plot.right(), plot.bottom(), style.inactiveVeil());
   }

   public static void barHighlight(GuiGraphics g, int x, int y, int w, int barBottom, ChartStyle style) {
      g.fill(x, y, x + w, barBottom, style.barHighlightOverlay());
   }

   public static void barInactiveVeil(GuiGraphics g, int x, int y, int w, int barBottom, ChartStyle style) {
      g.fill(x, y, x + w, barBottom, style.inactiveBarVeil());
   }

   /**
    * pts holds interleaved x,y pairs and each pair of neighbouring points is joined; with six
    * floats (three points) i takes 0 and 2, drawing segments 0–1 and 1–2, and fewer than two
    * points draws nothing.
    */
   public static void lineSeriesEmphasis(GuiGraphics g, float[] pts, int color, int extraThickness) {
      for (int i = 0; i < pts.length - 2; i += 2) {
         drawThickLine(g, (int)pts[i], (int)pts[i + 1], (int)pts[i + 2], (int)pts[i + 3], color, extraThickness);
      }
   }

   public static void pointRing(GuiGraphics g, GuiContext ctx, int px, int py, ChartStyle style, ThemeTokens theme) {
      int r = ctx.spacing(5);
      int ring = style.pointMarkerRing();
      // Fill's right and bottom edges are exclusive, so the +1 gives a square of side 2r+1 centred
      // on the point; the inner square is drawn afterwards over its middle, leaving only a border
      // of ring color.
      g.fill(px - r, py - r, px + r + 1, py + r + 1, ring);
      int inner = ctx.spacing(3);
      g.fill(px - inner, py - inner, px + inner + 1, py + inner + 1, style.pointMarkerFill());
   }

   public static void polarSliceOverlay(GuiGraphics g, ChartPolarLayout polar, int sliceIndex, int baseColor, ChartStyle style) {
      // Indices outside the slice list draw nothing; the overlay is the slice's base color at 0.35
      // alpha.
      if (sliceIndex >= 0 && sliceIndex < polar.slices().size()) {
         int overlay = ThemeTokens.withAlpha(baseColor, 0.35F);
         AnnularSectorRenderer.renderSliceOverlay(g, polar, sliceIndex, overlay);
      }
   }

   public static void legendItemHighlight(GuiGraphics g, Bounds item, int swatchColor, ChartStyle style) {
      // The background reaches one pixel past the item on every side.
      g.fill(item.x() - 1, item.y() - 1, item.right() + 1, item.bottom() + 1, style.legendHighlightBg());
      // The swatch is at most 8 pixels and is centred vertically; an item 12 high gets an 8-pixel
      // swatch from y+2 to y+10.
      int swatch = Math.min(item.height(), 8);
      g.fill(item.x(), item.y() + (item.height() - swatch) / 2, item.x() + swatch, item.y() + (item.height() + swatch) / 2, swatchColor);
   }

   /**
    * Steps one pixel at a time along the longer axis and stamps a square of side 2*(thickness/2)+1
    * at each step, so thickness 4 gives 5-pixel squares and 0 or 1 gives single pixels; identical
    * endpoints give one stamp.
    */
   private static void drawThickLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color, int thickness) {
      int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));

      for (int i = 0; i <= steps; i++) {
         float t = steps == 0 ? 0.0F : (float)i / steps;
         int x = (int)(x0 + (x1 - x0) * t);
         int y = (int)(y0 + (y1 - y0) * t);
         int h = thickness / 2;
         g.fill(x - h, y - h, x + h + 1, y + h + 1, color);
      }
   }

   private ChartHighlightRenderer() {
   }
}
