/*
 * Hosts the metrics dashboard screen. The constructor sets the title, the preference family and
 * the chrome options, then builds the view model from raw JSON with rebuildUi as its dirty
 * callback. Any view-model change therefore marks the host structure dirty, and compose delegates
 * building the component tree to AsmDashboardDescriptors.
 */
package com.rensalin.client.dashboard;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.adapter.LegacyModernScreenHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome.ScreenChromeOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class AsmDashboardScreen extends LegacyModernScreenHost
{
    private final AsmDashboardViewModel vm;
    private final AsmDashboardActions actions;

    public AsmDashboardScreen(JsonObject data)
    {
        super(Component.translatable("gui.advanced_server_metrics.title"));
        setPreferencesFamilyKey("advanced_server_metrics");
        setShellOptions(ScreenChromeOptions.dashboard()
            .showThemeSelector(true)
            .showSizeSelector(true)
            .showDensitySelector(false)
            .showClose(true)
            .onClose(this::closeScreen));
        // The view model is created before the actions object because the actions object takes it
        // as an argument.
        this.vm = new AsmDashboardViewModel(data, this::rebuildUi);
        this.actions = new AsmDashboardActions(this, vm);
    }

    void closeScreen()
    {
        // Setting a null screen closes this one; the chrome's close button reaches it through the
        // onClose handler.
        Minecraft.getInstance().setScreen(null);
    }

    public void rebuildUi()
    {
        markStructureDirty();
    }

    AsmDashboardViewModel viewModel()
    {
        return vm;
    }

    @Override
    protected GuiComponent compose(ModernScreenContext ctx)
    {
        return AsmDashboardDescriptors.compose(rootHost(), vm, actions, ctx);
    }

    @Override
    public boolean isPauseScreen()
    {
        // Returning true lets the game pause while the dashboard is open in single player.
        return true;
    }
}
