// Stand-in for NeoForge's EventHooks: posts the events the game's own code fires.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public final class EventHooks {
	private EventHooks() {
	}

	public static ItemEntityPickupEvent.Pre fireItemPickupPre(ItemEntity item, Player player) {
		return NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, item));
	}

	public static void fireItemPickupPost(ItemEntity item, Player player, ItemStack original) {
		NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, item, original));
	}
}
