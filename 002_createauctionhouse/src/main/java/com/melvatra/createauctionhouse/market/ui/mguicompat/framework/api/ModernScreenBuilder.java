/*
 * Fluent builder that turns a ScreenDescriptor into a GuiComponent tree for a ModernScreenHost.
 * The setters store their piece and return the builder, so they can be chained in any order; the
 * last value set wins. build requires the descriptor and validates it. It then fills in defaults
 * for the view model and catalog and passes all four to DescriptorPipeline.compose.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorCatalog;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorPipeline;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorValidator;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ScreenDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;

import net.minecraft.network.chat.Component;

public final class ModernScreenBuilder {
    private final ModernScreenHost host;
    private ScreenDescriptor screen;
    private ViewModel viewModel;
    private DescriptorCatalog catalog;

    private ModernScreenBuilder(ModernScreenHost host) {
        this.host = host;
    }

    public static ModernScreenBuilder on(ModernScreenHost host) {
        return new ModernScreenBuilder(host);
    }

    public ModernScreenBuilder screen(ScreenDescriptor screen) {
        this.screen = screen;
        return this;
    }

    public ModernScreenBuilder viewModel(ViewModel viewModel) {
        this.viewModel = viewModel;
        return this;
    }

    public ModernScreenBuilder catalog(DescriptorCatalog catalog) {
        this.catalog = catalog;
        return this;
    }

    public GuiComponent build() {
        // Fails before validation when no descriptor was set; the screen is the only required
        // piece.
        if (screen == null) {
            throw new IllegalStateException("ScreenDescriptor required");
        }
        DescriptorValidator.validate(screen);
        // The default view model calls host.markLayoutDirty when it reports dirty. Each build
        // without an explicit view model creates a new one.
        ViewModel vm = viewModel != null ? viewModel : ModernViewModel.simple(host::markLayoutDirty);
        DescriptorCatalog cat = catalog != null ? catalog : DescriptorCatalog.EMPTY;
        return DescriptorPipeline.compose(host, screen, vm, cat);
    }

    /**
     * Wraps plain text in a literal Component, so the text is shown as given rather than looked up
     * as a translation key.
     */
    public static Component title(String text) {
        return Component.literal(text);
    }
}
