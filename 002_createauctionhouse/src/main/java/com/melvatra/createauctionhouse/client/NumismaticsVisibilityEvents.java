/*
 * While creative tab contents are being built, removes each Numismatics physical-currency stack
 * from the parent tabs and the search tab if physical currency is disabled on the client. The flag
 * is read only at build time, so its value then decides what the tabs show.
 */
package com.melvatra.createauctionhouse.client;

import com.melvatra.createauctionhouse.market.platform.NumismaticsVisibilityAdapter;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NumismaticsVisibilityEvents {
    private NumismaticsVisibilityEvents() {
    }

    @SubscribeEvent
    public static void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // When currency is enabled, the tabs keep their contents.
        if (NumismaticsClientVisibility.physicalCurrencyEnabled()) {
            return;
        }
        for (ItemStack stack : NumismaticsVisibilityAdapter.physicalCurrencyStacks()) {
            event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
