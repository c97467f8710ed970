// Stand-in for ModernGUI's screen overlay: a modal node shown over the tree (taking all input
// while open) and the tooltip layer.
package com.melvatra.moderngui.overlay;

import com.melvatra.moderngui.core.UiNode;

public final class OverlayHost {
	private final TooltipLayer tooltipLayer = new TooltipLayer();
	private UiNode modal;

	public boolean hasModal() {
		return modal != null;
	}

	public UiNode modal() {
		return modal;
	}

	public void openModal(UiNode node) {
		modal = node;
	}

	public void closeModal() {
		modal = null;
	}

	public TooltipLayer tooltipLayer() {
		return tooltipLayer;
	}
}
