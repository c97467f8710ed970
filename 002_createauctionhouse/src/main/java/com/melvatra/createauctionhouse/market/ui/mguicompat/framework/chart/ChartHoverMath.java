/*
 * Maps a mouse position to the index of the bar or polar slice under it, returning -1 when nothing
 * is hit.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;

final class ChartHoverMath {
   static int barIndexAt(int mouseX, Bounds plot, int count) {
      // Only x is tested against the plot; y is pinned just inside the top edge, so the mouse's
      // height is ignored.
      if (count > 0 && plot.contains(mouseX, plot.y() + 1)) {
         int gap = 2;
         // Bars have a 2-pixel gap between them and at both ends; a plot 100 wide with 4 bars
         // gives (100-10)/4 = 22, and relX 30 maps to 30/24 = 1, with the gap after each bar
         // counted as part of it.
         int barW = Math.max(2, (plot.width() - gap * (count + 1)) / count);
         int relX = mouseX - plot.x() - gap;
         if (relX < 0) {
            return -1;
         } else {
            int idx = relX / Math.max(1, barW + gap);
            return Math.min(count - 1, Math.max(0, idx));
         }
      } else {
         return -1;
      }
   }

   static int sliceAtPolar(int mouseX, int mouseY, ChartPolarLayout polar) {
      if (polar.sum() <= 0.0F) {
         return -1;
      } else {
         int dx = mouseX - polar.cx();
         int dy = mouseY - polar.cy();
         // Squared distances avoid a square root; both ring edges count as inside.
         int rSq = dx * dx + dy * dy;
         int innerSq = polar.innerRadius() * polar.innerRadius();
         int outerSq = polar.outerRadius() * polar.outerRadius();
         if (rSq >= innerSq && rSq <= outerSq) {
            float angle = PolarAngle.atan2(dx, dy);

            // The first slice whose angular range holds the angle wins.
            for (ChartPolarLayout.Slice sl : polar.slices()) {
               if (PolarAngle.inSlice(angle, sl.startRad(), sl.sweepRad())) {
                  return sl.index();
               }
            }

            return -1;
         } else {
            return -1;
         }
      }
   }

   private ChartHoverMath() {
   }
}
