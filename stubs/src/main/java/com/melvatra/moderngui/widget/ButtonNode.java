// Stand-in for ModernGUI's ButtonNode: a captioned button that runs its callback on a left click
// while enabled; painted by style, hover and enabled state.
package com.melvatra.moderngui.widget;

import java.util.List;
import java.util.function.Consumer;

import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.core.node.LabelNode;
import com.melvatra.moderngui.layout.PreferredHeightNode;
import com.melvatra.moderngui.theme.ThemeTokens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ButtonNode implements UiNode, PreferredHeightNode {
	private final Component label;
	private final Consumer<UiContext> onPress;
	private final ButtonStyle style;
	private boolean enabled = true;
	private UiBounds bounds = UiBounds.EMPTY;

	public ButtonNode(Component label, Consumer<UiContext> onPress) {
		this(label, onPress, ButtonStyle.PRIMARY);
	}

	public ButtonNode(Component label, Consumer<UiContext> onPress, ButtonStyle style) {
		this.label = label;
		this.onPress = onPress;
		this.style = style;
	}

	/** Caption width at the secondary text scale plus the density's padding on both sides. */
	public static int preferredWidth(UiContext ctx, Component label) {
		return Math.round(ctx.font().width(label) * ctx.typography().secondaryTextScale()) + 2 * ctx.density().buttonPadding();
	}

	public Component label() {
		return label;
	}

	public ButtonStyle style() {
		return style;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public UiBounds bounds() {
		return bounds;
	}

	@Override
	public List<UiNode> children() {
		return List.of();
	}

	@Override
	public int preferredHeight(UiContext ctx, int width) {
		return LabelNode.lineHeight(ctx.font(), ctx.typography().secondaryTextScale()) + 2 * ctx.density().padding();
	}

	@Override
	public void layout(UiContext ctx, int x, int y, int width, int height) {
		bounds = new UiBounds(x, y, width, height);
	}

	@Override
	public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (bounds.isEmpty()) {
			return;
		}
		ThemeTokens t = ctx.tokens();
		boolean hover = enabled && bounds.contains(mouseX, mouseY);
		int fill = switch (style) {
			case PRIMARY -> hover ? t.accentHover() : t.accent();
			case SECONDARY -> t.surfaceRaised();
			case GHOST -> hover ? t.surfaceRaised() : 0;
			case DESTRUCTIVE -> t.error();
		};
		int text = t.textPrimary();
		if (!enabled) {
			fill = style == ButtonStyle.GHOST ? 0 : t.border();
			text = t.textSecondary();
		}
		int x = bounds.x(), y = bounds.y(), w = bounds.width(), h = bounds.height();
		graphics.fill(x, y, x + w, y + h, fill);
		if (style != ButtonStyle.PRIMARY || !enabled) {
			graphics.renderOutline(x, y, w, h, hover ? t.accent() : t.border());
		}
		float scale = ctx.typography().secondaryTextScale();
		int textW = Math.round(ctx.font().width(label) * scale);
		int textH = LabelNode.lineHeight(ctx.font(), scale);
		graphics.enableScissor(x, y, x + w, y + h);
		LabelNode.drawScaled(graphics, ctx.font(), label.getVisualOrderText(), x + (w - textW) / 2, y + (h - textH) / 2 + 1, text, scale);
		graphics.disableScissor();
	}

	@Override
	public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
		if (button != 0 || !bounds.contains((int) mouseX, (int) mouseY)) {
			return false;
		}
		if (enabled) {
			onPress.accept(ctx);
		}
		return true;
	}
}
