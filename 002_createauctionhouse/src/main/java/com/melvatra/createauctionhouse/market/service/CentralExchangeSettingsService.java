/*
 * Reads and replaces the exchange-wide settings record stored in MarketWorldState, and owns no
 * state of its own. apply merges an NBT compound into the current record: each listed key that is
 * present replaces its value after clamping or parsing, and absent keys keep their current values.
 * The four timestamps (PTR reset, deferred payout, candle tick, demand-synthesis tick) are never
 * taken from the tag; they change only through the mark methods, each of which replaces the whole
 * record with one timestamp updated. Because callers such as the exchange service read settings()
 * on every use, a change takes effect on the next trade.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.DemandSynthesisMode;
import com.melvatra.createauctionhouse.market.domain.ExchangePriceMode;
import com.melvatra.createauctionhouse.market.domain.PtrSchedule;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import net.minecraft.nbt.CompoundTag;

public final class CentralExchangeSettingsService {
    private final MarketWorldState state;

    public CentralExchangeSettingsService(MarketWorldState state) {
        this.state = state;
    }

    public CentralExchangeSettings settings() {
        return this.state.centralExchangeSettings();
    }

    /**
     * Partial tags are allowed. Lower bounds apply to candleIntervalSeconds (60),
     * supplyDemandWindowHours (1), ptrCycleHours (1), companyValueDivisor (1) and
     * noiseIntervalSeconds (5), so a candle interval of 30 is stored as 60. Enum values go through
     * fromString, and the two chances go through clampChance with the current value as its
     * fallback.
     */
    public void apply(CompoundTag data) {
        CentralExchangeSettings current = this.settings();
        // The schedule is resolved outside the constructor call only for readability; it follows
        // the same present-or-keep rule as the other keys.
        PtrSchedule schedule = data.contains("ptrSchedule") ? PtrSchedule.fromString(data.getString("ptrSchedule")) : current.ptrSchedule();
        // Arguments are positional and must match the order of CentralExchangeSettings'
        // components. The four current timestamps are passed through so that applying settings
        // never resets PTR, payout, candle or synthesis timing.
        this.state.setCentralExchangeSettings(new CentralExchangeSettings(data.contains("candleIntervalSeconds") ? Math.max(60L, data.getLong("candleIntervalSeconds")) : current.candleIntervalSeconds(), data.contains("supplyDemandWindowHours") ? Math.max(1, data.getInt("supplyDemandWindowHours")) : current.supplyDemandWindowHours(), data.contains("deferredSupplyPayoutEnabled") ? data.getBoolean("deferredSupplyPayoutEnabled") : current.deferredSupplyPayoutEnabled(), data.contains("unlimitedStorageEnabled") ? data.getBoolean("unlimitedStorageEnabled") : current.unlimitedStorageEnabled(), schedule, data.contains("ptrCycleHours") ? Math.max(1, data.getInt("ptrCycleHours")) : current.ptrCycleHours(), data.contains("companyValueDivisor") ? Math.max(1L, data.getLong("companyValueDivisor")) : current.companyValueDivisor(), current.lastPtrResetAt(), current.lastDeferredPayoutAt(), current.lastCandleTickAt(), data.contains("defaultPriceMode") ? ExchangePriceMode.fromString(data.getString("defaultPriceMode")) : current.defaultPriceMode(), data.contains("defaultPriceDeltaOrPercent") ? data.getDouble("defaultPriceDeltaOrPercent") : current.defaultPriceDeltaOrPercent(), data.contains("demandSynthesisMode") ? DemandSynthesisMode.fromString(data.getString("demandSynthesisMode")) : current.demandSynthesisMode(), data.contains("supplySynthesisMode") ? DemandSynthesisMode.fromString(data.getString("supplySynthesisMode")) : current.supplySynthesisMode(), data.contains("demandMultiplier") ? data.getDouble("demandMultiplier") : current.demandMultiplier(), data.contains("supplyMultiplier") ? data.getDouble("supplyMultiplier") : current.supplyMultiplier(), data.contains("priceRespondToSyntheticTrading") ? data.getBoolean("priceRespondToSyntheticTrading") : current.priceRespondToSyntheticTrading(), data.contains("noiseMin") ? data.getDouble("noiseMin") : current.noiseMin(), data.contains("noiseMax") ? data.getDouble("noiseMax") : current.noiseMax(), data.contains("noiseIntervalSeconds") ? Math.max(5, data.getInt("noiseIntervalSeconds")) : current.noiseIntervalSeconds(), data.contains("trendDecay") ? data.getDouble("trendDecay") : current.trendDecay(), data.contains("supplyDemandFeedback") ? data.getDouble("supplyDemandFeedback") : current.supplyDemandFeedback(), data.contains("itemTickChance") ? CentralExchangeSettings.clampChance(data.getDouble("itemTickChance"), current.itemTickChance()) : current.itemTickChance(), data.contains("syntheticRandomMixChance") ? CentralExchangeSettings.clampChance(data.getDouble("syntheticRandomMixChance"), current.syntheticRandomMixChance()) : current.syntheticRandomMixChance(), current.lastDemandSynthesisTickAt(), data.contains("manualInstantTradeEnabled") ? data.getBoolean("manualInstantTradeEnabled") : current.manualInstantTradeEnabled()));
    }

    /**
     * Each mark method reads, copies with one field changed, and writes back. A concurrent apply
     * between the read and the write would be overwritten.
     */
    public void markPtrReset(long now) {
        this.state.setCentralExchangeSettings(this.settings().withLastPtrResetAt(now));
    }

    public void markDeferredPayout(long now) {
        this.state.setCentralExchangeSettings(this.settings().withLastDeferredPayoutAt(now));
    }

    public void markCandleTick(long now) {
        this.state.setCentralExchangeSettings(this.settings().withLastCandleTickAt(now));
    }

    public void markDemandSynthesisTick(long now) {
        this.state.setCentralExchangeSettings(this.settings().withLastDemandSynthesisTickAt(now));
    }
}
