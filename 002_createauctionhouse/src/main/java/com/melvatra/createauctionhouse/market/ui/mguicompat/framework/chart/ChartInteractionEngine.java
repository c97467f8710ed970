/*
 * Converts the mouse position into hover state and then into tooltip content. update runs first: a
 * legend hit takes priority, otherwise the mouse must lie inside the plot, and the work is sent by
 * chart family (polar, bar, candle, else line) to a helper that either calls setHover or clear on
 * the shared ChartInteractionState. buildTooltip later reads that state's hovered series and datum
 * index and, branching the same way, returns a header plus rows; an empty header with no rows
 * means there is nothing to show. screenPoints, the polar layout and the legend hits must already
 * be computed for the frame.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import java.util.ArrayList;
import java.util.List;

public final class ChartInteractionEngine {
   /**
    * Hover switched off or an empty model clears the state so no stale highlight survives.
    */
   public static void update(GuiContext ctx, ChartModel model, ChartOptions options, ChartRegions regions, ChartScale scale, ChartInteractionState state, float[][] screenPoints, ChartPolarLayout polar, List<ChartLegendLayout.Hit> legendHits) {
      if (options.hoverHighlight() && !model.isEmpty()) {
         int mx = ctx.mouseX();
         int my = ctx.mouseY();
         int legendIdx = ChartLegendLayout.hitTest(legendHits, mx, my);
         if (legendIdx >= 0) {
            // A polar legend hover marks the slice only; the anchor keeps its previous value
            // because setLegendSliceHover does not touch it.
            if (model.isPolar()) {
               state.setLegendSliceHover(legendIdx);
            } else {
               // Cartesian legend hovers anchor on the first datum of that series, and that datum
               // index is also stored as the hovered datum index.
               ChartDatumAnchor anchor = anchorForSeries(model, scale, regions.plot(), screenPoints, legendIdx, 0);
               state.setHover(legendIdx, 0, anchor.x(), anchor.y(), -1, true);
            }
         } else {
            Bounds plot = regions.plot();
            if (!plot.contains(mx, my)) {
               state.clear();
            } else if (model.isPolar()) {
               updatePolar(ctx, model, polar, state);
            } else if (model.kind() == ChartKind.BAR) {
               updateBar(ctx, model, plot, scale, state);
            } else if (model.kind() == ChartKind.STOCK_CANDLE) {
               updateStockCandle(ctx, model, plot, scale, state);
            } else {
               updateLine(ctx, model, options, plot, scale, state, screenPoints);
            }
         }
      } else {
         state.clear();
      }
   }

   /**
    * The plot is cut into n equal slots; width 200 with 4 bars gives slots of 50, so a mouse 120
    * pixels in lands on index 2 with anchor x at plot.x()+125, which is also the guide x.
    */
   private static void updateStockCandle(GuiContext ctx, ChartModel model, Bounds plot, ChartScale scale, ChartInteractionState state) {
      List<OhlcBar> bars = model.ohlcBars();
      if (!bars.isEmpty() && plot.contains(ctx.mouseX(), ctx.mouseY())) {
         int n = bars.size();
         float slot = (float)plot.width() / Math.max(1, n);
         // Slots narrower than one pixel are treated as one pixel wide, and the clamp on the next
         // line keeps the index within the bars.
         int idx = (int)Math.floor((ctx.mouseX() - plot.x()) / Math.max(1.0F, slot));
         idx = Math.max(0, Math.min(n - 1, idx));
         OhlcBar bar = bars.get(idx);
         float cx = (float)plot.x() + slot * (idx + 0.5F);
         // The anchor's height is the bar's closeOrOpen price on the left axis; series id is
         // always 0.
         int y = scale.toY(plot, bar.closeOrOpen(), ChartAxisSide.LEFT);
         state.setHover(0, idx, (int)cx, y, (int)cx, false);
      } else {
         state.clear();
      }
   }

   /**
    * The datum comes from series 0's shared x positions, but a hover registers only when the mouse
    * is within spacing(14) of a drawn curve.
    */
   private static void updateLine(GuiContext ctx, ChartModel model, ChartOptions options, Bounds plot, ChartScale scale, ChartInteractionState state, float[][] screenPoints) {
      if (!plot.contains(ctx.mouseX(), ctx.mouseY())) {
         state.clear();
      } else {
         List<ChartPoint> shared = model.series().get(0).points();
         int idx = clampDatumIndex(scale.nearestSharedXIndex(model, ctx.mouseX(), plot), shared.size());
         if (idx < 0) {
            state.clear();
         } else {
            // Proximity and anchors are measured against the points from buildDisplayPoints rather
            // than the raw screenPoints.
            float[][] display = LineSeriesRenderer.buildDisplayPoints(options, screenPoints);
            int hitRadius = ctx.spacing(14);
            LineSmoothing.CurveHit proximity = LineSmoothing.nearestOnCurves(display, ctx.mouseX(), ctx.mouseY());
            // The radius is squared in long so large spacing values cannot overflow int.
            long hitSq = (long)hitRadius * hitRadius;
            if (proximity != null && !(proximity.distanceSq() > hitSq)) {
               int guideX = scale.toX(plot, model.series().get(0).points().get(idx).x());
               int seriesIdx = nearestSeriesAtDatum(display, model, scale, plot, idx, ctx.mouseX(), ctx.mouseY());
               int[] anchor = LineSmoothing.pointNearestX(display[seriesIdx], guideX);
               state.setHover(seriesIdx, idx, anchor[0], anchor[1], guideX, false);
            } else {
               state.clear();
            }
         }
      }
   }

   /**
    * Picks the series whose point nearest the guide x lies closest to the mouse; series shorter
    * than the datum index or without display points are skipped, and 0 is returned when none
    * qualify.
    */
   private static int nearestSeriesAtDatum(float[][] display, ChartModel model, ChartScale scale, Bounds plot, int datumIndex, int mouseX, int mouseY) {
      int guideX = scale.toX(plot, model.series().get(0).points().get(datumIndex).x());
      int best = 0;
      int bestDist = Integer.MAX_VALUE;

      for (int s = 0; s < model.series().size(); s++) {
         if (datumIndex < model.series().get(s).points().size() && s < display.length) {
            int[] pt = LineSmoothing.pointNearestX(display[s], guideX);
            int d = (pt[0] - mouseX) * (pt[0] - mouseX) + (pt[1] - mouseY) * (pt[1] - mouseY);
            if (d < bestDist) {
               bestDist = d;
               best = s;
            }
         }
      }

      return best;
   }

   private static void updateBar(GuiContext ctx, ChartModel model, Bounds plot, ChartScale scale, ChartInteractionState state) {
      ChartSeries s = model.series().get(0);
      int idx = ChartHoverMath.barIndexAt(ctx.mouseX(), plot, s.points().size());
      if (idx < 0) {
         state.clear();
      } else {
         // Starting at 0.001 keeps the maximum positive even when every value is zero or negative.
         float max = 0.001F;

         for (ChartPoint p : s.points()) {
            max = Math.max(max, (float)p.y());
         }

         float v = (float)s.points().get(idx).y();
         ChartDatumAnchor anchor = ChartDatumAnchor.barTopCenter(plot, idx, s.points().size(), v, max);
         state.setHover(0, idx, anchor.x(), anchor.y(), -1, false);
      }
   }

   /**
    * A slice index serves as both series id and datum index, as it does for legend slice hovers.
    */
   private static void updatePolar(GuiContext ctx, ChartModel model, ChartPolarLayout polar, ChartInteractionState state) {
      if (!model.series().isEmpty() && !(polar.sum() <= 0.0F)) {
         int slice = ChartHoverMath.sliceAtPolar(ctx.mouseX(), ctx.mouseY(), polar);
         if (slice < 0) {
            state.clear();
         } else {
            ChartDatumAnchor anchor = ChartDatumAnchor.polar(polar, slice);
            state.setHover(slice, slice, anchor.x(), anchor.y(), -1, false);
         }
      } else {
         state.clear();
      }
   }

   /**
    * Non-Cartesian models, or a series index past screenPoints, fall back to the plot's centre.
    */
   private static ChartDatumAnchor anchorForSeries(ChartModel model, ChartScale scale, Bounds plot, float[][] screenPoints, int seriesId, int datumIndex) {
      if (model.isCartesian() && seriesId < screenPoints.length) {
         return ChartDatumAnchor.linePoint(screenPoints, seriesId, datumIndex);
      } else {
         return new ChartDatumAnchor(plot.x() + plot.width() / 2, plot.y() + plot.height() / 2);
      }
   }

   /**
    * Expects state produced by update for the same model; with no hover it returns the empty
    * tooltip.
    */
   public static ChartTooltipModel buildTooltip(ChartModel model, ChartOptions options, ChartStyle style, GuiContext ctx, ChartInteractionState state, ChartScale scale) {
      if (!state.hovering()) {
         return new ChartTooltipModel("", List.of());
      } else if (model.isPolar()) {
         return buildPolarTooltip(model, options, style, ctx, state);
      } else if (model.kind() == ChartKind.BAR) {
         return buildBarTooltip(model, options, style, ctx, state);
      } else {
         return model.kind() == ChartKind.STOCK_CANDLE
            ? buildStockCandleTooltip(model, options, style, ctx, state)
            : buildLineTooltip(model, options, style, ctx, state, scale);
      }
   }

   /**
    * Rows list open, high, low, close and volume, emphasizing close; the header formats the bar's
    * index as its x value.
    */
   private static ChartTooltipModel buildStockCandleTooltip(ChartModel model, ChartOptions options, ChartStyle style, GuiContext ctx, ChartInteractionState state) {
      List<OhlcBar> bars = model.ohlcBars();
      int idx = state.hoveredDatumIndex();
      if (idx >= 0 && idx < bars.size()) {
         OhlcBar bar = bars.get(idx);
         String header = options.formatX(idx);
         int color = style.seriesColor(ctx.theme(), 0);
         List<ChartTooltipModel.Row> rows = List.of(
            new ChartTooltipModel.Row(color, "O", options.formatValue(bar.open()), false),
            new ChartTooltipModel.Row(color, "H", options.formatValue(bar.high()), false),
            new ChartTooltipModel.Row(color, "L", options.formatValue(bar.low()), false),
            new ChartTooltipModel.Row(color, "C", options.formatValue(bar.close()), true),
            new ChartTooltipModel.Row(color, "V", options.formatValue(bar.volume()), false)
         );
         return new ChartTooltipModel(header, rows);
      } else {
         return new ChartTooltipModel("", List.of());
      }
   }

   /**
    * Caps an index at the last point and rejects negatives or an empty list: (5, 3) gives 2, (-1,
    * 3) and (0, 0) give -1.
    */
   private static int clampDatumIndex(int index, int pointCount) {
      return index >= 0 && pointCount > 0 ? Math.min(index, pointCount - 1) : -1;
   }

   /**
    * The header is series 0's x at the datum; each series long enough adds a row, unnamed ones
    * labelled "Series n" from 1, and the hovered series' row is emphasized.
    */
   private static ChartTooltipModel buildLineTooltip(ChartModel model, ChartOptions options, ChartStyle style, GuiContext ctx, ChartInteractionState state, ChartScale scale) {
      List<ChartPoint> shared = model.series().isEmpty() ? List.of() : model.series().get(0).points();
      int idx = clampDatumIndex(state.hoveredDatumIndex(), shared.size());
      if (idx < 0) {
         return new ChartTooltipModel("", List.of());
      } else {
         String header = options.formatX(shared.get(idx).x());
         List<ChartTooltipModel.Row> rows = new ArrayList<>();

         for (int s = 0; s < model.series().size(); s++) {
            ChartSeries series = model.series().get(s);
            if (idx < series.points().size()) {
               ChartPoint p = series.points().get(idx);
               String name = series.hasName() ? series.name() : "Series " + (s + 1);
               int color = style.seriesColor(ctx.theme(), s);
               boolean emph = s == state.hoveredSeriesId();
               rows.add(new ChartTooltipModel.Row(color, name, options.formatValue(p.y()), emph));
            }
         }

         return new ChartTooltipModel(header, rows);
      }
   }

   private static ChartTooltipModel buildBarTooltip(ChartModel model, ChartOptions options, ChartStyle style, GuiContext ctx, ChartInteractionState state) {
      ChartSeries s = model.series().get(0);
      int idx = clampDatumIndex(state.hoveredDatumIndex(), s.points().size());
      if (idx < 0) {
         return new ChartTooltipModel("", List.of());
      } else {
         ChartPoint p = s.points().get(idx);
         // A non-empty category label wins over the formatted x value.
         String header = p.categoryLabel() != null && !p.categoryLabel().isEmpty() ? p.categoryLabel() : options.formatX(p.x());
         String name = s.hasName() ? s.name() : "Value";
         int color = style.seriesColor(ctx.theme(), 0);
         return new ChartTooltipModel(header, List.of(new ChartTooltipModel.Row(color, name, options.formatValue(p.y()), true)));
      }
   }

   /**
    * The slice's label, or "Slice n" counted from 1, serves as both header and row name, and the
    * color is picked by slice index.
    */
   private static ChartTooltipModel buildPolarTooltip(ChartModel model, ChartOptions options, ChartStyle style, GuiContext ctx, ChartInteractionState state) {
      ChartSeries s = model.series().get(0);
      int idx = state.hoveredDatumIndex();
      if (idx >= 0 && idx < s.points().size()) {
         ChartPoint p = s.points().get(idx);
         String label = p.categoryLabel() != null && !p.categoryLabel().isEmpty() ? p.categoryLabel() : "Slice " + (idx + 1);
         int color = style.seriesColor(ctx.theme(), idx);
         return new ChartTooltipModel(label, List.of(new ChartTooltipModel.Row(color, label, options.formatValue(p.y()), true)));
      } else {
         return new ChartTooltipModel("", List.of());
      }
   }

   private ChartInteractionEngine() {
   }
}
