/*
 * Holds the result of the latest hover pass: whether anything is hovered, which series and datum,
 * the point a tooltip anchors to and an optional vertical guide x. NONE (-1) marks an absent id or
 * guide. Slices reuse the datum index.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

public final class ChartInteractionState {
   public static final int NONE = -1;
   private int hoveredSeriesId = -1;
   private int hoveredDatumIndex = -1;
   private int selectedSeriesId = -1;
   private int selectedDatumIndex = -1;
   /**
    * The anchor survives clear and keeps its last value.
    */
   private int anchorX;
   private int anchorY;
   private int guideX = -1;
   private boolean hovering;
   private boolean legendHover;

   public int hoveredSeriesId() {
      return this.hoveredSeriesId;
   }

   public int hoveredDatumIndex() {
      return this.hoveredDatumIndex;
   }

   public int selectedSeriesId() {
      return this.selectedSeriesId;
   }

   public int selectedDatumIndex() {
      return this.selectedDatumIndex;
   }

   public int anchorX() {
      return this.anchorX;
   }

   public int anchorY() {
      return this.anchorY;
   }

   public int guideX() {
      return this.guideX;
   }

   public boolean hovering() {
      return this.hovering;
   }

   public boolean legendHover() {
      return this.legendHover;
   }

   @Deprecated
   public int pointIndex() {
      return this.hoveredDatumIndex;
   }

   @Deprecated
   public int seriesIndex() {
      return this.hoveredSeriesId;
   }

   @Deprecated
   public int sliceIndex() {
      return this.hoveredDatumIndex;
   }

   /**
    * Leaves the anchor and selection fields untouched.
    */
   public void clear() {
      this.hovering = false;
      this.legendHover = false;
      this.hoveredSeriesId = -1;
      this.hoveredDatumIndex = -1;
      this.guideX = -1;
   }

   /**
    * Stores the slice as both series and datum and leaves the anchor where it was.
    */
   public void setLegendSliceHover(int sliceIndex) {
      this.hovering = true;
      this.legendHover = true;
      this.hoveredSeriesId = sliceIndex;
      this.hoveredDatumIndex = sliceIndex;
      this.guideX = -1;
   }

   public int hoveredSliceId() {
      return this.hoveredDatumIndex;
   }

   public void setHover(int seriesId, int datumIndex, int anchorX, int anchorY, int guideX, boolean fromLegend) {
      // Computed before the fields change: hovering series 1 datum 3 anchored at (40,20), a call
      // with (1, 3, 42, 25) keeps (40,20), while (1, 4, …) takes the new point; guideX always
      // updates.
      boolean same = this.hovering && this.hoveredSeriesId == seriesId && this.hoveredDatumIndex == datumIndex;
      this.hovering = true;
      this.legendHover = fromLegend;
      this.hoveredSeriesId = seriesId;
      this.hoveredDatumIndex = datumIndex;
      // keep the previous anchor while the same datum stays hovered
      if (!same) {
         this.anchorX = anchorX;
         this.anchorY = anchorY;
      }

      this.guideX = guideX;
   }

   public boolean isSeriesHighlighted(int seriesId) {
      return this.hovering && this.hoveredSeriesId == seriesId;
   }

   public boolean isDatumHighlighted(int seriesId, int datumIndex) {
      return this.hovering && this.hoveredSeriesId == seriesId && this.hoveredDatumIndex == datumIndex;
   }

   /**
    * Matches on datum index alone, ignoring the series id.
    */
   public boolean isSliceHighlighted(int sliceIndex) {
      return this.hovering && this.hoveredDatumIndex == sliceIndex;
   }
}
