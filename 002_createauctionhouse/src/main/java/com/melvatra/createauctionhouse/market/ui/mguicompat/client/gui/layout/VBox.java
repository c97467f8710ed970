/*
 * Stacks cells top to bottom inside padding, with a resolved gap between them. Layout gives each
 * cell its minimum height plus a share of the leftover height in proportion to its flex weight.
 * When no cell has a flex weight, the last cell takes all the leftover height. measurePrefHeight
 * reports padding plus minimum heights and gaps, with no flex. Render, interactions, tick and
 * hover visit the cells in list order.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Vertical stacking container.
 */
public final class VBox implements Widget {

	private final InsetsSpec paddingSpec;
	private final GapSpec gapSpec;
	private final List<LayoutCell> cells;

	public VBox(InsetsSpec paddingSpec, GapSpec gapSpec, List<LayoutCell> cells) {
		this.paddingSpec = paddingSpec;
		this.gapSpec = gapSpec;
		// The cell list is copied into an unmodifiable list, so later changes to the caller's list
		// do not change the layout.
		this.cells = List.copyOf(cells);
	}

	@SuppressWarnings("deprecation")
	@Deprecated(since = "0.2.0")
	public VBox(Insets padding, int gap, List<LayoutCell> cells) {
		this(InsetsSpec.legacyFixed(padding), GapSpec.legacyFixed(gap), cells);
	}

	/** Builder-friendly factory with semantic spacing. */
	public static VBox of(InsetsSpec paddingSpec, GapSpec gapSpec, List<LayoutCell> cells) {
		return new VBox(paddingSpec, gapSpec, cells);
	}

	@Override
	public int measurePrefHeight(LayoutContext ctx, int innerWidth) {
		// No real height is known here, so padding, gap and fractional minimum heights are
		// resolved against a reference height of 4096 pixels.
		int hRef = 4096;
		Insets padding = paddingSpec.resolve(ctx, innerWidth, hRef);
		int gap = gapSpec.resolve(ctx, innerWidth, hRef);
		int n = cells.size();
		int innerHRef = Math.max(0, hRef - padding.top() - padding.bottom());
		int sum = 0;
		for (LayoutCell c : cells) {
			sum += c.minHeight().resolveMinHeight(ctx, innerHRef);
		}
		if (n > 1) {
			sum += gap * (n - 1);
		}
		return padding.top() + padding.bottom() + sum;
	}

	@Override
	public void layout(int x, int y, int w, int h, LayoutContext ctx) {
		Insets padding = paddingSpec.resolve(ctx, w, h);
		int gap = gapSpec.resolve(ctx, w, h);

		int innerX = x + padding.left();
		int innerY = y + padding.top();
		int innerW = Math.max(0, w - padding.horizontal());
		int innerH = Math.max(0, h - padding.vertical());

		int n = cells.size();
		if (n == 0) {
			return;
		}
		// Gaps fall only between cells, so three cells with gap 2 give gapsTotal 4.
		int gapsTotal = gap * Math.max(0, n - 1);

		int minSum = 0;
		for (LayoutCell c : cells) {
			minSum += c.minHeight().resolveMinHeight(ctx, innerH);
		}
		minSum += gapsTotal;

		// If the minimum heights plus the gaps exceed the inner height, slack is 0. Cells then
		// keep their minimums and overflow the box.
		int slack = Math.max(0, innerH - minSum);
		double flexSum = 0.0d;
		for (LayoutCell c : cells) {
			flexSum += c.flex();
		}

		int cursorY = innerY;
		for (int i = 0; i < n; i++) {
			LayoutCell c = cells.get(i);
			int minH = c.minHeight().resolveMinHeight(ctx, innerH);
			int cellH = minH;
			if (flexSum > 0.0d && c.flex() > 0.0d) {
				// For example, slack 10 with flexes 1 and 2 gives floor(3.33) = 3 and floor(6.67)
				// = 6. The pixel lost to flooring stays unused below the last cell.
				cellH += Mth.floor(slack * (c.flex() / flexSum));
			} else if (flexSum == 0.0d && i == n - 1) {
				cellH += slack;
			}

			Layouts.apply(c.widget(), innerX, cursorY, innerW, cellH, ctx);
			cursorY += cellH;
			if (i < n - 1) {
				cursorY += gap;
			}
		}
	}

	@Override
	public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
		for (LayoutCell c : cells) {
			c.widget().render(graphics, ctx, mouseX, mouseY, partialTick);
		}
	}

	@Override
	public void collectInteractions(List<GuiInteraction> out) {
		for (LayoutCell c : cells) {
			c.widget().collectInteractions(out);
		}
	}

	@Override
	public void tick(LayoutContext ctx) {
		for (LayoutCell c : cells) {
			c.widget().tick(ctx);
		}
	}

	@Override
	public void visitHover(LayoutContext ctx, HoverSink sink) {
		for (LayoutCell c : cells) {
			c.widget().visitHover(ctx, sink);
		}
	}

	public static List<LayoutCell> list(LayoutCell... cells) {
		return List.of(cells);
	}

	/**
	 * Returns a modifiable list, unlike list, but the constructor still copies it.
	 */
	public static List<LayoutCell> mutable(LayoutCell... cells) {
		return new ArrayList<>(List.of(cells));
	}
}
