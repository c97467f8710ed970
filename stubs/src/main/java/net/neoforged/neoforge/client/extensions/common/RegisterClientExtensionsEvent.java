// Stand-in for NeoForge's RegisterClientExtensionsEvent: fired on each mod bus on the client to give
// items their client extensions.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
	private static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

	public void registerItem(IClientItemExtensions extensions, Item... items) {
		for (Item item : items) {
			if (ITEMS.putIfAbsent(item, extensions) != null) {
				throw new IllegalStateException("Item " + item + " already has client extensions");
			}
		}
	}

	static IClientItemExtensions itemExtensions(Item item) {
		return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT);
	}
}
