/*
 * Applies admin commands to the central exchange state that the runtime holds: price and stock
 * nudges, quantity and metric resets, dynamic-pricing toggles, snapshot and candle resets,
 * simulated trades, and settings read from an NBT tag. Price and stock changes share one path. The
 * stored item state is copied, its bank fields are overwritten, CentralExchangePriceSync.refresh
 * runs again with the current feature, dynamic-pricing and exchange settings, and the result is
 * put back under the item id. Metric resets clear side maps keyed either by the bare item id or by
 * keys that begin with "itemId|", then reprice the item with its metrics cleared. Settings are
 * records, so each change builds a new DynamicPricingSettings or FeatureSettings from the old one
 * with one field swapped and stores it on the world state.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemStates;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.ExchangeMarketMode;
import com.melvatra.createauctionhouse.market.domain.FeatureSettings;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;

final class AdminExchangeActionHandler {
    private final MarketRuntime runtime;
    private final AdminHandlerSupport support;

    AdminExchangeActionHandler(MarketRuntime runtime, AdminHandlerSupport support) {
        this.runtime = runtime;
        this.support = support;
    }

    void rebuildExchangeRules() {
    }

    /**
     * Builds a fresh item state with base from basePriceForItem. Min is floored at 0 and max is
     * raised to at least base, so the range always contains base. For example, base 1000 with a
     * stored max of 500 gives max 1000. Base is passed a second time after max. The counters start
     * at zero, and target stock and sensitivity come from the defaults, floored at 1 and 0.0.
     */
    private CentralExchangeItemState newItemState(String itemId, DynamicPricingSettings defaults) {
        long base = basePriceForItem(itemId);
        return new CentralExchangeItemState(
                itemId,
                new StoredItemStack(itemId, 1, new CompoundTag()),
                base,
                Math.max(0L, minPriceForItem(itemId)),
                Math.max(base, maxPriceForItem(itemId)),
                base,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                Math.max(1L, defaults.defaultTargetStock()),
                Math.max(0.0, defaults.sensitivity()),
                defaults.maxPercentChangePerUpdate(),
                defaults.smoothingFactor(),
                true,
                true,
                true,
                -2_305_843_009_213_693_952L,
                System.currentTimeMillis(),
                defaults,
                true
        );
    }

    /**
     * Uses the stored base only when a state exists for itemId and its base is positive; otherwise
     * it falls back to SpurMoney.toMills(1L).
     */
    private long basePriceForItem(String itemId) {
        CentralExchangeItemState state = runtime.state.exchangeStates().get(itemId);
        if (state != null && state.basePriceSpur() > 0L) {
            return state.basePriceSpur();
        }
        return SpurMoney.toMills(1L);
    }

    /**
     * Same lookup as the base, but the fallback is 1 rather than a converted amount.
     */
    private long minPriceForItem(String itemId) {
        CentralExchangeItemState state = runtime.state.exchangeStates().get(itemId);
        if (state != null && state.minPriceSpur() > 0L) {
            return state.minPriceSpur();
        }
        return 1L;
    }

    /**
     * Falls back to the same amount as the base, so an item with no stored prices gets max equal
     * to base.
     */
    private long maxPriceForItem(String itemId) {
        CentralExchangeItemState state = runtime.state.exchangeStates().get(itemId);
        if (state != null && state.maxPriceSpur() > 0L) {
            return state.maxPriceSpur();
        }
        return SpurMoney.toMills(1L);
    }

    /**
     * Looks the three prices up again from the stored state for itemId. If all three already match
     * the item, the same instance is returned and the copy and refresh are skipped.
     */
    private CentralExchangeItemState syncCatalogPricesFromRole(CentralExchangeItemState item, String itemId) {
        long base = basePriceForItem(itemId);
        long min = minPriceForItem(itemId);
        long max = maxPriceForItem(itemId);
        if (base == item.basePriceSpur() && min == item.minPriceSpur() && max == item.maxPriceSpur()) {
            return item;
        }
        CentralExchangeItemState draft = CentralExchangeItemStates.withBankFields(
                CentralExchangeItemStates.copy(item),
                base,
                min,
                max,
                item.signedCentralQuantity()
        );
        return CentralExchangePriceSync.refresh(
                draft,
                runtime.featureConfigService.settings().dynamicPricingEnabled(),
                runtime.dynamicPricingConfigService.settings(),
                runtime.centralExchangeSettingsService.settings()
        );
    }

    /**
     * Delta may be negative, and base is clamped at 0: base 500 with delta -800 gives 0. Max is
     * lifted to base when base passes it, so base 1200 with max 1000 stores max 1200. Min is
     * passed through unchanged.
     */
    void adjustExchangePrice(String itemId, long delta) {
        CentralExchangeItemState item = runtime.state.exchangeStates().get(itemId);
        if (item == null) return;
        long base = Math.max(0L, item.basePriceSpur() + delta);
        // Candles are reset only when base really changes. A clamped no-op, such as base already 0
        // with a negative delta, keeps the chart history.
        if (base != item.basePriceSpur()) {
            runtime.exchangeOhlcvService.resetCandles(itemId, "item");
        }
        putWithBankPrice(item, base, item.minPriceSpur(), Math.max(item.maxPriceSpur(), base), item.signedCentralQuantity(), item);
    }

    /**
     * The quantity is signed and not clamped, so a negative delta can take it below zero.
     */
    void adjustExchangeStock(String itemId, long delta) {
        CentralExchangeItemState item = runtime.state.exchangeStates().get(itemId);
        if (item == null) return;
        long qty = item.signedCentralQuantity() + delta;
        putWithBankPrice(item, item.basePriceSpur(), item.minPriceSpur(), item.maxPriceSpur(), qty, item);
    }

    /**
     * item supplies only the map key, and source supplies the fields that are copied. Every caller
     * here passes the same object for both.
     */
    private void putWithBankPrice(
            CentralExchangeItemState item,
            long base,
            long min,
            long max,
            long signedQty,
            CentralExchangeItemState source
    ) {
        // The new bank fields are applied to CentralExchangeItemStates.copy(source) rather than to
        // source directly. This happens before refresh, so the refreshed price is derived from the
        // new base, min, max and quantity.
        CentralExchangeItemState draft = CentralExchangeItemStates.withBankFields(
                CentralExchangeItemStates.copy(source),
                base,
                min,
                max,
                signedQty
        );
        CentralExchangeItemState priced = CentralExchangePriceSync.refresh(
                draft,
                runtime.featureConfigService.settings().dynamicPricingEnabled(),
                runtime.dynamicPricingConfigService.settings(),
                runtime.centralExchangeSettingsService.settings()
        );
        runtime.state.exchangeStates().put(item.itemId(), priced);
    }

    void resetExchangeQuantity(String itemId) {
        CentralExchangeItemState item = runtime.state.exchangeStates().get(itemId);
        if (item == null) return;
        putWithBankPrice(item, item.basePriceSpur(), item.minPriceSpur(), item.maxPriceSpur(), 0L, item);
    }

    /**
     * Each put replaces a key that is already present, so the set of keys does not change while
     * the loop walks the values.
     */
    void resetAllExchangeQuantities() {
        for (CentralExchangeItemState item : runtime.state.exchangeStates().values()) {
            putWithBankPrice(item, item.basePriceSpur(), item.minPriceSpur(), item.maxPriceSpur(), 0L, item);
        }
    }

    /**
     * Clears all six per-item side maps and every item's candles before repricing. Repricing
     * writes through entry.setValue, so no keys are added or removed during the iteration.
     */
    void resetAllExchangeMetrics() {
        runtime.state.exchangeSnapshots().clear();
        runtime.state.exchangeSupplyParticipation().clear();
        runtime.state.exchangeDeferredAccruedMills().clear();
        runtime.state.exchangeDeferredPlayerPayoutMills().clear();
        runtime.state.exchangeWindowDemandRevenueMills().clear();
        runtime.state.exchangeSyntheticRollups().clear();
        runtime.exchangeOhlcvService.resetAllItemCandles();
        for (Map.Entry<String, CentralExchangeItemState> entry : runtime.state.exchangeStates().entrySet()) {
            entry.setValue(repriceAfterMetricsCleared(entry.getValue()));
        }
    }

    void resetExchangeMetrics(String itemId) {
        // A null or blank id returns before any map is touched.
        if (itemId == null || itemId.isBlank()) {
            return;
        }
        // The "|" in the prefix matters. Resetting item "a" removes "a|..." keys but leaves
        // "ab|..." keys alone, which would not hold with a bare startsWith(itemId). Three maps use
        // these compound keys, and the next three are keyed by the bare id.
        runtime.state.exchangeSnapshots().keySet().removeIf(key -> key.startsWith(itemId + "|"));
        runtime.state.exchangeSupplyParticipation().keySet().removeIf(key -> key.startsWith(itemId + "|"));
        runtime.state.exchangeDeferredPlayerPayoutMills().keySet().removeIf(key -> key.startsWith(itemId + "|"));
        runtime.state.exchangeDeferredAccruedMills().remove(itemId);
        runtime.state.exchangeWindowDemandRevenueMills().remove(itemId);
        runtime.state.exchangeSyntheticRollups().remove(itemId);
        // Candles and side maps are cleared even when no item state exists for the id. In that
        // case the method returns just after.
        runtime.exchangeOhlcvService.resetCandles(itemId, "item");
        CentralExchangeItemState item = runtime.state.exchangeStates().get(itemId);
        if (item == null) {
            return;
        }
        runtime.state.exchangeStates().put(itemId, repriceAfterMetricsCleared(item));
    }

    /**
     * Sensitivity comes from the global settings on the world state, not from the item. A value of
     * zero or below is replaced by 0.001 before the pricing service is called, and its result
     * becomes the current price of the cleared copy.
     */
    private CentralExchangeItemState repriceAfterMetricsCleared(CentralExchangeItemState item) {
        CentralExchangeItemState cleared = CentralExchangeItemStates.withMetricsCleared(item);
        boolean dynamic = runtime.featureConfigService.settings().dynamicPricingEnabled();
        double global = runtime.state.dynamicPricingSettings().sensitivity();
        long price = runtime.centralExchangePricingService.price(
                cleared,
                0L,
                dynamic,
                global > 0.0 ? global : 0.001D
        );
        return CentralExchangeItemStates.withCurrentPrice(cleared, price);
    }

    /**
     * There is no null guard here, unlike resetExchangeMetrics. A null id concatenates to the
     * prefix "null|".
     */
    void resetExchangeSnapshots(String itemId) {
        runtime.state.exchangeSnapshots().keySet().removeIf(key -> key.startsWith(itemId + "|"));
    }

    /**
     * Only "enabled" and "freeze" flip a flag. Any other key stores the same settings object back
     * unchanged.
     */
    void toggleDynamic(String key) {
        DynamicPricingSettings s = runtime.state.dynamicPricingSettings();
        MarketWorldState state = runtime.state;
        DynamicPricingSettings settings = switch (key) {
            case "enabled" -> new DynamicPricingSettings(!s.enabled(), s.updateIntervalSeconds(), s.smoothingFactor(), s.maxPercentChangePerUpdate(), s.sensitivity(), s.defaultTargetStock(), s.minMultiplier(), s.maxMultiplier(), s.freezeAllPrices(), s.allowNegativeStockByDefault(), s.defaultNegativeStockLimit());
            case "freeze" -> new DynamicPricingSettings(s.enabled(), s.updateIntervalSeconds(), s.smoothingFactor(), s.maxPercentChangePerUpdate(), s.sensitivity(), s.defaultTargetStock(), s.minMultiplier(), s.maxMultiplier(), !s.freezeAllPrices(), s.allowNegativeStockByDefault(), s.defaultNegativeStockLimit());
            default -> s;
        };
        state.setDynamicPricingSettings(settings);
    }

    /**
     * Only "interval" is handled, and the result is floored at 1 second: 5 with delta -10 gives 1.
     * Other keys change nothing.
     */
    void adjustDynamic(String key, long delta) {
        DynamicPricingSettings s = runtime.state.dynamicPricingSettings();
        if ("interval".equals(key)) {
            runtime.state.setDynamicPricingSettings(new DynamicPricingSettings(s.enabled(), Math.max(1L, s.updateIntervalSeconds() + delta), s.smoothingFactor(), s.maxPercentChangePerUpdate(), s.sensitivity(), s.defaultTargetStock(), s.minMultiplier(), s.maxMultiplier(), s.freezeAllPrices(), s.allowNegativeStockByDefault(), s.defaultNegativeStockLimit()));
        }
    }

    /**
     * The interval comes from the item's own pricing settings, floored at 1 second and converted
     * to milliseconds: 30 becomes 30000. The snapshot goes to the "recent" series, and the six
     * trailing values are zero.
     */
    void appendExchangeSnapshot(String itemId) {
        CentralExchangeItemState item = runtime.state.exchangeStates().get(itemId);
        if (item == null) return;
        long now = System.currentTimeMillis();
        runtime.centralExchangeSnapshotService.appendIfDue(item, "recent", Math.max(1L, item.pricingSettings().updateIntervalSeconds()) * 1000L, now, 0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Quantities below 1, such as 0 or -5, are raised to 1 before the exchange service runs the
     * simulated supply.
     */
    MarketResult simulateSupply(String itemId, long quantity) {
        return runtime.centralExchangeService.adminSimulateSupply(itemId, Math.max(1L, quantity));
    }

    /**
     * Same floor of 1 for simulated demand.
     */
    MarketResult simulateDemand(String itemId, long quantity) {
        return runtime.centralExchangeService.adminSimulateDemand(itemId, Math.max(1L, quantity));
    }

    /**
     * Runs a synthesis batch at the current time, with the flag set to true.
     */
    CentralExchangeSchedulerService.SynthesisBatchResult runSynthesisNow() {
        return runtime.centralExchangeSchedulerService.runSynthesisBatchDetailed(System.currentTimeMillis(), true);
    }

    /**
     * The order is fixed. The market mode is applied first, the settings service then receives the
     * whole tag, and the sensitivity and freeze overrides follow. The catalog is then populated,
     * and the physical-currency feature flag comes last. Each optional key changes state only when
     * present, but ensurePopulated runs on every call.
     */
    void applyCentralExchangeSettings(CompoundTag data) {
        if (data.contains("exchangeMarketMode")) {
            ExchangeMarketMode.fromString(data.getString("exchangeMarketMode")).applyTo(runtime.state);
        }
        runtime.centralExchangeSettingsService.apply(data);
        if (data.contains("sensitivity")) {
            DynamicPricingSettings s = runtime.state.dynamicPricingSettings();
            // The sensitivity is stored as given, with no clamp. repriceAfterMetricsCleared later
            // treats zero or less as 0.001.
            double sens = data.getDouble("sensitivity");
            runtime.state.setDynamicPricingSettings(new DynamicPricingSettings(
                    s.enabled(), s.updateIntervalSeconds(), s.smoothingFactor(), s.maxPercentChangePerUpdate(),
                    sens, s.defaultTargetStock(), s.minMultiplier(), s.maxMultiplier(), s.freezeAllPrices(),
                    s.allowNegativeStockByDefault(), s.defaultNegativeStockLimit()));
        }
        if (data.contains("freezeAllPrices")) {
            // Settings are read again here rather than reusing the earlier s. Otherwise a
            // sensitivity written just above would be overwritten with the old value.
            DynamicPricingSettings s = runtime.state.dynamicPricingSettings();
            runtime.state.setDynamicPricingSettings(new DynamicPricingSettings(
                    s.enabled(), s.updateIntervalSeconds(), s.smoothingFactor(), s.maxPercentChangePerUpdate(),
                    s.sensitivity(), s.defaultTargetStock(), s.minMultiplier(), s.maxMultiplier(),
                    data.getBoolean("freezeAllPrices"), s.allowNegativeStockByDefault(), s.defaultNegativeStockLimit()));
        }
        runtime.centralExchangeCatalogService.ensurePopulated(runtime.server);
        if (data.contains("numismaticsPhysicalCurrencyEnabled")) {
            FeatureSettings f = runtime.state.featureSettings();
            // Copies every other feature flag from the current settings and replaces only the
            // physical-currency flag from the tag.
            runtime.state.setFeatureSettings(new FeatureSettings(
                    f.auctionsEnabled(),
                    f.ordersEnabled(),
                    f.serverShopEnabled(),
                    f.serverSellEnabled(),
                    f.centralExchangeEnabled(),
                    f.dynamicPricingEnabled(),
                    f.historyEnabled(),
                    f.mailboxEnabled(),
                    f.dailyRewardsEnabled(),
                    data.getBoolean("numismaticsPhysicalCurrencyEnabled")));
        }
    }

    void resetPtr() {
        // Restarts the cycle using the current time as its start.
        runtime.companyStockService.resetPtrCycle(System.currentTimeMillis());
    }

    void resetExchangeCandles(String itemId) {
        // A null id, a blank id or "all" in any letter case clears candles for every item. Any
        // other id clears only that item's candles.
        if (itemId == null || itemId.isBlank() || "all".equalsIgnoreCase(itemId)) {
            runtime.exchangeOhlcvService.resetAllItemCandles();
        } else {
            runtime.exchangeOhlcvService.resetCandles(itemId, "item");
        }
    }

    /**
     * Delegates entirely to the company stock service.
     */
    void resetCompanyStockHistory() {
        runtime.companyStockService.resetHistory();
    }

    void syncCompaniesFromTeams() {
        // Does nothing without a server or when teams are unavailable. The state is marked dirty
        // only after a sync has actually run.
        if (runtime.server != null && runtime.companyStockService.teamsAvailable()) {
            runtime.companyStockService.syncFromTeams(runtime.server, System.currentTimeMillis());
            runtime.state.markDirty();
        }
    }

    private CentralExchangeItemState withRoleDirectionFlags(CentralExchangeItemState item) {
        return item;
    }
}
