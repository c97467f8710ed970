/*
 * Draws a text readout for one component. The first line shows its path, lifecycle state and
 * layout phase. The second compares its bounds with its measured size. A third, warning line
 * appears when the component was rendered without being laid out. It keeps no state.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.debug;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.ComponentLifecycle;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.ComponentPath;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPhase;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Deep inspection of component tree nodes. */
public final class ComponentTreeInspector {
	private ComponentTreeInspector() {
	}

	public static void renderNodeDetail(GuiGraphics g, GuiContext ctx, GuiComponent node, int x, int y) {
		// A null node draws nothing, so a caller can pass an empty hover result without checking
		// it.
		if (node == null)
			return;
		String line1 = ComponentPath.of(node) + " · " + node.componentLifecycle() + " · layout=" + node.layoutPhase();
		String line2 = "bounds=" + node.bounds().width() + "x" + node.bounds().height() + " measured="
				+ node.measuredSize().width() + "x" + node.measuredSize().height();
		// The first line is green once layout has finished and amber for any other phase.
		int color = node.layoutPhase() == LayoutPhase.LAID_OUT ? 0xFFE0FFE0 : 0xFFFFE0A0;
		g.drawString(ctx.font(), line1, x, y, color, true);
		Font font = ctx.font();
		g.drawString(font, line2, x, y + font.lineHeight + 2, 0xFFCCCCCC, true);
		// Each line moves down by the font's line height plus 2 pixels, so this warning is drawn
		// at y + 2·(lineHeight + 2).
		if (node.componentLifecycle() == ComponentLifecycle.RENDERED && node.layoutPhase() != LayoutPhase.LAID_OUT) {
			g.drawString(ctx.font(), "WARN: rendered without LAID_OUT", x, y + (font.lineHeight + 2) * 2, 0xFFFF6666,
					true);
		}
	}
}
