package com.talrafen.event;

import com.talrafen.config.TalraFenConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps players in mine mode from going hungry: while the mod is enabled the food bar is held
 * full, so mining never stops for eating.
 */
public final class HungerGuard {
	@SubscribeEvent
	public void onPlayerTick(PlayerTickEvent.Post event) {
		if (!TalraFenConfig.enabled()) {
			return;
		}
		// Ticks of non-server player copies are ignored.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		FoodData food = player.getFoodData();
		// Refills only when below the full 20; saturation is left as it is.
		if (food.needsFood()) {
			food.setFoodLevel(20);
		}
	}
}
