/*
 * The applied flag ensures the currency stacks are removed from JEI only once for each disable.
 * Switching back to enabled only clears the flag, so a later disable runs the removal again.
 */
package com.melvatra.createauctionhouse.client;

import com.melvatra.createauctionhouse.market.platform.NumismaticsVisibilityAdapter;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Optional JEI integration: removes Numismatics physical currency items from JEI
 * when physical currency is disabled. JEI is reached through reflection, and the
 * check runs again on login, respawn and market state sync.
 */
@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class NumismaticsJeiHideHandler {
    /**
     * Static, so it keeps its value across logins within the same client session.
     */
    private static boolean applied;

    private NumismaticsJeiHideHandler() {
    }

    @SubscribeEvent
    public static void onLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        refresh();
    }

    @SubscribeEvent
    public static void onRespawn(ClientPlayerNetworkEvent.Clone event) {
        refresh();
    }

    public static void refresh() {
        // JEI and Numismatics must both be loaded; otherwise nothing happens and applied is left
        // unchanged.
        if (!ModList.get().isLoaded("jei") || !NumismaticsVisibilityAdapter.numismaticsLoaded()) {
            return;
        }
        boolean show = NumismaticsClientVisibility.physicalCurrencyEnabled();
        if (show && applied) {
            applied = false;
        }
        if (!show && !applied) {
            hideViaReflection();
            applied = true;
        }
    }

    private static void hideViaReflection() {
        try {
            // JEI classes are looked up by name, so this code runs without JEI present; a missing
            // class lands in the catch.
            Class<?> runtimeClass = Class.forName("mezz.jei.library.runtime.JeiRuntime");
            // getInstance is static, so it is invoked with a null receiver.
            Object runtime = runtimeClass.getMethod("getInstance").invoke(null);
            // A null runtime ends the call quietly.
            if (runtime == null) {
                return;
            }
            Object ingredientManager = runtimeClass.getMethod("getIngredientManager").invoke(runtime);
            // The lookup uses the manager's runtime class and needs exact (Class, List) parameter
            // types; the stacks are then removed as ItemStack ingredients.
            Method remove = ingredientManager.getClass().getMethod("removeIngredientsAtRuntime", Class.class, List.class);
            List<ItemStack> stacks = NumismaticsVisibilityAdapter.physicalCurrencyStacks();
            remove.invoke(ingredientManager, ItemStack.class, stacks);
        } catch (ReflectiveOperationException ignored) {
            // JEI runtime not reachable; ingredients are left as they are.
        }
    }
}
