/*
 * Holds the sell and buy settings of an auto block. The compact constructor normalizes every
 * component, so each instance, defaults() included, has taxes in 0..100, slot counts in 1..54 and
 * intervals, quantities and stock of at least one.
 */
package com.melvatra.createauctionhouse.market.domain;

/**
 * オートブロックの自動売買設定。税率は 0〜100、インベントリ枠数は 1〜54 に制限される。
 */
public record AutoBlockSettings(
        boolean sellBlockEnabled,
        boolean buyBlockEnabled,
        int sellTaxPercent,
        int buyTaxPercent,
        int buyMinIntervalTicks,
        int buyMaxIntervalTicks,
        long buyMaxQuantityPerCycle,
        int buyMaxStockInBlock,
        boolean buyRequireOwnerOnline,
        int sellInventorySlots,
        int buyInventorySlots,
        int sellPayoutIntervalTicks
) {
    public static final int DEFAULT_TAX_PERCENT = 10;
    public static final int DEFAULT_BUY_MIN_INTERVAL_TICKS = 20;
    public static final int DEFAULT_BUY_MAX_INTERVAL_TICKS = 72_000;
    public static final long DEFAULT_BUY_MAX_QTY_PER_CYCLE = 64L;
    public static final int DEFAULT_BUY_MAX_STOCK = 256;
    public static final int DEFAULT_SELL_SLOTS = 9;
    public static final int DEFAULT_BUY_SLOTS = 9;
    public static final int DEFAULT_SELL_PAYOUT_INTERVAL_TICKS = 100;

    public AutoBlockSettings {
        // Out-of-range taxes are pinned rather than rejected, e.g. 150 becomes 100 and -3 becomes
        // 0.
        sellTaxPercent = clampPercent(sellTaxPercent);
        buyTaxPercent = clampPercent(buyTaxPercent);
        buyMinIntervalTicks = Math.max(1, buyMinIntervalTicks);
        // Runs after the minimum is clamped, so the maximum never falls below it, e.g. min 0 and
        // max -5 give 1 and 1.
        buyMaxIntervalTicks = Math.max(buyMinIntervalTicks, buyMaxIntervalTicks);
        buyMaxQuantityPerCycle = Math.max(1L, buyMaxQuantityPerCycle);
        buyMaxStockInBlock = Math.max(1, buyMaxStockInBlock);
        // Slot counts are pinned to 1..54, e.g. 60 becomes 54 and 0 becomes 1.
        sellInventorySlots = Math.max(1, Math.min(54, sellInventorySlots));
        buyInventorySlots = Math.max(1, Math.min(54, buyInventorySlots));
        sellPayoutIntervalTicks = Math.max(1, sellPayoutIntervalTicks);
    }

    public static AutoBlockSettings defaults() {
        // Both directions enabled, a 10 percent tax each way, buy intervals of 20 to 72,000 ticks,
        // and buying not requiring the owner online.
        return new AutoBlockSettings(
                true,
                true,
                DEFAULT_TAX_PERCENT,
                DEFAULT_TAX_PERCENT,
                DEFAULT_BUY_MIN_INTERVAL_TICKS,
                DEFAULT_BUY_MAX_INTERVAL_TICKS,
                DEFAULT_BUY_MAX_QTY_PER_CYCLE,
                DEFAULT_BUY_MAX_STOCK,
                false,
                DEFAULT_SELL_SLOTS,
                DEFAULT_BUY_SLOTS,
                DEFAULT_SELL_PAYOUT_INTERVAL_TICKS
        );
    }

    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
