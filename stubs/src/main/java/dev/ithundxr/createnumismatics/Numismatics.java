// Stand-in for Create: Numismatics' mod class: its global bank (loaded from the world when a
// server starts), its coin numismatics:spur and the creative tab that holds it. The stand-in loader
// registers them, as the game loads an installed Numismatics.
package dev.ithundxr.createnumismatics;

import dev.ithundxr.createnumismatics.content.backend.GlobalBankManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public final class Numismatics {
	public static final String MOD_ID = "numismatics";
	public static final GlobalBankManager BANK = new GlobalBankManager();
	public static final Item SPUR = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath(MOD_ID, "spur"), new Item(new Item.Properties()));
	public static final CreativeModeTab TAB = BuiltInRegistries.CREATIVE_MODE_TAB.register(ResourceLocation.fromNamespaceAndPath(MOD_ID, "base"),
			CreativeModeTab.builder().title(Component.translatable("itemGroup.numismatics")).icon(() -> new ItemStack(SPUR))
					.displayItems((parameters, output) -> output.accept(new ItemStack(SPUR))).build());

	static {
		// Before any other listener, so the accounts are there when the mods start on the server.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerStartingEvent.class, event -> BANK.load(event.getServer()));
	}

	private Numismatics() {
	}

	/** Registers the coin, the tab and the bank's loading (loading this class does it). */
	public static void init() {
	}
}
