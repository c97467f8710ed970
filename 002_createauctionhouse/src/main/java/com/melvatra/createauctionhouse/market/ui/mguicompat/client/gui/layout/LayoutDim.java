package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import net.minecraft.util.Mth;

/**
 * Layout dimension hint for min/flex sizing. Resolved against {@link LayoutContext} and parent inner size.
 * <p>
 * Used for minimum sizes in {@link LayoutHCell}, {@link LayoutCell}, etc. Prefer semantic tokens for
 * spacing.
 */
public sealed interface LayoutDim permits
		LayoutDim.SpacingDim,
		LayoutDim.ScaledDesignDim,
		LayoutDim.FixedPixelsDim,
		LayoutDim.FractionDim {

	int resolveMinHeight(LayoutContext ctx, int parentInnerHeight);

	int resolveMinWidth(LayoutContext ctx, int parentInnerWidth);

	/**
	 * Resolve this dim as an inset (padding) along the given edge. Horizontal edges ({@code LEFT}/
	 * {@code RIGHT}) measure against the parent width; vertical edges ({@code TOP}/{@code BOTTOM}) measure
	 * against the parent height. This lets {@code InsetsSpec} distinguish axes for fractional sources
	 * while spacing, fixed pixels and design-px sources behave identically on both axes.
	 *
	 * @param ctx          layout context (UI scalar + spacing tokens)
	 * @param parentWidth  parent inner width in pixels
	 * @param parentHeight parent inner height in pixels
	 * @param edge         which edge this inset is being resolved for
	 * @return inset in pixels
	 */
	default int resolveInset(LayoutContext ctx, int parentWidth, int parentHeight, InsetEdge edge) {
		return switch (edge) {
			case TOP, BOTTOM -> resolveMinHeight(ctx, parentHeight);
			case LEFT, RIGHT -> resolveMinWidth(ctx, parentWidth);
		};
	}

	/**
	 * Resolve this dim as a stack/row gap in pixels.
	 * Fractional gaps are measured against the smaller of {@code parentWidth} and {@code parentHeight}.
	 */
	default int resolveGap(LayoutContext ctx, int parentWidth, int parentHeight) {
		return switch (this) {
			case SpacingDim s -> ctx.spacing(s.token());
			case ScaledDesignDim d -> ctx.scaled(d.designPixels());
			case FixedPixelsDim f -> f.pixels();
			// The fraction is taken from the shorter parent side, so a 0.05 gap in a 400x200
			// parent is floor(200 * 0.05) = 10 px; it never drops below 1 px.
			case FractionDim fr -> Math.max(1, Mth.floor(Math.min(parentWidth, parentHeight) * fr.ratio()));
		};
	}
	/**
	 * Identifies which side of the parent an inset dimension is anchored to. Used by
	 * {@link #resolveInset(LayoutContext, int, int, InsetEdge)} so axis-sensitive sources (fractions)
	 * can choose the parent axis appropriate for the edge.
	 */
	enum InsetEdge {
		TOP,
		RIGHT,
		BOTTOM,
		LEFT
	}
	static LayoutDim spacing(SpacingToken token) {
		return new SpacingDim(token);
	}

	static LayoutDim scaledDesign(int designPixels) {
		return new ScaledDesignDim(designPixels);
	}

	static LayoutDim fixedPixels(int pixels) {
		return new FixedPixelsDim(pixels);
	}

	/** Fraction of parent inner dimension, e.g. {@code 0.5} for half width in an {@link HBox}. */
	static LayoutDim fractionOfParent(double ratio) {
		// The ratio is clamped to [0, 1], so 1.5 acts as a whole parent and -0.2 as zero (which
		// still resolves to 1 px).
		return new FractionDim(Mth.clamp(ratio, 0, 1));
	}

	record SpacingDim(SpacingToken token) implements LayoutDim {
		@Override
		public int resolveMinHeight(LayoutContext ctx, int parentInnerHeight) {
			return ctx.spacing(token);
		}

		@Override
		public int resolveMinWidth(LayoutContext ctx, int parentInnerWidth) {
			return ctx.spacing(token);
		}
	}

	/**
	 * Design pixels are scaled by the context's UI scalar; negative values are rejected at
	 * construction.
	 */
	record ScaledDesignDim(int designPixels) implements LayoutDim {
		public ScaledDesignDim {
			if (designPixels < 0) {
				throw new IllegalArgumentException("designPixels must be non-negative");
			}
		}

		@Override
		public int resolveMinHeight(LayoutContext ctx, int parentInnerHeight) {
			return ctx.scaled(designPixels);
		}

		@Override
		public int resolveMinWidth(LayoutContext ctx, int parentInnerWidth) {
			return ctx.scaled(designPixels);
		}
	}

	/**
	 * Raw pixels, unaffected by UI scale; the same value on both axes.
	 */
	record FixedPixelsDim(int pixels) implements LayoutDim {
		public FixedPixelsDim {
			if (pixels < 0) {
				throw new IllegalArgumentException("pixels must be non-negative");
			}
		}

		@Override
		public int resolveMinHeight(LayoutContext ctx, int parentInnerHeight) {
			return pixels;
		}

		@Override
		public int resolveMinWidth(LayoutContext ctx, int parentInnerWidth) {
			return pixels;
		}
	}

	/**
	 * Resolves to floor(parent * ratio) but at least 1 px, so a 0.1 ratio of a 5 px parent gives
	 * 1, not 0.
	 */
	record FractionDim(double ratio) implements LayoutDim {
		@Override
		public int resolveMinHeight(LayoutContext ctx, int parentInnerHeight) {
			// A zero ratio still yields 1 px here.
			return Math.max(1, Mth.floor(parentInnerHeight * ratio));
		}

		@Override
		public int resolveMinWidth(LayoutContext ctx, int parentInnerWidth) {
			return Math.max(1, Mth.floor(parentInnerWidth * ratio));
		}
	}
}
