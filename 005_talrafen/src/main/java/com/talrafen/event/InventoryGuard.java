/*
 * Pins each server player, while TalraFen is enabled, to a fixed inventory: the tycoon pickaxe in
 * slot 0 and an offhand torch. Pickups, tosses and block placement are blocked at highest
 * priority. Every 10 ticks enforce clears armour and every other main slot, restores the pickaxe
 * from the profile and forces hotbar selection to slot 0. On clone the pickaxe is re-synced from
 * the profile.
 */
package com.talrafen.event;

import com.talrafen.TalraFenServices;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.player.PickaxeItemService;
import com.talrafen.player.PrisonProfile;
import com.talrafen.ui.state.MineStateService;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class InventoryGuard {
	@SubscribeEvent
	public void onClone(PlayerEvent.Clone event) {
		if (!TalraFenConfig.enabled()) {
			return;
		}
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		PrisonProfile profile = TalraFenServices.profiles().getOrCreate(player.getUUID());
		PickaxeItemService.syncToPlayer(player, profile);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void onPickup(ItemEntityPickupEvent.Pre event) {
		if (!TalraFenConfig.enabled()) {
			return;
		}
		// Every item pickup is denied, not just those inside mines.
		event.setCanPickup(TriState.FALSE);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void onToss(ItemTossEvent event) {
		if (!TalraFenConfig.enabled()) {
			return;
		}
		// The dropped entity is also discarded, and the pickaxe is re-synced from the profile so
		// slot 0 holds it again.
		event.setCanceled(true);
		if (event.getPlayer() instanceof ServerPlayer player) {
			ItemEntity entity = event.getEntity();
			if (entity != null) {
				entity.discard();
			}
			PrisonProfile profile = TalraFenServices.profiles().getOrCreate(player.getUUID());
			PickaxeItemService.syncToPlayer(player, profile);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void onPlace(BlockEvent.EntityPlaceEvent event) {
		if (!TalraFenConfig.enabled()) {
			return;
		}
		if (event.getEntity() instanceof ServerPlayer) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void onPlayerTick(PlayerTickEvent.Post event) {
		if (!TalraFenConfig.enabled()) {
			return;
		}
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// Enforcement runs every 10 ticks, and mine state is sent every 40, which always falls on
		// an enforcement tick.
		if (player.tickCount % 10 != 0) {
			return;
		}
		enforce(player);
		if (player.tickCount % 40 == 0) {
			MineStateService.sendState(player, false);
		}
	}

	// Keeps the inventory to the tycoon pickaxe in slot 0 plus the offhand torch.
	public static void enforce(ServerPlayer player) {
		if (!TalraFenConfig.enabled()) {
			return;
		}
		PrisonProfile profile = TalraFenServices.profiles().getOrCreate(player.getUUID());
		boolean dirty = false;

		for (int i = 0; i < player.getInventory().armor.size(); i++) {
			if (!player.getInventory().armor.get(i).isEmpty()) {
				player.getInventory().armor.set(i, ItemStack.EMPTY);
				dirty = true;
			}
		}

		ItemStack slot0 = player.getInventory().getItem(0);
		if (!PickaxeItemService.isTycoonPickaxe(slot0)) {
			PickaxeItemService.syncToPlayer(player, profile);
			dirty = true;
		}

		// The loop starts at 1 so the pickaxe slot is kept; every other main-inventory slot is
		// emptied.
		for (int i = 1; i < player.getInventory().items.size(); i++) {
			ItemStack stack = player.getInventory().items.get(i);
			if (!stack.isEmpty()) {
				player.getInventory().items.set(i, ItemStack.EMPTY);
				dirty = true;
			}
		}

		// The packet keeps the client's selected hotbar slot in step with the server's.
		if (player.getInventory().selected != 0) {
			player.getInventory().selected = 0;
			player.connection.send(new ClientboundSetCarriedItemPacket(0));
			dirty = true;
		}

		if (PickaxeItemService.ensureOffhandTorch(player)) {
			dirty = true;
		}

		// Changes are broadcast only when something was altered, which avoids a menu sync on every
		// check.
		if (dirty) {
			player.containerMenu.broadcastChanges();
		}
	}
}
