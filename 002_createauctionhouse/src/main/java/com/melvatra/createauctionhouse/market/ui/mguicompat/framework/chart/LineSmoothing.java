/*
 * Smooths and samples line-chart paths stored as interleaved x, y float arrays. catmullRom inserts
 * curve samples between points while passing through every original point. pointNearestX finds
 * where a path comes closest to a target column, judged on x alone. nearestOnCurves finds the
 * segment point nearest the mouse in two dimensions across several series.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * Display smoothing and nearest-point sampling for line charts.
 */
public final class LineSmoothing {

    private LineSmoothing() {
    }

    /**
     * Nearest-point result: the series, the index of the hit segment's start vertex, the point
     * truncated to int, and the squared pixel distance.
     */
    public record CurveHit(int seriesIndex, int datumIndex, int x, int y, double distanceSq) {
    }

    public static float[] catmullRom(float[] screenPoints, int segmentsPerSpan) {
        if (screenPoints == null || screenPoints.length < 4) {
            return screenPoints;
        }
        // The last float of an odd-length array is ignored.
        int n = screenPoints.length / 2;
        if (n < 2) {
            return screenPoints;
        }
        int seg = Math.max(1, segmentsPerSpan);
        List<Float> out = new ArrayList<>(n * seg * 2);
        for (int i = 0; i < n - 1; i++) {
            // End spans reuse the first or last point as the missing outer control point.
            float x0 = screenPoints[Math.max(0, i - 1) * 2];
            float y0 = screenPoints[Math.max(0, i - 1) * 2 + 1];
            float x1 = screenPoints[i * 2];
            float y1 = screenPoints[i * 2 + 1];
            float x2 = screenPoints[(i + 1) * 2];
            float y2 = screenPoints[(i + 1) * 2 + 1];
            float x3 = screenPoints[Math.min(n - 1, i + 2) * 2];
            float y3 = screenPoints[Math.min(n - 1, i + 2) * 2 + 1];
            // Each span emits t = 0 up to (seg-1)/seg, and only the last span also emits t = 1, so
            // shared points are not duplicated. For n = 3 and seg = 4 that gives 2 * 4 + 1 = 9
            // points, or 18 floats.
            int lastStep = i == n - 2 ? seg : seg - 1;
            for (int s = 0; s <= lastStep; s++) {
                float t = (float) s / seg;
                out.add(catmull(x0, x1, x2, x3, t));
                out.add(catmull(y0, y1, y2, y3, t));
            }
        }
        float[] result = new float[out.size()];
        for (int i = 0; i < out.size(); i++) {
            result[i] = out.get(i);
        }
        return result;
    }

    /** Point on the piecewise-linear path whose x is nearest to targetX. */
    public static int[] pointNearestX(float[] pts, int targetX) {
        if (pts == null || pts.length < 2) {
            return new int[] {targetX, 0};
        }
        int bestX = (int) pts[0];
        int bestY = (int) pts[1];
        int bestDist = Math.abs(bestX - targetX);
        for (int i = 2; i < pts.length; i += 2) {
            int x0 = (int) pts[i - 2];
            int y0 = (int) pts[i - 1];
            int x1 = (int) pts[i];
            int y1 = (int) pts[i + 1];
            // A vertical segment is scored by its start vertex alone.
            if (x0 == x1) {
                int d = Math.abs(x0 - targetX);
                if (d < bestDist) {
                    bestDist = d;
                    bestX = x0;
                    bestY = y0;
                }
                continue;
            }
            // The target is projected onto the segment and clamped to its ends. Distance counts x
            // only, and ties keep the earlier segment. For (0,10) to (10,20) with targetX 4, t =
            // 0.4 gives (4, 14) at distance 0.
            float t = Mth.clamp((float) (targetX - x0) / (x1 - x0), 0f, 1f);
            int px = (int) (x0 + (x1 - x0) * t);
            int py = (int) (y0 + (y1 - y0) * t);
            int d = Math.abs(px - targetX);
            if (d < bestDist) {
                bestDist = d;
                bestX = px;
                bestY = py;
            }
        }
        return new int[] {bestX, bestY};
    }

    public static CurveHit nearestOnCurves(float[][] curves, int mx, int my) {
        int bestSeries = 0;
        int bestVertex = 0;
        double bestDist = Double.MAX_VALUE;
        int bestX = mx;
        int bestY = my;

        for (int s = 0; s < curves.length; s++) {
            float[] pts = curves[s];
            if (pts.length < 2) {
                continue;
            }
            for (int i = 0; i < pts.length - 2; i += 2) {
                double[] nearest = nearestOnSegment(mx, my, pts[i], pts[i + 1], pts[i + 2], pts[i + 3]);
                if (nearest[2] < bestDist) {
                    bestDist = nearest[2];
                    bestSeries = s;
                    // The index is the segment's start vertex in the array passed in, which for
                    // smoothed curves is a curve sample, not a data point.
                    bestVertex = i / 2;
                    bestX = (int) nearest[0];
                    bestY = (int) nearest[1];
                }
            }
        }
        // Null means no curve had a segment to test.
        if (bestDist == Double.MAX_VALUE) {
            return null;
        }
        return new CurveHit(bestSeries, bestVertex, bestX, bestY, bestDist);
    }

    private static double[] nearestOnSegment(int mx, int my, float x0, float y0, float x1, float y1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float lenSq = dx * dx + dy * dy;
        // Projects the mouse onto the segment and clamps to its ends, and a near-zero-length
        // segment uses its start. For the mouse at (5,5) and a segment from (0,0) to (10,0), t =
        // 0.5, the point is (5,0) and the squared distance is 25.
        float t = lenSq <= 1e-4f ? 0f : Mth.clamp(((mx - x0) * dx + (my - y0) * dy) / lenSq, 0f, 1f);
        float px = x0 + t * dx;
        float py = y0 + t * dy;
        float ddx = mx - px;
        float ddy = my - py;
        return new double[] {px, py, ddx * ddx + ddy * ddy};
    }

    /**
     * Uniform Catmull-Rom polynomial for one coordinate: t = 0 returns v1 and t = 1 returns v2, so
     * the curve passes through the data points.
     */
    private static float catmull(float v0, float v1, float v2, float v3, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5f * ((2f * v1)
                + (-v0 + v2) * t
                + (2f * v0 - 5f * v1 + 4f * v2 - v3) * t2
                + (-v0 + 3f * v1 - 3f * v2 + v3) * t3);
    }
}
