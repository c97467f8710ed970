/*
 * Draws a debug overlay over a component tree. It walks every node from the root, outlines each
 * visible, non-empty node, labels it with its id and records which visible node is under the
 * mouse. It then prints a header listing theme, density, scale, hover and focus ids, modal state,
 * the profiler summary and up to six layout violations. Last, it passes the hovered node to
 * ComponentTreeInspector for a detail readout. Hover and focus ids sit in static fields shared by
 * all callers. Focus changes only through setFocused, while hover also changes during render
 * whenever a visible node contains the mouse.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.debug;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutViolation;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.OverlayStack;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile.FrameworkProfiler;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Layout inspector overlay (F6): component bounds, hover/focus state and layout
 * violations.
 */
public final class LayoutInspector {
	/**
	 * An empty string, never null, stands for no id; both setters turn null into "".
	 */
	private static String hoveredId = "";
	private static String focusedId = "";

	public static String hoveredId() {
		return hoveredId;
	}

	public static String focusedId() {
		return focusedId;
	}

	private LayoutInspector() {
	}

	public static void setHovered(String id) {
		hoveredId = id == null ? "" : id;
	}

	public static void setFocused(String id) {
		focusedId = id == null ? "" : id;
	}

	public static void render(GuiGraphics g, GuiContext ctx, GuiComponent root, OverlayStack overlays,
			List<LayoutViolation> violations) {
		// A one-element array lets the lambda record the hit, because captured locals must be
		// effectively final.
		final GuiComponent[] hoveredNode = { null };
		if (root != null) {
			// Each matching node overwrites the earlier one, so the last visited node that
			// contains the mouse becomes the hovered node.
			root.visitTree(c -> {
				if (c.bounds().contains(ctx.mouseX(), ctx.mouseY()) && c.isVisible()) {
					hoveredId = c.id();
					hoveredNode[0] = c;
				}
				// The color is chosen from hoveredId as it stands when this node is drawn. Nodes
				// visited before the hit therefore compare against the id left from an earlier
				// call.
				drawBounds(g, c, c.id().equals(hoveredId) ? 0x88FFCC00 : 0x44FF00FF);
				drawIdLabel(g, ctx, c);
			});
		}

		int y = 4;
		g.drawString(ctx.font(), "Modern GUI Inspector (F6)", 4, y, 0xFFFFFFFF, true);
		y += 10;
		g.drawString(ctx.font(), "Theme: " + ctx.theme().id() + " · Density: " + ctx.density(), 4, y, 0xFFCCCCCC, true);
		y += 10;
		g.drawString(ctx.font(), "GUI scale: " + String.format("%.2f", ctx.scale().effectiveScale()), 4, y, 0xFFCCCCCC,
				true);
		y += 10;
		g.drawString(ctx.font(), "Hover: " + hoveredId + " · Focus: " + focusedId, 4, y, 0xFFAAFFAA, true);
		y += 10;
		g.drawString(ctx.font(), "Modal: " + (overlays.hasModal() ? "BLOCKING" : "none"), 4, y, 0xFFCCCCCC, true);
		y += 10;
		g.drawString(ctx.font(), FrameworkProfiler.summaryLine(), 4, y, 0xFFAAAAFF, true);
		y += 10;
		g.drawString(ctx.font(), "Violations: " + violations.size(), 4, y, 0xFFFFAA66, true);
		y += 10;
		// No more than six violations are listed. The header starts at y = 4 and seven 10-pixel
		// lines come before the list, so the first entry is drawn at y = 74.
		for (int i = 0; i < Math.min(6, violations.size()); i++) {
			g.drawString(ctx.font(), "⚠ " + violations.get(i).format(), 4, y, 0xFFFFAA66, true);
			y += 10;
		}

		if (ctx.density() == Density.COMPACT) {
			g.drawString(ctx.font(), "Compact density active", 4, ctx.viewportHeight() - 12, 0xFF888888, true);
		}

		if (hoveredNode[0] != null) {
			// The detail block starts 36 pixels above the bottom of the viewport, leaving room for
			// its up to three lines.
			ComponentTreeInspector.renderNodeDetail(g, ctx, hoveredNode[0], 4, ctx.viewportHeight() - 36);
		}
	}

	private static void drawIdLabel(GuiGraphics g, GuiContext ctx, GuiComponent c) {
		Bounds b = c.bounds();
		// Nodes shorter than 8 pixels get no label, since the text would not fit inside them.
		if (b.isEmpty() || b.height() < 8)
			return;
		String id = c.id();
		// Ids longer than 28 characters keep their first 25 characters plus "...", which is
		// exactly 28 characters.
		if (id.length() > 28)
			id = id.substring(0, 25) + "...";
		g.drawString(ctx.font(), id, b.x() + 2, b.y() + 1, 0xFFEEEEEE, true);
	}

	private static void drawBounds(GuiGraphics g, GuiComponent c, int color) {
		if (!c.isVisible())
			return;
		Bounds b = c.bounds();
		if (b.isEmpty())
			return;
		// Four one-pixel strips draw the top, bottom, left and right edges. right() and bottom()
		// are treated as exclusive, so every edge lies inside the box.
		g.fill(b.x(), b.y(), b.right(), b.y() + 1, color);
		g.fill(b.x(), b.bottom() - 1, b.right(), b.bottom(), color);
		g.fill(b.x(), b.y(), b.x() + 1, b.bottom(), color);
		g.fill(b.right() - 1, b.y(), b.right(), b.bottom(), color);
	}
}
