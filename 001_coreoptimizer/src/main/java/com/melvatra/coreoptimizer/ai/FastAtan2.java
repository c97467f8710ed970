/*
 * Approximates atan2 by reading a float grid of first-quadrant angles built with Math.atan2, then
 * mirroring the result into the right quadrant. compute builds the Table on first use, and again
 * whenever the configured bit count differs from the published one. The double-checked lock keeps
 * concurrent callers from building it twice, and the volatile field lets them see a fully built
 * table.
 */
package com.melvatra.coreoptimizer.ai;

import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;

/**
 * Thread-safe table-driven atan2 approximation for {@code LookControl}.
 *
 * <p>The table is published through a volatile field and rebuilt when the
 * configured table size changes. Accuracy depends on the configured table
 * size.</p>
 */
public final class FastAtan2 {
	private static volatile Table table;

	private FastAtan2() {
	}

	public static double compute(double y, double x) {
		Table local = table;
		int configuredBits = CoreOptimizerConfig.AI_ATAN_TABLE_BITS.get();
		if (local == null || local.bits != configuredBits) {
			synchronized (FastAtan2.class) {
				local = table;
				if (local == null || local.bits != configuredBits) {
					local = new Table(configuredBits);
					table = local;
				}
			}
		}
		return local.atan2(y, x);
	}

	private static final class Table {
		private final int bits;
		private final int dimension;
		private final double scale;
		private final float[] values;

		private Table(int bits) {
			this.bits = bits;
			this.dimension = 1 << bits;
			// Index i stands for coordinate i/scale, so indices 0 to dimension-1 cover 0.0 to 1.0
			// inclusive; with 8 bits, scale is 255.
			this.scale = dimension - 1.0;
			this.values = new float[dimension * dimension];
			for (int yi = 0; yi < dimension; yi++) {
				double y = yi / scale;
				int row = yi * dimension;
				for (int xi = 0; xi < dimension; xi++) {
					double x = xi / scale;
					values[row + xi] = (float) Math.atan2(y, x);
				}
			}
		}

		private double atan2(double y, double x) {
			if (x == 0.0 && y == 0.0) {
				return 0.0;
			}
			double ax = Math.abs(x);
			double ay = Math.abs(y);
			double max = Math.max(ax, ay);
			// Dividing by the larger magnitude makes one ratio exactly 1, so one index is
			// dimension-1. For example, y=1 and x=-1 at 8 bits give xi=yi=255 and an angle of π/4,
			// which the x<0 branch turns into π-π/4 = 3π/4.
			int xi = clampIndex((int) Math.round(ax / max * scale));
			int yi = clampIndex((int) Math.round(ay / max * scale));
			double angle = this.values[yi * dimension + xi];
			if (x < 0.0) {
				angle = Math.PI - angle;
			}
			if (y < 0.0) {
				angle = -angle;
			}
			return angle;
		}

		private int clampIndex(int index) {
			return Math.max(0, Math.min(dimension - 1, index));
		}
	}
}
