package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import java.util.function.DoubleSupplier;

import net.minecraft.util.Mth;

/**
 * GUI scale policy: {@code Fixed} pins a constant; {@code Auto} maps viewport size using the fitting
 * factor {@code min(vw / designWidth, vh / designHeight)} then clamps to {@code [min, max]}.
 */
public sealed interface UiScale permits UiScale.Fixed, UiScale.Auto, UiScale.WithUserDelta {
	/**
	 * @param viewportWidth  viewport width in pixels
	 * @param viewportHeight viewport height in pixels
	 * @return the resolved UI scale
	 */
	float resolve(int viewportWidth, int viewportHeight);

	record Fixed(float factor) implements UiScale {
		public Fixed {
			if (factor <= 0) {
				throw new IllegalArgumentException("factor must be positive");
			}
		}

		@Override
		public float resolve(int viewportWidth, int viewportHeight) {
			return factor;
		}
	}

	record Auto(float min, float max, float designWidth, float designHeight) implements UiScale {
		public Auto {
			if (min <= 0 || max <= 0 || designWidth <= 0 || designHeight <= 0) {
				throw new IllegalArgumentException("auto scale bounds must be positive");
			}

			if (min > max) {
				throw new IllegalArgumentException("min cannot exceed max");
			}
		}

		@Override
		public float resolve(int viewportWidth, int viewportHeight) {
			// Fit factor: 1440x810 against 720x405 gives min(2, 2) = 2, then clamped to max.
			float sx = viewportWidth / designWidth;
			float sy = viewportHeight / designHeight;
			return Mth.clamp(Math.min(sx, sy), min, max);
		}
	}

	/**
	 * Wraps a base {@link UiScale} and applies a user delta. The delta is snapped to
	 * 0.1 steps via {@link #snapUserDelta(float)}.
	 */
	record WithUserDelta(UiScale base, DoubleSupplier userDeltaSupplier) implements UiScale {
		public WithUserDelta {
			if (base == null || userDeltaSupplier == null) {
				throw new IllegalArgumentException("base and supplier required");
			}
		}

		@Override
		public float resolve(int viewportWidth, int viewportHeight) {
			float b = base.resolve(viewportWidth, viewportHeight);
			float d = snapUserDelta((float) userDeltaSupplier.getAsDouble());
			// The delta is a relative change, e.g. base 1.0 with d=-0.5 gives 0.5; the result
			// never goes below 0.05.
			return Math.max(0.05f, b * (1.0f + d));
		}
	}

	/**
	 * Auto scale for a 720x405 design size, kept between 0.72 and 1.18.
	 */
	UiScale DEFAULT_AUTO = new Auto(0.72f, 1.18f, 720, 405);

	/** Snap a user-provided delta to 0.1 increments within [-0.5, 0.5]. */
	static float snapUserDelta(float delta) {
		float d = Mth.clamp(delta, -0.5f, 0.5f);
		// Example: 0.26 becomes round(2.6)/10 = 0.3; 0.9 is clamped to 0.5 first.
		return Math.round(d * 10.0f) / 10.0f;
	}

	static Fixed fixed(float factor) {
		return new Fixed(factor);
	}

	static Auto auto(float min, float max, float designWidth, float designHeight) {
		return new Auto(min, max, designWidth, designHeight);
	}

	static UiScale withUserDelta(UiScale base, DoubleSupplier deltaSupplier) {
		return new WithUserDelta(base, deltaSupplier);
	}
}
