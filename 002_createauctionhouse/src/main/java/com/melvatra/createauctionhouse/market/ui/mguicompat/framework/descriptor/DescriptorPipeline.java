/*
 * Entry points for building components from descriptors. A whole screen goes through
 * DescriptorComposer, which validates it first, while a single panel goes straight to the
 * renderer.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;

public final class DescriptorPipeline {
	private DescriptorPipeline() {
	}

	public static GuiComponent compose(RootGuiHost host, ScreenDescriptor screen, ViewModel viewModel,
			DescriptorCatalog catalog) {
		return DescriptorComposer.fromScreen(host, screen, viewModel, catalog);
	}

	public static GuiComponent composePanel(RootGuiHost host, PanelDescriptor panel, ViewModel viewModel,
			DescriptorCatalog catalog) {
		// Panels skip DescriptorValidator here; on this path only whole screens are validated.
		return DescriptorRenderer.panel(host, panel, viewModel, catalog);
	}
}
