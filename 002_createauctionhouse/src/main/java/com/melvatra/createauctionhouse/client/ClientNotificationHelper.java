/*
 * Routes a toast either to the open market screen's overlay controller or to the fallback fade
 * overlay. The controller is reached by reflection: first through the screen's "overlay" method,
 * then through a two-Component method called showNotification or, failing that, notify. The first
 * call that succeeds ends the process, and when there is no player nothing is shown.
 */
package com.melvatra.createauctionhouse.client;

import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientNotificationHelper {
    private ClientNotificationHelper() {
    }

    public static void showFadeToast(Component title, Component message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        // A controller exists only while the current screen is a MarketShellScreen.
        Object controller = resolveOverlayController(minecraft);
        if (controller != null) {
            if (invokeToast(controller, "showNotification", title, message)) {
                return;
            }
            if (invokeToast(controller, "notify", title, message)) {
                return;
            }
        }

        ClientFadeToastOverlay.show(title, message);
    }

    public static void showFadeToastFromKeys(String titleKey, String messageKey, String messageArg) {
        Component title = Component.translatable(titleKey);
        // A null or blank argument gives the key with no format arguments.
        Component message = messageArg == null || messageArg.isBlank()
                ? Component.translatable(messageKey)
                : Component.translatable(messageKey, messageArg);
        showFadeToast(title, message);
    }

    private static Object resolveOverlayController(Minecraft minecraft) {
        if (minecraft.screen instanceof MarketShellScreen shell) {
            try {
                // getDeclaredMethod searches only the screen's runtime class, not its
                // superclasses. Any reflective failure returns null, so the fallback overlay is
                // used.
                return shell.getClass().getDeclaredMethod("overlay").invoke(shell);
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }
        return null;
    }

    private static boolean invokeToast(Object controller, String method, Component title, Component message) {
        try {
            // getMethod finds only public methods, inherited ones included, and the parameter
            // types must be exactly (Component, Component).
            controller.getClass()
                    .getMethod(method, Component.class, Component.class)
                    .invoke(controller, title, message);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
