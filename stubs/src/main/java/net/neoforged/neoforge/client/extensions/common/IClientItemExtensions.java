// Stand-in for NeoForge's IClientItemExtensions: an item's client-side extras, here its custom
// renderer (null: the item has none).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

public interface IClientItemExtensions {
	IClientItemExtensions DEFAULT = new IClientItemExtensions() {
	};

	/** The extensions registered for the item, or DEFAULT. */
	static IClientItemExtensions of(Item item) {
		return RegisterClientExtensionsEvent.itemExtensions(item);
	}

	default BlockEntityWithoutLevelRenderer getCustomRenderer() {
		return null;
	}
}
