/*
 * Draws a rounded, bordered card with a single-line ellipsised title above one chart plot
 * component. measureSelf and layoutPlot share the same geometry: the title takes its measured
 * height, and an axis inset is reserved to the left of the plot and split above and below it.
 * Polar ChartWidget plots drop the inset and are forced square and centred. Plot height follows
 * the precedence in resolvedPlotHeight. renderChildren lays the plot out itself if layout has not
 * yet run, then clips its drawing to the plot bounds.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ConstraintsResolver;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPhase;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextMode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.TextNode;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Titled chart panel shell using {@link GuiContext} spacing and theme tokens (text uses {@link TextMode}).
 */
public final class ChartCardNode extends GuiComponent {
	private final TextNode title;
	private final GuiComponent plot;
	/**
	 * A spacing token, not pixels; axisInset converts it through ctx.spacing.
	 */
	private final int axisPad;
	private final ChartSize chartSize;
	/**
	 * A pixel height that overrides every other sizing source when positive; -1 means unset.
	 */
	private final int legacyPlotHeight;

	/** Preferred factory — plot height from {@link ChartSize} tokens. */
	public static ChartCardNode of(String id, Component title, GuiComponent plot, ChartSize size) {
		return new ChartCardNode(id, title, plot, size, 8, -1);
	}

	/** Card shell: hides the widget-internal title (card title is authoritative). */
	public static ChartCardNode of(String id, Component title, ChartWidget chart, ChartSize size) {
		// This mutates the passed chart's options before wrapping it. The overload is chosen by
		// static type, so a ChartWidget held as a GuiComponent keeps its internal title.
		chart.setOptions(chart.options().withShowInternalTitle(false));
		return new ChartCardNode(id, title, chart, size, 8, -1);
	}

	/**
	 * Legacy constructor — migrate to {@link #of(String, Component, GuiComponent, ChartSize)}.
	 *
	 * @param axisPadToken spacing token used for title + axis inset
	 */
	@Deprecated
	public ChartCardNode(String id, Component title, GuiComponent plot, int axisPadToken) {
		this(id, title, plot, null, axisPadToken, -1);
	}

	/** @deprecated use {@link ChartSize} with {@link #of} */
	@Deprecated
	public ChartCardNode(String id, Component title, GuiComponent plot, int axisPadToken, int legacyPlotHeightPx) {
		this(id, title, plot, null, axisPadToken, legacyPlotHeightPx);
	}

	private ChartCardNode(String id, Component title, GuiComponent plot, ChartSize chartSize, int axisPadToken, int legacyPlotHeightPx) {
		super(id);
		this.title = new TextNode(id + "_title", title, TextMode.SINGLE_LINE_ELLIPSIS, false);
		this.plot = plot;
		this.axisPad = axisPadToken;
		this.chartSize = chartSize;
		this.legacyPlotHeight = legacyPlotHeightPx;
		// Both children point back to this card as parent.
		this.title.setParent(this);
		plot.setParent(this);
	}

	public GuiComponent plot() {
		return plot;
	}

	private boolean isPolarPlot() {
		return plot instanceof ChartWidget cw && cw.model().isPolar();
	}

	@Override
	protected List<GuiComponent> children() {
		return List.of(title, plot);
	}

	/**
	 * Precedence: the legacy pixel height, then the ChartSize token resolved for density and UI
	 * scale, then a non-negative constraint preferred height, then the MEDIUM size.
	 */
	private int resolvedPlotHeight(GuiContext ctx, LayoutConstraints lc) {
		if (legacyPlotHeight > 0)
			return legacyPlotHeight;
		if (chartSize != null)
			return ChartSizingPolicy.resolve(chartSize, ctx.density(), ctx.uiScalePreset());
		if (lc.prefHeight() >= 0)
			return lc.prefHeight();
		return ChartSizingPolicy.resolve(ChartSize.MEDIUM, ctx.density(), ctx.uiScalePreset());
	}

	@Override
	protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
		int axis = axisInset(ctx);
		Size ts = title.measure(ctx, lc, maxWidth, maxHeight);
		// The body is the resolved height minus the title and the inset, floored at spacing(48);
		// e.g. resolved 120, title 10 and inset 8 give 102.
		int bodyH = Math.max(ctx.spacing(48), resolvedPlotHeight(ctx, lc) - ts.height() - axis);
		// The maxHeight cap is applied after the floor, so a tight maximum can push the body below
		// spacing(48).
		if (maxHeight > 0)
			bodyH = Math.min(bodyH, maxHeight - ts.height() - axis);
		int plotW = Math.max(1, maxWidth - axis);
		int plotH = bodyH;
		// A polar plot becomes a square on the smaller side, e.g. 192×102 becomes 102×102.
		if (isPolarPlot()) {
			int side = Math.min(plotW, plotH);
			plotW = side;
			plotH = side;
		}
		Size ps = plot.measure(ctx, lc, plotW, plotH);
		// The card is as wide as the wider of the title and the plot, with the inset added only
		// for non-polar plots.
		int totalW = isPolarPlot()
			? Math.max(ts.width(), ps.width())
			: Math.max(ts.width(), ps.width() + axis);
		return Size.of(totalW, ts.height() + axis + ps.height());
	}

	@Override
	public void layout(GuiContext ctx, Bounds available) {
		// Children are placed inside the content bounds left after the constraints' padding, while
		// the card itself takes the full available area.
		Bounds inner = ConstraintsResolver.contentBounds(available, constraints());
		layoutPlot(ctx, inner);
		applyLayout(available);
	}

	private void layoutPlot(GuiContext ctx, Bounds inner) {
		int axis = axisInset(ctx);
		Size ts = title.measure(ctx, constraints(), inner.width(), inner.height());
		title.layout(ctx, new Bounds(inner.x(), inner.y(), inner.width(), ts.height()));
		// Half the inset separates the title from the plot, and the other half is left below the
		// plot.
		int plotY = inner.y() + ts.height() + axis / 2;
		int plotH = Math.max(ctx.spacing(48), inner.bottom() - plotY - axis / 2);
		int plotW = Math.max(1, inner.width() - axis);
		if (isPolarPlot()) {
			int side = Math.min(plotW, plotH);
			// Centres the square horizontally, e.g. inner width 200 and side 100 put it 50 pixels
			// in from the left.
			int px = inner.x() + (inner.width() - side) / 2;
			plot.layout(ctx, new Bounds(px, plotY, side, side));
		} else {
			plot.layout(ctx, new Bounds(inner.x() + axis, plotY, plotW, plotH));
		}
	}

	private int axisInset(GuiContext ctx) {
		// Polar plots get no axis inset.
		return isPolarPlot() ? 0 : ctx.spacing(axisPad);
	}

	@Override
	protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
		Bounds b = bounds();
		// Fills the surface first, then draws the border over the same rounded rectangle.
		RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), ctx.theme().surface());
		RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), 0, ctx.theme().borderSubtle());
	}

	@Override
	protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
		title.render(graphics, ctx);
		Bounds inner = ConstraintsResolver.contentBounds(bounds(), constraints());
		// A plot not yet laid out still gets bounds from the current content area before it is
		// drawn.
		if (!inner.isEmpty() && plot.layoutPhase() != LayoutPhase.LAID_OUT)
			layoutPlot(ctx, inner);
		Bounds pb = plot.bounds();
		if (!pb.isEmpty()) {
			// The clip keeps plot drawing inside its own bounds; each push is matched by the pop
			// below.
			ctx.pushClip(graphics, pb);
			plot.render(graphics, ctx);
			ctx.popClip(graphics);
		}
	}
}
