package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

/**
 * Polar-coordinate helpers for the pie / donut chart renderers. Centralises:
 *
 * <ul>
 *   <li>Angle normalisation into {@code [0, 2π)}.
 *   <li>Cursor-angle extraction from world-space {@code (mouseX, mouseY)} relative to a centre.
 *   <li>Slice membership tests for hit picking on the discrete cursor.
 *   <li>Per-slice gap-radian computation.
 * </ul>
 *
 * <p>Angles use the Minecraft screen convention (Y down): {@code 0 = +X}, positive angles
 * rotate clockwise on screen. This matches {@link Math#atan2(double, double)} with arguments
 * {@code (dy, dx)}.
 */
final class PolarAngle {

    /** Full-circle radian constant. */
    static final float TAU = (float) (Math.PI * 2.0);

    private PolarAngle() {}

    /**
     * Reduces {@code radians} into the canonical {@code [0, TAU)} interval. Negative inputs wrap;
     * already-canonical inputs pass through.
     */
    static float normalize(float radians) {
        // Java's % keeps the dividend's sign, so a negative remainder is shifted up by TAU; -π/2
        // becomes 3π/2.
        float a = radians % TAU;
        if (a < 0f) a += TAU;
        return a;
    }

    /**
     * World-space cursor angle relative to a centre point. The result is normalised into
     * {@code [0, TAU)} so downstream slice math can do consistent boundary comparisons without
     * separate sign handling.
     *
     * @param dx  {@code worldX - centreWorldX}
     * @param dy  {@code worldY - centreWorldY}
     * @return    angle in radians, {@code [0, 2π)}; collapses to {@code 0} when {@code dx == dy == 0}
     *            (centre — caller should ignore that case via radius check)
     */
    static float atan2(float dx, float dy) {
        // Argument order is (dy, dx) as Math.atan2 expects, while this method takes dx first.
        return normalize((float) Math.atan2(dy, dx));
    }

    /**
     * Tests whether an angle is contained inside a slice's start/sweep range. The slice occupies
     * the half-open interval from {@code start} (inclusive) to {@code start + sweep} (exclusive),
     * so adjacent slices claim distinct picks.
     *
     * <p>Handles wrap-around correctly: a slice that crosses the {@code TAU → 0} boundary picks
     * up angles in {@code [start, TAU)} OR {@code [0, end)} where
     * {@code end = (start + sweep) mod TAU}.
     */
    static boolean inSlice(float angle, float start, float sweep) {
        if (sweep <= 0f) return false;
        // The threshold sits just under TAU so a full sweep that lost precision in float sums
        // still counts as the whole ring.
        if (sweep >= 6.2830853f) return true; // single-slice ring — every angle hits
        float a = normalize(angle);
        float s = normalize(start);
        // Normalising the end separately lets the comparison below detect a slice that crosses
        // zero.
        float e = normalize(start + sweep);
        if (e >= s) {
            return a >= s && a < e;
        } else {
            // Slice wrapped through 0/TAU. Match either side of the wrap.
            return a >= s || a < e;
        }
    }

    /**
     * Returns a per-slice gap angle for the given slice count and outer radius: a 1.5-world-pixel
     * arc at the outer radius, capped at 3 degrees.
     *
     * @param sliceCount  slices in the ring (gap is meaningless for {@code <= 1})
     * @param outerRadius ring outer radius (world pixels)
     * @return            gap in radians
     */
    static float gapRadians(int sliceCount, int outerRadius) {
        if (sliceCount <= 1 || outerRadius <= 0) return 0f;
        // At radius 50 the arc gap is 0.03 rad; below radius about 29 the 3 degree cap (about
        // 0.052 rad) applies.
        return Math.min((float) Math.toRadians(3.0), 1.5f / outerRadius);
    }
}
