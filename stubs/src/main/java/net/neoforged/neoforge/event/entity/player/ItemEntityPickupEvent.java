// Stand-in for NeoForge's ItemEntityPickupEvent: fired before a player picks up a dropped item
// (a listener may allow or deny it) and after it took some.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public abstract class ItemEntityPickupEvent extends Event {
	private final Player player;
	/**
	 * No getter here, unlike NeoForge's getItemEntity.
	 */
	private final ItemEntity item;

	protected ItemEntityPickupEvent(Player player, ItemEntity item) {
		this.player = player;
		this.item = item;
	}

	public Player getPlayer() {
		return player;
	}

	public static class Pre extends ItemEntityPickupEvent {
		private TriState canPickup = TriState.DEFAULT;

		public Pre(Player player, ItemEntity item) {
			super(player, item);
		}

		public void setCanPickup(TriState canPickup) {
			this.canPickup = canPickup;
		}

		public TriState canPickup() {
			return canPickup;
		}
	}

	public static class Post extends ItemEntityPickupEvent {
		/**
		 * No getter here, unlike NeoForge's getOriginalStack.
		 */
		private final ItemStack originalStack;

		public Post(Player player, ItemEntity item, ItemStack originalStack) {
			super(player, item);
			this.originalStack = originalStack;
		}
	}
}
