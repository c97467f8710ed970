// Stand-in for NeoForge's PlayerEvent and the player events nested in it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class PlayerEvent extends EntityEvent {
	private final Player player;

	protected PlayerEvent(Player player) {
		super(player);
		this.player = player;
	}

	@Override
	public Player getEntity() {
		return player;
	}

	public static class PlayerLoggedInEvent extends PlayerEvent {
		public PlayerLoggedInEvent(Player player) {
			super(player);
		}
	}

	public static class PlayerLoggedOutEvent extends PlayerEvent {
		public PlayerLoggedOutEvent(Player player) {
			super(player);
		}
	}

	/** A new player entity replaces the old one (respawn or return from the End). */
	public static class Clone extends PlayerEvent {
		private final Player original;

		/**
		 * wasDeath is dropped, and neither it nor the original has a getter, unlike NeoForge's
		 * isWasDeath and getOriginal.
		 */
		public Clone(Player player, Player original, boolean wasDeath) {
			super(player);
			this.original = original;
		}
	}

	public static class PlayerChangedDimensionEvent extends PlayerEvent {
		private final ResourceKey<Level> from;
		private final ResourceKey<Level> to;

		public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) {
			super(player);
			this.from = from;
			this.to = to;
		}

		public ResourceKey<Level> getFrom() {
			return from;
		}

		public ResourceKey<Level> getTo() {
			return to;
		}
	}

	/** Fired when a player's name in the tab list is worked out; listeners may replace it. */
	public static class TabListNameFormat extends PlayerEvent {
		private net.minecraft.network.chat.Component displayName;

		public TabListNameFormat(Player player) {
			super(player);
		}

		public net.minecraft.network.chat.Component getDisplayName() {
			return displayName;
		}

		public void setDisplayName(net.minecraft.network.chat.Component displayName) {
			this.displayName = displayName;
		}
	}
}
