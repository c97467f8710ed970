/*
 * Draws a line chart of one or more Y series over a shared X array, with an optional surrounding
 * panel, title, legend, axis labels, tick labels and a hover readout. render works out the
 * paddings from the font and spacing tokens and derives a rounded Y view from the data through
 * globalMinY/globalMaxY, stableAxisBounds and buildYTicks. It then lays out the plot rectangle,
 * draws the grid, series strokes and hover crosshair under a scissor, and draws the tick labels
 * outside it. Each series is stroked either in a flat color or by sampling a PlotGradient along
 * the line or by data value. render stores the hovered sample in hoverIndex, which visitHover
 * reads later, so hover registration follows the most recent render.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.plot.PlotCartesianModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.plot.PlotGradient;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.plot.PlotGradientSpace;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Theme-safe cartesian plot with optional plot gradients and a hover readout. */
public final class PlotWidget extends AbstractPlaceableWidget {

   /** Horizontal inset of the plot area inside the inner content box. */
   private static final int PLOT_H_MARGIN_PX = 4;

   /**
    * Source of the series, labels, colors and gradients, read again on every render; the widget
    * keeps no derived copy between frames.
    */
   private final PlotCartesianModel model;
   /**
    * When false, only the chart content is drawn, over whatever lies behind the widget bounds.
    */
   private final boolean drawSurroundingPanel;

   // Hovered sample index, updated during render; -1 when nothing is hovered.
   private int hoverIndex = -1;

   /**
    * Draws the surrounding panel by default.
    */
   public PlotWidget(PlotCartesianModel model) {
      this(model, true);
   }

   public PlotWidget(PlotCartesianModel model, boolean drawSurroundingPanel) {
      this.model = model;
      this.drawSurroundingPanel = drawSurroundingPanel;
   }

   /**
    * Fixes the bounds at construction through setBounds, on top of the panel-drawing default.
    */
   @Deprecated
   public PlotWidget(int x, int y, int width, int height, PlotCartesianModel model) {
      this(model, true);
      this.setBounds(x, y, width, height);
   }

   @Override
   public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
      Theme theme = ctx.theme();
      if (this.drawSurroundingPanel) {
         Surfaces.panel(graphics, theme, this.bx, this.by, this.bw, this.bh);
      }

      int padR = ctx.spacing(SpacingToken.SM);
      int lh = ctx.font().lineHeight;
      // A blank title counts as absent; a real title reserves one text line plus 2 scaled pixels
      // of top padding.
      boolean hasTitle = model.title() != null && !model.title().isBlank();
      int padT = hasTitle
            ? ctx.spacing(SpacingToken.SM) + lh + ctx.scaled(2)
            : ctx.spacing(SpacingToken.SM);
      // Tick labels count only when there is exactly one per sample, so 10 xs with 9 labels show
      // no X row unless an axis label is set, in which case drawXTickLabels falls back to numeric
      // ticks.
      boolean showXLabels = (model.xAxisLabel() != null && !model.xAxisLabel().isBlank())
            || (model.xTickLabels() != null && model.xTickLabels().length == model.xs().length);
      int padB = showXLabels
            ? ctx.spacing(SpacingToken.LG) + lh
            : ctx.spacing(SpacingToken.SM);

      // Example: data from 3 to 47 gives stableAxisBounds [0, 100]; buildYTicks then picks step
      // 50, ticks 0, 50, 100, and the view spans 0 to 100.
      double ymin = globalMinY(model);
      double ymax = globalMaxY(model);
      double[] bounds = stableAxisBounds(ymin, ymax);
      ymin = bounds[0];
      ymax = bounds[1];
      double[] yTicks = buildYTicks(ymin, ymax, 4);
      // The view snaps to the first and last tick rather than to the data bounds, so the grid
      // lines always reach the plot edges.
      double yViewMin = yTicks[0];
      double yViewMax = yTicks[yTicks.length - 1];
      // Keeps the span non-zero so toPixelY never divides by zero.
      if (Math.abs(yViewMax - yViewMin) < 1.0e-9) {
         yViewMax = yViewMin + 1.0e-6;
      }
      // The data-Y gradient color range is overridden only when both ends are given and max
      // exceeds min; otherwise colors span the visible Y range.
      @Nullable Double gY0 = model.gradientDataYMin();
      @Nullable Double gY1 = model.gradientDataYMax();
      double yColorMin = yViewMin;
      double yColorMax = yViewMax;
      if (gY0 != null && gY1 != null) {
         double a = gY0;
         double b = gY1;
         if (b > a) {
            yColorMin = a;
            yColorMax = b;
         }
      }

      // Left padding fits the widest Y tick label.
      int maxYLabelW = 0;
      for (double v : yTicks) {
         maxYLabelW = Math.max(maxYLabelW, ctx.font().width(fmtTick(v)));
      }
      int padL = ctx.spacing(SpacingToken.MD) + maxYLabelW;

      int innerX = this.bx + padL;
      int innerY = this.by + padT;
      // Floors of 8 pixels keep the layout positive when the widget is smaller than its paddings.
      int innerW = Math.max(8, this.bw - padL - padR);
      int innerH = Math.max(8, this.bh - padT - padB);

      // Reserve space above the plot for the legend.
      int legendReserve = reservedLegendHeight(ctx);
      int chartGutterTop = ctx.scaled(2);
      int chartGutterBottom = ctx.scaled(2);
      // The legend sits inside the inner box above the plot, so the plot top moves down by the
      // legend height plus XS, or by the 2-pixel gutter when there is no legend.
      int plotPadTop = Math.max(chartGutterTop, legendReserve > 0 ? legendReserve + ctx.spacing(SpacingToken.XS) : 0);

      // Inset the plot area horizontally inside the inner box.
      int plotX = innerX + PLOT_H_MARGIN_PX;
      int plotY = innerY + plotPadTop;
      int plotW = Math.max(4, innerW - (PLOT_H_MARGIN_PX * 2));
      int plotH = Math.max(4, innerH - plotPadTop - chartGutterBottom);

      if (hasTitle) {
         // The title is placed from the widget top rather than innerY, inside the top padding
         // reserved for it.
         graphics.drawString(ctx.font(), model.title(), innerX, this.by + ctx.spacing(SpacingToken.XS), theme.textPrimary(), false);
      }

      drawLegend(graphics, ctx, theme, innerX, innerY, innerW);

      // The axis label is right-aligned with the inner box, just below the plot.
      if (showXLabels && model.xAxisLabel() != null && !model.xAxisLabel().isBlank()) {
         graphics.drawString(
               ctx.font(),
               model.xAxisLabel(),
               innerX + innerW - ctx.font().width(model.xAxisLabel()),
               plotY + plotH + ctx.spacing(SpacingToken.XS),
               theme.textSecondary(),
               false);
      }
      if (model.yAxisLabel() != null && !model.yAxisLabel().isBlank()) {
         // Placed one line above the plot top, at the left padding of the widget.
         graphics.drawString(ctx.font(), model.yAxisLabel(), this.bx + ctx.spacing(SpacingToken.SM), plotY - lh, theme.textSecondary(), false);
      }

      // The X domain comes from the first and last samples rather than a min/max scan, so points
      // are placed in array order and values outside that span are clamped by toPixelX.
      double[] xs = model.xs();
      double xmin = xs[0];
      double xmax = xs[xs.length - 1];
      if (Math.abs(xmax - xmin) < 1.0e-9) {
         xmax = xmin + 1.0e-6;
      }

      // Everything inside the scissor is clipped to the plot rectangle. The X tick labels sit
      // below the plot, so they are drawn after clipping ends.
      graphics.enableScissor(plotX, plotY, plotX + plotW, plotY + plotH);
      // The finally block disables the scissor even if a draw call throws, so later widgets are
      // not clipped.
      try {
         drawValueGrid(graphics, theme, plotX, plotY, plotW, plotH, yViewMin, yViewMax, yTicks);

         int seriesCount = model.seriesCount();
         // Polyline position u runs from 0 at the first sample to 1 at the last; with 5 samples
         // segment 2 spans u 0.5 to 0.75. The max(1) avoids dividing by zero for a single sample.
         int denom = Math.max(1, xs.length - 1);
         for (int s = 0; s < seriesCount; s++) {
            double[] ys = model.series(s);
            PlotGradient strokeGrad = effectiveStrokeGradient(model, s);
            int color = strokeColor(model, theme, s);
            int thickPx = strokeThicknessPx(ctx, model, s);
            // Series values are indexed by X position, so each series needs at least as many
            // values as xs.
            for (int i = 0; i < xs.length - 1; i++) {
               int ax = toPixelX(xs[i], xmin, xmax, plotX, plotW);
               int ay = toPixelY(ys[i], yViewMin, yViewMax, plotY, plotH);
               int x1 = toPixelX(xs[i + 1], xmin, xmax, plotX, plotW);
               int y1 = toPixelY(ys[i + 1], yViewMin, yViewMax, plotY, plotH);
               double u0 = i / (double) denom;
               double u1 = (i + 1) / (double) denom;
               if (strokeGrad != null) {
                  thickSegmentPlotGradient(graphics, ctx, ax, ay, x1, y1, u0, u1, ys[i], ys[i + 1], strokeGrad, yColorMin, yColorMax, thickPx);
               } else {
                  thickSegment(graphics, ctx, ax, ay, x1, y1, color, thickPx);
               }
            }
         }

         // The hover index is computed while drawing the plot.
         boolean inside = ctx.contains(plotX, plotY, plotW, plotH);
         // Hover is tested only when ctx reports the plot rectangle as containing the pointer; the
         // model then maps mouseX to a sample index.
         this.hoverIndex = inside ? model.nearestIndexForCanvasX(plotX, plotW, mouseX) : -1;
         if (this.hoverIndex >= 0) {
            // The crosshair snaps to the sample's pixel column, not to the mouse position.
            int hx = toPixelX(xs[this.hoverIndex], xmin, xmax, plotX, plotW);
            vLine(graphics, hx, plotY, plotY + plotH, theme.plotCrosshair());
            // The card is given the plot rectangle, so it is clamped to it and also clipped by the
            // active scissor.
            drawHoverCard(graphics, ctx, theme, xs, plotX, plotY, plotW, plotH, hx);
         }
      } finally {
         graphics.disableScissor();
      }
      if (showXLabels) {
         // Drawn after the scissor ends because the labels lie below the plot rectangle.
         drawXTickLabels(graphics, ctx, theme, plotX, plotY + plotH, plotW, innerX, innerW, xmin, xmax, xs);
      }

      for (double yv : yTicks) {
         int yy = toPixelY(yv, yViewMin, yViewMax, plotY, plotH);
         String txt = fmtTick(yv);
         // Labels are right-aligned XS pixels left of the inner box and centered vertically on
         // their grid line.
         int tx = innerX - ctx.font().width(txt) - ctx.spacing(SpacingToken.XS);
         // Keep Y tick labels inside the panel.
         tx = Math.max(this.bx + ctx.spacing(SpacingToken.XS), tx);
         graphics.drawString(ctx.font(), txt, tx, yy - (ctx.font().lineHeight / 2), theme.textPrimary(), false);
      }
   }

   /** Height reserved for the legend: one line per series plus one extra line. */
   private int reservedLegendHeight(LayoutContext ctx) {
      if (model.suppressPlotLegend()) {
         return 0;
      }
      String[] names = model.seriesNames();
      if (names == null || names.length == 0) {
         return 0;
      }
      int n = names.length;
      int lh = ctx.font().lineHeight;
      return (n + 1) * (lh + 1);
   }

   /**
    * Each entry is right-aligned on its own line, starting one line plus 2 pixels below innerY. It
    * is drawn before the scissor, so it is not clipped to the plot.
    */
   private void drawLegend(GuiGraphics graphics, LayoutContext ctx, Theme theme, int innerX, int innerY, int innerW) {
      if (model.suppressPlotLegend()) {
         return;
      }
      String[] names = model.seriesNames();
      if (names == null || names.length == 0) {
         return;
      }
      int line = ctx.font().lineHeight;
      int swatch = Math.max(4, ctx.scaled(3));
      int x = innerX + innerW - PLOT_H_MARGIN_PX;
      int y = innerY + line + 2;
      for (int s = 0; s < names.length; s++) {
         // Unnamed series show as "#n" here but as "series n" in the hover card.
         String label = names[s] == null ? "#" + (s + 1) : names[s];
         int lw = ctx.font().width(label) + swatch + ctx.spacing(SpacingToken.XS);
         x = Math.max(innerX, innerX + innerW - lw - PLOT_H_MARGIN_PX);
         PlotGradient strokeGrad = effectiveStrokeGradient(model, s);
         int sy = y + (line - swatch) / 2;
         int ey = y + (line + swatch) / 2;
         if (strokeGrad != null) {
            // A gradient swatch samples one column per pixel across its width; a 4-pixel swatch
            // uses t = 0, 1/3, 2/3 and 1.
            for (int gx = 0; gx < swatch; gx++) {
               float gt = swatch <= 1 ? 0f : gx / (float) (swatch - 1);
               int col = strokeGrad.sample(gt);
               graphics.fill(x + gx, sy, x + gx + 1, ey, col);
            }
         } else {
            int col = strokeColor(model, theme, s);
            // ORing in 0xFF000000 forces full alpha on the solid swatch; gradient samples are used
            // as returned.
            graphics.fill(x, sy, x + swatch, ey, 0xFF000000 | col);
         }
         graphics.drawString(ctx.font(), label, x + swatch + ctx.spacing(SpacingToken.XS) / 2, y, theme.textSecondary(), false);
         y += line + 1;
      }
   }

   /**
    * Builds one header line (the sample's X label, else "t=" plus the formatted x) and one line
    * per series. It sizes a box to the widest line and centers it on the crosshair. The inner*
    * parameters receive the plot rectangle, and hoverIndex must already be a valid sample.
    */
   private void drawHoverCard(
      GuiGraphics graphics,
      LayoutContext ctx,
      Theme theme,
      double[] xs,
      int innerX,
      int innerY,
      int innerW,
      int innerH,
      int hx
   ) {
      String[] names = model.seriesNames();
      String suffix = model.hoverValueSuffix();
      int seriesCount = model.seriesCount();
      List<String> lines = new ArrayList<>(seriesCount + 1);
      String[] xLabs = model.xTickLabels();
      if (xLabs != null && this.hoverIndex >= 0 && this.hoverIndex < xLabs.length
            && xLabs[this.hoverIndex] != null && !xLabs[this.hoverIndex].isBlank()) {
         lines.add(xLabs[this.hoverIndex]);
      } else {
         lines.add("t=" + fmtTick(xs[this.hoverIndex]));
      }
      for (int s = 0; s < seriesCount; s++) {
         double v = model.series(s)[this.hoverIndex];
         String name = (names != null && s < names.length && names[s] != null) ? names[s] : "series " + (s + 1);
         // Series names fall back to "series n" when missing or null, and the model's suffix is
         // appended to the compact value.
         lines.add(name + ": " + fmtCompact(v) + suffix);
      }
      int lineH = ctx.font().lineHeight;
      int pad = ctx.spacing(SpacingToken.XS);
      int maxW = 0;
      for (String ln : lines) {
         maxW = Math.max(maxW, ctx.font().width(ln));
      }
      int boxW = maxW + pad * 2;
      int boxH = lines.size() * lineH + pad * 2;
      // Example: hx 100 and boxW 60 give tx 70 before clamping keeps the card within the plot's
      // left and right edges.
      int tx = Mth.clamp(hx - boxW / 2, innerX, innerX + innerW - boxW);
      // The card hugs the plot top, pad pixels down, unless the plot is too short for it.
      int ty = Mth.clamp(innerY + pad, innerY, innerY + innerH - boxH);
      Surfaces.mutedElevatedPlate(graphics, theme, tx, ty, boxW, boxH);
      int ly = ty + pad;
      for (String ln : lines) {
         graphics.drawString(ctx.font(), ln, tx + pad, ly, theme.textPrimary(), false);
         ly += lineH;
      }
   }

   /**
    * Draws X tick labels below the plot, using the largest tick count (at most 8) from
    * {@link #spreadTickIndices} whose labels do not overlap.
    */
   private void drawXTickLabels(
      GuiGraphics graphics,
      LayoutContext ctx,
      Theme theme,
      int plotX,
      int baselinesY,
      int plotW,
      int contentLeft,
      int contentW,
      double xmin,
      double xmax,
      double[] xs
   ) {
      // With fewer than two samples no X labels are drawn.
      int n = xs.length;
      if (n < 2) {
         return;
      }
      int py = baselinesY + 2;
      String[] xLabs = model.xTickLabels();
      int minGap = ctx.scaled(6);
      // The starting tick count grows with width: plotW 200 gives 4, and 400 gives 9, capped to 8.
      int maxTicks = Mth.clamp(Math.max(3, plotW / 44), 3, 8);
      // Tries counts from the largest down to 2 and draws the first layout without overlaps; if
      // none fits, no X labels are drawn.
      for (int nTicks = maxTicks; nTicks >= 2; nTicks--) {
         int[] idx = spreadTickIndices(n, nTicks);
         if (idx.length < 1) {
            continue;
         }
         boolean ok = true;
         int lastRight = Integer.MIN_VALUE;
         for (int p = 0; p < idx.length; p++) {
            int i = idx[p];
            if (i < 0 || i >= n) {
               ok = false;
               break;
            }
            String t = (xLabs != null && i < xLabs.length && xLabs[i] != null && !xLabs[i].isBlank())
                  ? xLabs[i]
                  : fmtTick(xs[i]);
            int tw = ctx.font().width(t);
            int px = toPixelX(xs[i], xmin, xmax, plotX, plotW) - tw / 2;
            // Edge labels are pulled inward to stay inside the content box; the overlap test uses
            // the same clamped positions the drawing pass uses.
            int left = Mth.clamp(px, contentLeft, contentLeft + contentW - tw);
            // Requires at least minGap scaled pixels between the previous label's right edge and
            // this label's left edge.
            if (p > 0 && left < (lastRight + minGap)) {
               ok = false;
               break;
            }
            lastRight = left + tw;
         }
         if (ok) {
            // Second pass repeats the same label and position computation, now drawing.
            for (int i : idx) {
               String t = (xLabs != null && i < xLabs.length && xLabs[i] != null && !xLabs[i].isBlank())
                     ? xLabs[i]
                     : fmtTick(xs[i]);
               int tw = ctx.font().width(t);
               int px = toPixelX(xs[i], xmin, xmax, plotX, plotW) - tw / 2;
               px = Mth.clamp(px, contentLeft, contentLeft + contentW - tw);
               graphics.drawString(ctx.font(), t, px, py, theme.textSecondary(), false);
            }
            return;
         }
      }
   }

   // Evenly spaced sample indices, always including the first and last.
   private static int[] spreadTickIndices(int n, int nTicks) {
      // Example: n = 10 and nTicks = 4 give rounds of 9/3 and 18/3, so the indices are 0, 3, 6, 9.
      // The TreeSet sorts and removes duplicates, and clamping nTicks to n keeps the count no
      // larger than the number of samples.
      if (n < 2) {
         return new int[] { 0 };
      }
      nTicks = Mth.clamp(nTicks, 2, n);
      java.util.TreeSet<Integer> u = new java.util.TreeSet<>();
      u.add(0);
      u.add(n - 1);
      for (int p = 1; p < nTicks - 1; p++) {
         int i = (int) Math.round((double) (p * (n - 1)) / (double) (nTicks - 1));
         u.add(Mth.clamp(i, 0, n - 1));
      }
      return u.stream().mapToInt(Integer::intValue).toArray();
   }

   /**
    * Draws axis lines along the bottom and left edges and a major horizontal line per Y tick.
    * Three minor vertical lines at quarter widths are placed independently of the X data.
    */
   private void drawValueGrid(GuiGraphics graphics, Theme theme, int ix, int iy, int iw, int ih, double ymin, double ymax, double[] yTicks) {
      hLine(graphics, ix, ix + iw, iy + ih, theme.plotAxis());
      vLine(graphics, ix, iy, iy + ih, theme.plotAxis());
      for (double yv : yTicks) {
         int yy = toPixelY(yv, ymin, ymax, iy, ih);
         hLine(graphics, ix, ix + iw, yy, theme.plotGridMajor());
      }
      int minor = 4;
      for (int i = 1; i < minor; i++) {
         int xx = ix + (iw * i) / minor;
         vLine(graphics, xx, iy, iy + ih, theme.plotGridMinor());
      }
   }

   /** Picks a "nice" major tick step and returns sorted Y labels covering [ymin, ymax]. */
   private static double[] buildYTicks(double ymin, double ymax, int targetDivisions) {
      // A non-positive range is treated as 1. The rough step is range / (targetDivisions - 1), at
      // least dividing by 2; with range 100 and 4 divisions it is 33.3, magnitude 10, normalized
      // 3.33, so the step becomes 50.
      double range = ymax - ymin;
      if (range <= 0.0) {
         range = 1.0;
      }
      double rough = range / Math.max(2, targetDivisions - 1);
      double mag = Math.pow(10.0, Math.floor(Math.log10(rough)));
      double norm = rough / mag;
      double tick;
      if (norm <= 1.0) {
         tick = mag;
      } else if (norm <= 2.0) {
         tick = 2.0 * mag;
      } else if (norm <= 5.0) {
         tick = 5.0 * mag;
      } else {
         tick = 10.0 * mag;
      }
      java.util.List<Double> list = yTickValues(ymin, ymax, tick);
      int guard = 0;
      // Doubles the step while more than 6 ticks result, at most 8 times.
      while (list.size() > 6 && guard < 8) {
         tick *= 2.0;
         list = yTickValues(ymin, ymax, tick);
         guard++;
      }
      if (list.isEmpty()) {
         return new double[] { ymin, ymax };
      }
      return list.stream().mapToDouble(Double::doubleValue).toArray();
   }

   private static java.util.List<Double> yTickValues(double ymin, double ymax, double tick) {
      // Ends snap outward to step multiples, so the ticks cover [ymin, ymax] and may extend past
      // it.
      double lo = Math.floor(ymin / tick) * tick;
      double hi = Math.ceil(ymax / tick) * tick;
      java.util.List<Double> list = new java.util.ArrayList<>();
      // The small tolerance keeps hi included despite floating accumulation, and the list stops at
      // 17 entries.
      for (double v = lo; v <= hi + tick * 1.0e-6; v += tick) {
         list.add(v);
         if (list.size() > 16) {
            break;
         }
      }
      return list;
   }

   /** Expands flat or non-finite data into a non-degenerate axis domain. */
   private static double[] stableAxisBounds(double ymin, double ymax) {
      if (!Double.isFinite(ymin) || !Double.isFinite(ymax)) {
         return new double[] { 0.0, 1.0 };
      }
      if (Math.abs(ymax - ymin) < 1.0e-9) {
         if (Math.abs(ymax) < 1.0e-9) {
            return new double[] { 0.0, 1.0 };
         }
         if (ymax > 0.0) {
            double top = niceCeil(ymax * 1.1);
            return new double[] { 0.0, Math.max(1.0e-6, top) };
         }
         double floor = -niceCeil(Math.abs(ymin) * 1.1);
         return new double[] { Math.min(-1.0e-6, floor), 0.0 };
      }
      if (ymin >= 0.0) {
         double top = niceCeil(ymax * 1.1);
         return new double[] { 0.0, Math.max(1.0e-6, top) };
      }
      if (ymax <= 0.0) {
         double floor = -niceCeil(Math.abs(ymin) * 1.1);
         return new double[] { Math.min(-1.0e-6, floor), 0.0 };
      }
      double floor = -niceCeil(Math.abs(ymin) * 1.1);
      double top = niceCeil(ymax * 1.1);
      if (Math.abs(top - floor) < 1.0e-9) {
         top = floor + 1.0;
      }
      return new double[] { floor, top };
   }

   /** Rounds the absolute value up to a "nice" 1, 2, 5 or 10 multiple of its magnitude. */
   private static double niceCeil(double value) {
      double v = Math.abs(value);
      if (v <= 1.0e-12) {
         return 1.0;
      }
      double mag = Math.pow(10.0, Math.floor(Math.log10(v)));
      double norm = v / mag;
      double step;
      if (norm <= 1.0) {
         step = 1.0;
      } else if (norm <= 2.0) {
         step = 2.0;
      } else if (norm <= 5.0) {
         step = 5.0;
      } else {
         step = 10.0;
      }
      return step * mag;
   }

   /**
    * Uses fixed precision per band with Locale.ROOT, so the decimal point never depends on the
    * user's locale: 2500 gives "2.5k", 45 gives "45.0" and 3 gives "3.00".
    */
   private static String fmtTick(double v) {
      double a = Math.abs(v);
      if (a >= 1_000_000) {
         return String.format(java.util.Locale.ROOT, "%.2fM", v / 1_000_000);
      }
      if (a >= 1_000) {
         return String.format(java.util.Locale.ROOT, "%.1fk", v / 1_000);
      }
      if (a >= 100) {
         return String.format(java.util.Locale.ROOT, "%.0f", v);
      }
      if (a >= 10) {
         return String.format(java.util.Locale.ROOT, "%.1f", v);
      }
      return String.format(java.util.Locale.ROOT, "%.2f", v);
   }

   /**
    * Hover values print whole numbers without decimals, so 42.0 gives "42" and 1234 gives "1.23k".
    */
   private static String fmtCompact(double value) {
      double abs = Math.abs(value);
      if (abs >= 1_000_000) {
         return String.format(java.util.Locale.ROOT, "%.2fM", value / 1_000_000);
      }
      if (abs >= 1_000) {
         return String.format(java.util.Locale.ROOT, "%.2fk", value / 1_000);
      }
      if (Math.rint(value) == value) {
         return Long.toString(Math.round(value));
      }
      return String.format(java.util.Locale.ROOT, "%.2f", value);
   }

   /**
    * Scans every value of every series; with no series the result stays positive infinity, which
    * stableAxisBounds maps to [0, 1].
    */
   private static double globalMinY(PlotCartesianModel model) {
      double m = Double.POSITIVE_INFINITY;
      for (int s = 0; s < model.seriesCount(); s++) {
         for (double v : model.series(s)) {
            m = Math.min(m, v);
         }
      }
      return m;
   }

   private static double globalMaxY(PlotCartesianModel model) {
      double m = Double.NEGATIVE_INFINITY;
      for (int s = 0; s < model.seriesCount(); s++) {
         for (double v : model.series(s)) {
            m = Math.max(m, v);
         }
      }
      return m;
   }

   /**
    * Cycles through four theme colors by index; a negative index yields a negative remainder and
    * falls to the default case.
    */
   public static int seriesColorForIndex(Theme t, int index) {
      return switch (index % 4) {
         case 0 -> t.plotSeriesA();
         case 1 -> t.plotSeriesB();
         case 2 -> t.accent();
         case 3 -> t.success();
         default -> t.plotSeriesA();
      };
   }

   /**
    * A per-series ARGB override from the model wins when it covers the index; otherwise the theme
    * cycle is used.
    */
   private static int strokeColor(PlotCartesianModel model, Theme theme, int seriesIndex) {
      int[] o = model.seriesStrokeArgb();
      if (o != null && seriesIndex >= 0 && seriesIndex < o.length) {
         return o[seriesIndex];
      }
      return seriesColorForIndex(theme, seriesIndex);
   }

   /** Design-px stroke width scaled like the rest of the panel; defaults to 2. */
   private static int strokeThicknessPx(LayoutContext ctx, PlotCartesianModel model, int seriesIndex) {
      int design = 2;
      int[] arr = model.seriesStrokeThicknessDesign();
      // Non-positive design values are ignored, and the scaled result is at least 1 pixel.
      if (arr != null && seriesIndex >= 0 && seriesIndex < arr.length && arr[seriesIndex] > 0) {
         design = arr[seriesIndex];
      }
      return Math.max(1, ctx.scaled(design));
   }

   /** Prefers {@link PlotCartesianModel#seriesPlotGradients()}, else legacy stroke gradient ARGB pairs. */
   @Nullable
   private static PlotGradient effectiveStrokeGradient(PlotCartesianModel model, int seriesIndex) {
      // A null entry in the plot gradients falls through to the legacy pairs. A legacy entry that
      // is not exactly two colors yields null, so that series is drawn in its flat stroke color.
      PlotGradient[] plot = model.seriesPlotGradients();
      if (plot != null && seriesIndex >= 0 && seriesIndex < plot.length && plot[seriesIndex] != null) {
         return plot[seriesIndex];
      }
      int[][] legacy = model.seriesStrokeGradientArgb();
      if (legacy != null && seriesIndex >= 0 && seriesIndex < legacy.length) {
         int[] pair = legacy[seriesIndex];
         return pair != null && pair.length == 2 ? PlotGradient.polylineStops(pair[0], pair[1]) : null;
      }
      return null;
   }

   /**
    * Reads hoverIndex as left by the most recent render and registers the full widget bounds on
    * the foreground layer while a sample is hovered.
    */
   @Override
   public void visitHover(LayoutContext ctx, HoverSink sink) {
      // Hover visuals are drawn in render(); this only registers the widget bounds.
      if (this.hoverIndex < 0) {
         return;
      }
      sink.accept(this.bx, this.by, this.bw, this.bh, Widget.HoverLayer.FORE, () -> {
      });
   }

   private static void hLine(GuiGraphics g, int x0, int x1, int y, int color) {
      // Endpoints are ordered first so callers may pass them either way; the +1 makes the
      // exclusive fill end inclusive.
      if (x0 > x1) {
         int t = x0;
         x0 = x1;
         x1 = t;
      }
      g.fill(x0, y, x1 + 1, y + 1, color);
   }

   private static void vLine(GuiGraphics g, int x, int y0, int y1, int color) {
      if (y0 > y1) {
         int t = y0;
         y0 = y1;
         y1 = t;
      }
      g.fill(x, y0, x + 1, y1 + 1, color);
   }

   // Draws a thick line by filling small squares along the segment.
   private static void thickSegment(GuiGraphics g, LayoutContext ctx, int x0, int y0, int x1, int y1, int color, int thickness) {
      // The step count is the segment's pixel length rounded up and clamped to 8..256. A segment
      // from (0,0) to (30,40) takes 50 steps, stamping 51 squares whose odd side is
      // thickness/2*2+1, so both 2 and 3 give 3 pixels.
      int steps = Mth.ceil(Mth.sqrt(Mth.square(x1 - x0) + Mth.square(y1 - y0)));
      steps = Mth.clamp(steps, 8, 256);
      for (int i = 0; i <= steps; i++) {
         float t = (float) i / steps;
         int px = Mth.floor(Mth.lerp(t, x0, x1));
         int py = Mth.floor(Mth.lerp(t, y0, y1));
         g.fill(px - thickness / 2, py - thickness / 2, px + thickness / 2 + 1, py + thickness / 2 + 1, color);
      }
   }

   /** Like thickSegment, but colors each step from the gradient by polyline position or data Y value. */
   private static void thickSegmentPlotGradient(
      GuiGraphics g,
      LayoutContext ctx,
      int x0,
      int y0,
      int x1,
      int y1,
      double u0,
      double u1,
      double yData0,
      double yData1,
      PlotGradient grad,
      double yColorMin,
      double yColorMax,
      int thickness
   ) {
      int steps = Mth.ceil(Mth.sqrt(Mth.square(x1 - x0) + Mth.square(y1 - y0)));
      steps = Mth.clamp(steps, 8, 256);
      // Guards the data-Y color mapping against a zero span.
      double ySpan = yColorMax - yColorMin;
      if (Math.abs(ySpan) < 1.0e-12) {
         ySpan = 1.0e-6;
      }
      for (int i = 0; i <= steps; i++) {
         float t = (float) i / steps;
         float colorT;
         // POLYLINE_U colors by position along the whole series. Otherwise the color follows the
         // interpolated data value within the color range, so yColorMin 0, max 100 and value 25
         // give 0.25.
         if (grad.space() == PlotGradientSpace.POLYLINE_U) {
            colorT = (float) Mth.lerp(t, u0, u1);
         } else {
            double yd = Mth.lerp(t, yData0, yData1);
            colorT = (float) ((yd - yColorMin) / ySpan);
         }
         // Values outside the color range take the gradient's end colors.
         colorT = Mth.clamp(colorT, 0f, 1f);
         int color = grad.sample(colorT);
         int px = Mth.floor(Mth.lerp(t, x0, x1));
         int py = Mth.floor(Mth.lerp(t, y0, y1));
         g.fill(px - thickness / 2, py - thickness / 2, px + thickness / 2 + 1, py + thickness / 2 + 1, color);
      }
   }

   private static int toPixelX(double xv, double xmin, double xmax, int innerX, int innerW) {
      // Maps onto the columns innerX to innerX+innerW-1; with xmin 0, xmax 10, xv 5 and innerW 101
      // the result is innerX+50.
      double t = (xv - xmin) / (xmax - xmin);
      return innerX + (int) Math.round(Mth.clamp(t, 0.0, 1.0) * (innerW - 1));
   }

   private static int toPixelY(double yv, double ymin, double ymax, int innerY, int innerH) {
      // Inverted so larger values sit higher: ymax maps to innerY and ymin to innerY+innerH-1,
      // with out-of-range values clamped to the edges.
      double t = (yv - ymin) / (ymax - ymin);
      t = Mth.clamp(t, 0.0, 1.0);
      return innerY + innerH - 1 - (int) Math.round(t * (innerH - 1));
   }
}
