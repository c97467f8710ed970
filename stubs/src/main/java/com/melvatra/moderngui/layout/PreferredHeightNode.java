// Stand-in for ModernGUI's PreferredHeightNode: a node that tells the stacking layouts its height for a width.
package com.melvatra.moderngui.layout;

import com.melvatra.moderngui.core.UiContext;

public interface PreferredHeightNode {
	int preferredHeight(UiContext ctx, int width);
}
