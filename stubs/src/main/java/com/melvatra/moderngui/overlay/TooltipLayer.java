// Stand-in for ModernGUI's tooltip layer: one tooltip shown over the screen's tree until cleared.
package com.melvatra.moderngui.overlay;

import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.node.LabelNode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class TooltipLayer {
	private Component text;
	private int x;
	private int y;

	public void show(Component text, int x, int y) {
		this.text = text;
		this.x = x;
		this.y = y;
	}

	public void clear() {
		text = null;
	}

	public boolean isShown() {
		return text != null && !text.getString().isBlank();
	}

	public void render(UiContext ctx, GuiGraphics graphics) {
		if (!isShown()) {
			return;
		}
		float scale = ctx.typography().secondaryTextScale();
		int w = Math.round(ctx.font().width(text) * scale) + 8;
		int h = LabelNode.lineHeight(ctx.font(), scale) + 8;
		graphics.fill(x + 8, y - 4, x + 8 + w, y - 4 + h, 0xEE111111);
		graphics.renderOutline(x + 8, y - 4, w, h, ctx.tokens().border());
		LabelNode.drawScaled(graphics, ctx.font(), text.getVisualOrderText(), x + 12, y, ctx.tokens().textPrimary(), scale);
	}
}
