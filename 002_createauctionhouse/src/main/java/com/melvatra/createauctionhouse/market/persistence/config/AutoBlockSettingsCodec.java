/*
 * Converts auction block settings to and from a Minecraft NBT compound for saving and loading.
 * encode writes each setting under a fixed key, and decode reads the same keys back, filling gaps
 * from AutoBlockSettings.defaults(). On the way in, decode checks values: percentages must fall
 * within 0 to 100, and counts and intervals must be positive.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.AutoBlockSettings;

import net.minecraft.nbt.CompoundTag;

public final class AutoBlockSettingsCodec {
	private AutoBlockSettingsCodec() {
	}

	/**
	 * Key strings here must match those read in decode, or a saved value silently falls back on
	 * load.
	 */
	public static CompoundTag encode(final AutoBlockSettings settings) {
		final CompoundTag tag = new CompoundTag();
		tag.putBoolean("sell_block_enabled", settings.sellBlockEnabled());
		tag.putBoolean("buy_block_enabled", settings.buyBlockEnabled());
		tag.putInt("sell_tax_percent", settings.sellTaxPercent());
		tag.putInt("buy_tax_percent", settings.buyTaxPercent());
		tag.putInt("buy_min_interval_ticks", settings.buyMinIntervalTicks());
		tag.putInt("buy_max_interval_ticks", settings.buyMaxIntervalTicks());
		tag.putLong("buy_max_quantity_per_cycle", settings.buyMaxQuantityPerCycle());
		tag.putInt("buy_max_stock_in_block", settings.buyMaxStockInBlock());
		tag.putBoolean("buy_require_owner_online", settings.buyRequireOwnerOnline());
		tag.putInt("sell_inventory_slots", settings.sellInventorySlots());
		tag.putInt("buy_inventory_slots", settings.buyInventorySlots());
		tag.putInt("sell_payout_interval_ticks", settings.sellPayoutIntervalTicks());
		return tag;
	}

	public static AutoBlockSettings decode(final CompoundTag tag) {
		final AutoBlockSettings d = AutoBlockSettings.defaults();
		// A null or empty tag returns the defaults object as is, without range checks.
		if (tag == null || tag.isEmpty()) {
			return d;
		}
		// A missing enabled flag reads as true, while a missing buy_require_owner_online reads as
		// false rather than taking its default.
		return new AutoBlockSettings(
				!tag.contains("sell_block_enabled")
						|| tag.getBoolean("sell_block_enabled"),
				!tag.contains("buy_block_enabled")
						|| tag.getBoolean("buy_block_enabled"),
				clampPercent(intValue(tag, "sell_tax_percent", d.sellTaxPercent())),
				clampPercent(intValue(tag, "buy_tax_percent", d.buyTaxPercent())),
				positiveInt(tag, "buy_min_interval_ticks", d.buyMinIntervalTicks()),
				positiveInt(tag, "buy_max_interval_ticks", d.buyMaxIntervalTicks()),
				positiveLong(tag, "buy_max_quantity_per_cycle", d.buyMaxQuantityPerCycle()),
				positiveInt(tag, "buy_max_stock_in_block", d.buyMaxStockInBlock()),
				tag.contains("buy_require_owner_online")
						&& tag.getBoolean("buy_require_owner_online"),
				positiveInt(tag, "sell_inventory_slots", d.sellInventorySlots()),
				positiveInt(tag, "buy_inventory_slots", d.buyInventorySlots()),
				positiveInt(tag, "sell_payout_interval_ticks", d.sellPayoutIntervalTicks()));
	}

	private static int intValue(CompoundTag tag, String key, int fallback) {
		return tag.contains(key) ? tag.getInt(key) : fallback;
	}

	/**
	 * Zero or negative values fall back to the default, so a stored buy_min_interval_ticks of 0
	 * loads as the default.
	 */
	private static int positiveInt(CompoundTag tag, String key, int fallback) {
		int value = intValue(tag, key, fallback);
		return value > 0 ? value : fallback;
	}

	private static long positiveLong(CompoundTag tag, String key, long fallback) {
		long value = tag.contains(key) ? tag.getLong(key) : fallback;
		return value > 0 ? value : fallback;
	}

	/**
	 * Out-of-range values become 10, not the field's default: 150 or -5 load as 10, while 0 and
	 * 100 are kept.
	 */
	private static int clampPercent(int value) {
		return value >= 0 && value <= 100 ? value : 10;
	}
}
