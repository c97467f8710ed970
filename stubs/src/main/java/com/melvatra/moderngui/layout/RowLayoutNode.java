// Stand-in for ModernGUI's RowLayoutNode: places its children left to right with the density's
// spacing; buttons take their preferred width, the other children share what is left.
package com.melvatra.moderngui.layout;

import java.util.List;

import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.principle.InformationRegion;
import com.melvatra.moderngui.widget.ButtonNode;

public class RowLayoutNode extends ColumnLayoutNode {
	public RowLayoutNode(InformationRegion region) {
		super(region);
	}

	@Override
	public RowLayoutNode add(UiNode child) {
		super.add(child);
		return this;
	}

	private int[] widths(UiContext ctx, int width) {
		int[] widths = new int[children.size()];
		int spacing = ctx.density().spacing();
		int free = width - Math.max(0, children.size() - 1) * spacing;
		int flexible = 0;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof ButtonNode button) {
				widths[i] = ButtonNode.preferredWidth(ctx, button.label());
				free -= widths[i];
			} else {
				flexible++;
			}
		}
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof ButtonNode)) {
				widths[i] = Math.max(0, free / flexible);
			}
		}
		return widths;
	}

	@Override
	public int preferredHeight(UiContext ctx, int width) {
		int[] widths = widths(ctx, width);
		int max = 0;
		for (int i = 0; i < children.size(); i++) {
			max = Math.max(max, childHeight(ctx, children.get(i), widths[i], 0));
		}
		return max;
	}

	@Override
	public void layout(UiContext ctx, int x, int y, int width, int height) {
		int[] widths = widths(ctx, width);
		int cursor = x;
		int rowHeight = 0;
		for (int i = 0; i < children.size(); i++) {
			UiNode child = children.get(i);
			int h = childHeight(ctx, child, widths[i], height);
			child.layout(ctx, cursor, y, widths[i], h);
			rowHeight = Math.max(rowHeight, h);
			cursor += widths[i] + ctx.density().spacing();
		}
		bounds = new UiBounds(x, y, width, rowHeight);
	}

	@Override
	public List<UiNode> children() {
		return children;
	}
}
