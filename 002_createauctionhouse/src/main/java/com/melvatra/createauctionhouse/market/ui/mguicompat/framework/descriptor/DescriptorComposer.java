/*
 * Builds a component tree from a screen descriptor. It validates the descriptor, then passes it
 * with the view model and data catalog to the renderer, which returns the root component.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;

public final class DescriptorComposer {
	private DescriptorComposer() {
	}

	public static GuiComponent fromScreen(RootGuiHost host, ScreenDescriptor screen, ViewModel vm,
			DescriptorCatalog catalog) {
		// validate is called before any component is built.
		DescriptorValidator.validate(screen);
		return DescriptorRenderer.screen(host, screen, vm, catalog);
	}
}
