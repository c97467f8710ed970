// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: fired on the mod buses while a creative
// tab is filled, so mods can add or remove entries.
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
	private final CreativeModeTab tab;
	private final List<ItemStack> entries;

	public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, List<ItemStack> entries) {
		this.tab = tab;
		this.entries = entries;
	}

	public void accept(ItemStack stack) {
		entries.add(stack);
	}

	public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
		// Visibility is ignored; NeoForge uses it to pick the parent or search list.
		entries.removeIf(entry -> ItemStack.isSameItemSameComponents(entry, stack));
	}
}
