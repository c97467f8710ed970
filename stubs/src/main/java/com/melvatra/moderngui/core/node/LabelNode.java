// Stand-in for ModernGUI's LabelNode: text (fixed or supplied each layout) wrapped to its width at
// the screen's typography; a muted label uses the secondary colour and scale.
package com.melvatra.moderngui.core.node;

import java.util.List;
import java.util.function.Supplier;

import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.layout.PreferredHeightNode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class LabelNode implements UiNode, PreferredHeightNode {
	private final Supplier<Component> text;
	private final boolean muted;
	private UiBounds bounds = UiBounds.EMPTY;
	private List<FormattedCharSequence> lines = List.of();

	public LabelNode(Component text) {
		this(text, false);
	}

	public LabelNode(Component text, boolean muted) {
		this(() -> text, muted);
	}

	public LabelNode(Supplier<Component> text) {
		this(text, false);
	}

	public LabelNode(Supplier<Component> text, boolean muted) {
		this.text = text;
		this.muted = muted;
	}

	/** The text as it reads now. */
	public Component text() {
		return text.get();
	}

	@Override
	public UiBounds bounds() {
		return bounds;
	}

	@Override
	public List<UiNode> children() {
		return List.of();
	}

	private float scale(UiContext ctx) {
		return muted ? ctx.typography().secondaryTextScale() : ctx.typography().scale();
	}

	private List<FormattedCharSequence> wrap(UiContext ctx, int width) {
		float scale = scale(ctx);
		return ctx.font().split(text.get(), Math.max(1, (int) (width / scale)));
	}

	@Override
	public int preferredHeight(UiContext ctx, int width) {
		int count = wrap(ctx, width).size();
		return count * lineHeight(ctx.font(), scale(ctx)) + Math.max(0, count - 1) * ctx.typography().lineGap();
	}

	@Override
	public void layout(UiContext ctx, int x, int y, int width, int height) {
		lines = wrap(ctx, width);
		bounds = new UiBounds(x, y, width, preferredHeight(ctx, width));
	}

	@Override
	public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		float scale = scale(ctx);
		int color = muted ? ctx.tokens().textSecondary() : ctx.tokens().textPrimary();
		int y = bounds.y();
		for (FormattedCharSequence line : lines) {
			drawScaled(graphics, ctx.font(), line, bounds.x(), y, color, scale);
			y += lineHeight(ctx.font(), scale) + ctx.typography().lineGap();
		}
	}

	public static int lineHeight(Font font, float scale) {
		return Math.round(font.lineHeight * scale);
	}

	/** Paints a line of text at (x, y) enlarged by scale. */
	public static void drawScaled(GuiGraphics graphics, Font font, FormattedCharSequence text, int x, int y, int color, float scale) {
		PoseStack pose = graphics.pose();
		pose.pushPose();
		pose.translate(x, y, 0.0f);
		pose.scale(scale, scale, 1.0f);
		graphics.drawString(font, text, 0, 0, color, false);
		pose.popPose();
	}
}
