/*
 * Applies market payloads sent by the server on the client. applyMarketState decodes the state tag
 * and, when feature settings are present, updates the physical-currency flag and JEI visibility.
 * It then closes the market screen, updates the open one in place, or opens a new one when the
 * payload forces it. applyClientToast builds components from translation keys and hands them to
 * the notification helper.
 */
package com.melvatra.createauctionhouse.client;

import com.melvatra.createauctionhouse.market.net.ClientToastPayload;
import com.melvatra.createauctionhouse.market.net.MarketStatePayload;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MarketClientHooks {
    private MarketClientHooks() {
    }

    public static void applyMarketState(MarketStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        MarketUiState state = MarketUiState.fromTag(payload.state());

        // Feature settings are applied before the close check, so visibility updates even when the
        // payload closes the UI.
        if (state.raw().contains("feature_settings")) {
            NumismaticsClientVisibility.setPhysicalCurrencyEnabled(
                    state.raw().getCompound("feature_settings").getBoolean("numismaticsPhysicalCurrencyEnabled")
            );
            NumismaticsJeiHideHandler.refresh();
        }

        // A close request takes priority and returns early; on access denial the message is shown
        // before the screen is cleared.
        if (state.raw().getBoolean("close_ui")) {
            if (state.raw().getBoolean("access_denied")) {
                showAccessDenied(minecraft, state);
            }
            if (minecraft.screen instanceof MarketShellScreen) {
                minecraft.setScreen((Screen) null);
            }
            return;
        }

        // An already open market screen is updated whatever forceOpen says; a new screen opens
        // only when forceOpen and open_ui are both true.
        if (minecraft.screen instanceof MarketShellScreen shell) {
            shell.apply(state);
        } else if (payload.forceOpen() && state.raw().getBoolean("open_ui")) {
            minecraft.setScreen(new MarketShellScreen(state));
        }
    }

    public static void applyClientToast(ClientToastPayload payload) {
        Component title = Component.translatable(payload.titleKey());
        // A null or blank argument gives the key with no format arguments.
        Component message = payload.messageArg() == null || payload.messageArg().isBlank()
                ? Component.translatable(payload.messageKey())
                : Component.translatable(payload.messageKey(), payload.messageArg());
        ClientNotificationHelper.showFadeToast(title, message);
    }

    private static void showAccessDenied(Minecraft minecraft, MarketUiState state) {
        // A null or whitespace-only message prints nothing; false sends the text to chat rather
        // than the action bar.
        String message = state.message() == null ? "" : state.message().trim();
        if (!message.isEmpty() && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(message), false);
        }
        if (minecraft.screen instanceof MarketShellScreen shell) {
            shell.apply(state);
        }
    }
}
