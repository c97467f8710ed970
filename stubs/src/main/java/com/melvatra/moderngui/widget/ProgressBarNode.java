// Stand-in for ModernGUI's ProgressBarNode: an optional caption over a bar filled to the supplied
// fraction (clamped to 0..1).
package com.melvatra.moderngui.widget;

import java.util.List;
import java.util.function.DoubleSupplier;

import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.core.node.LabelNode;
import com.melvatra.moderngui.layout.PreferredHeightNode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ProgressBarNode implements UiNode, PreferredHeightNode {
	private static final int BAR_HEIGHT = 12;
	private final Component label;
	private final DoubleSupplier progress;
	private UiBounds bounds = UiBounds.EMPTY;

	public ProgressBarNode(Component label, DoubleSupplier progress) {
		this.label = label;
		this.progress = progress;
	}

	public double fraction() {
		double value = progress.getAsDouble();
		return Double.isNaN(value) ? 0.0 : Math.max(0.0, Math.min(1.0, value));
	}

	@Override
	public UiBounds bounds() {
		return bounds;
	}

	@Override
	public List<UiNode> children() {
		return List.of();
	}

	private int captionHeight(UiContext ctx) {
		return label == null ? 0 : LabelNode.lineHeight(ctx.font(), ctx.typography().secondaryTextScale()) + ctx.typography().lineGap();
	}

	@Override
	public int preferredHeight(UiContext ctx, int width) {
		return captionHeight(ctx) + BAR_HEIGHT;
	}

	@Override
	public void layout(UiContext ctx, int x, int y, int width, int height) {
		bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
	}

	@Override
	public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		int x = bounds.x(), w = bounds.width();
		if (label != null) {
			LabelNode.drawScaled(graphics, ctx.font(), label.getVisualOrderText(), x, bounds.y(), ctx.tokens().textSecondary(), ctx.typography().secondaryTextScale());
		}
		int y = bounds.y() + captionHeight(ctx);
		graphics.fill(x, y, x + w, y + BAR_HEIGHT, ctx.tokens().border());
		graphics.fill(x, y, x + (int) Math.round(w * fraction()), y + BAR_HEIGHT, ctx.tokens().accent());
	}
}
