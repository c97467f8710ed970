// Stand-in for ModernGUI's ColumnLayoutNode: stacks its children top to bottom with the density's
// spacing (each at its preferred height; buttons at their preferred width), and routes input to them.
package com.melvatra.moderngui.layout;

import java.util.ArrayList;
import java.util.List;

import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.principle.InformationRegion;
import com.melvatra.moderngui.widget.ButtonNode;

import net.minecraft.client.gui.GuiGraphics;

public class ColumnLayoutNode implements UiNode, PreferredHeightNode {
	protected final InformationRegion region;
	protected final List<UiNode> children = new ArrayList<>();
	protected UiBounds bounds = UiBounds.EMPTY;

	public ColumnLayoutNode(InformationRegion region) {
		this.region = region;
	}

	public ColumnLayoutNode add(UiNode child) {
		children.add(child);
		return this;
	}

	public InformationRegion region() {
		return region;
	}

	@Override
	public UiBounds bounds() {
		return bounds;
	}

	@Override
	public List<UiNode> children() {
		return children;
	}

	/** A child's height at a width: its preferred height, or what is left when it has none. */
	static int childHeight(UiContext ctx, UiNode child, int width, int remaining) {
		if (child instanceof PreferredHeightNode preferred) {
			return Math.max(0, preferred.preferredHeight(ctx, width));
		}
		child.measure(ctx, width, remaining);
		return Math.max(0, remaining);
	}

	static int childWidth(UiContext ctx, UiNode child, int width) {
		if (child instanceof ButtonNode button) {
			return Math.min(width, ButtonNode.preferredWidth(ctx, button.label()));
		}
		return width;
	}

	@Override
	public int preferredHeight(UiContext ctx, int width) {
		int total = 0;
		for (UiNode child : children) {
			total += childHeight(ctx, child, childWidth(ctx, child, width), 0);
		}
		return total + Math.max(0, children.size() - 1) * ctx.density().spacing();
	}

	/** Lays the children out from y downwards; returns the height they take. */
	protected int stack(UiContext ctx, int x, int y, int width, int height) {
		int cursor = y;
		for (UiNode child : children) {
			int w = childWidth(ctx, child, width);
			int h = childHeight(ctx, child, w, y + height - cursor);
			child.layout(ctx, x, cursor, w, h);
			cursor += h + ctx.density().spacing();
		}
		return children.isEmpty() ? 0 : cursor - ctx.density().spacing() - y;
	}

	@Override
	public void layout(UiContext ctx, int x, int y, int width, int height) {
		int used = stack(ctx, x, y, width, height);
		bounds = new UiBounds(x, y, width, Math.max(used, 0));
	}

	@Override
	public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		for (UiNode child : children) {
			child.render(ctx, graphics, mouseX, mouseY, partialTick);
		}
	}

	@Override
	public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
		for (UiNode child : List.copyOf(children)) {
			if (child.bounds().contains((int) mouseX, (int) mouseY) && child.onClick(ctx, mouseX, mouseY, button)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
		boolean handled = false;
		for (UiNode child : List.copyOf(children)) {
			handled |= child.onMouseReleased(ctx, mouseX, mouseY, button);
		}
		return handled;
	}

	@Override
	public boolean onMouseDragged(UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
		boolean handled = false;
		for (UiNode child : List.copyOf(children)) {
			handled |= child.onMouseDragged(ctx, mouseX, mouseY, button, dragX, dragY);
		}
		return handled;
	}

	@Override
	public boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
		for (UiNode child : List.copyOf(children)) {
			if (child.bounds().contains((int) mouseX, (int) mouseY) && child.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyPressed(UiContext ctx, int keyCode, int scanCode, int modifiers) {
		for (UiNode child : List.copyOf(children)) {
			if (child.onKeyPressed(ctx, keyCode, scanCode, modifiers)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCharTyped(UiContext ctx, char codePoint, int modifiers) {
		for (UiNode child : List.copyOf(children)) {
			if (child.onCharTyped(ctx, codePoint, modifiers)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void tick(UiContext ctx) {
		for (UiNode child : List.copyOf(children)) {
			child.tick(ctx);
		}
	}

	@Override
	public void onDataChanged(UiContext ctx) {
		for (UiNode child : List.copyOf(children)) {
			child.onDataChanged(ctx);
		}
	}
}
