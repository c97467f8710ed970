/*
 * Turns the central exchange settings record into an NBT compound and back. Encoding writes every
 * setting under a fixed string key, storing enums by their name(). The two-argument form also adds
 * a market mode computed from a MarketWorldState when one is supplied. Decoding rebuilds the
 * record, taking CentralExchangeSettings.defaults() for most keys a tag lacks and raising several
 * numeric fields to minimum values, so tags saved before a key existed still load. The key strings
 * in encode and decode must stay identical, because a renamed key silently reads as absent.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.DemandSynthesisMode;
import com.melvatra.createauctionhouse.market.domain.ExchangeMarketMode;
import com.melvatra.createauctionhouse.market.domain.ExchangePriceMode;
import com.melvatra.createauctionhouse.market.domain.PtrSchedule;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import net.minecraft.nbt.CompoundTag;

public final class CentralExchangeSettingsCodec {
    private CentralExchangeSettingsCodec() {}

    public static CompoundTag encode(CentralExchangeSettings value) {
        // Passing null makes the two-argument overload skip the exchange_market_mode key, so this
        // form stores the settings alone.
        return encode(value, null);
    }

    /**
     * Fields are written unconditionally, so every key that decode checks with contains is present
     * in tags produced here.
     */
    public static CompoundTag encode(CentralExchangeSettings value, MarketWorldState marketState) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("candle_interval_sec", value.candleIntervalSeconds());
        tag.putInt("window_hours", value.supplyDemandWindowHours());
        tag.putBoolean("deferred_payout", value.deferredSupplyPayoutEnabled());
        tag.putBoolean("unlimited_storage", value.unlimitedStorageEnabled());
        tag.putString("ptr_schedule", value.ptrSchedule().name());
        tag.putInt("ptr_cycle_hours", value.ptrCycleHours());
        tag.putLong("company_divisor", value.companyValueDivisor());
        tag.putLong("last_ptr_reset", value.lastPtrResetAt());
        tag.putLong("last_deferred_payout", value.lastDeferredPayoutAt());
        tag.putLong("last_candle_tick", value.lastCandleTickAt());
        tag.putString("default_price_mode", value.defaultPriceMode().name());
        tag.putDouble("default_price_delta", value.defaultPriceDeltaOrPercent());
        tag.putString("demand_synthesis_mode", value.demandSynthesisMode().name());
        tag.putString("supply_synthesis_mode", value.supplySynthesisMode().name());
        tag.putDouble("demand_multiplier", value.demandMultiplier());
        tag.putDouble("supply_multiplier", value.supplyMultiplier());
        tag.putBoolean("price_respond_to_synthetic", value.priceRespondToSyntheticTrading());
        tag.putDouble("noise_min", value.noiseMin());
        tag.putDouble("noise_max", value.noiseMax());
        tag.putInt("noise_interval_sec", value.noiseIntervalSeconds());
        tag.putDouble("trend_decay", value.trendDecay());
        tag.putDouble("supply_demand_feedback", value.supplyDemandFeedback());
        tag.putDouble("item_tick_chance", value.itemTickChance());
        tag.putDouble("synthetic_random_mix_chance", value.syntheticRandomMixChance());
        tag.putLong("last_demand_synth_tick", value.lastDemandSynthesisTickAt());
        tag.putBoolean("manual_instant_trade_enabled", value.manualInstantTradeEnabled());
        // The mode is written only when a world state is given, and it is derived from that state
        // through ExchangeMarketMode.fromState rather than from the settings value.
        if (marketState != null) {
            tag.putString("exchange_market_mode", ExchangeMarketMode.fromState(marketState).name());
        }
        return tag;
    }

    public static CentralExchangeSettings decode(CompoundTag tag) {
        // Defaults are built once and serve as the fallback for every key that decode checks with
        // contains.
        CentralExchangeSettings defaults = CentralExchangeSettings.defaults();
        // A stored interval is raised to at least 60 seconds, so 30 becomes 60 and 300 stays 300.
        // A missing key takes the default as is, without that floor.
        long candle = tag.contains("candle_interval_sec")
            ? Math.max(60L, tag.getLong("candle_interval_sec"))
            : defaults.candleIntervalSeconds();
        // Window hours, like the cycle hours and divisor below, are floored at 1, so a stored 0 or
        // -4 loads as 1.
        int window = tag.contains("window_hours") ? Math.max(1, tag.getInt("window_hours")) : defaults.supplyDemandWindowHours();
        int ptrCycleHours = tag.contains("ptr_cycle_hours")
            ? Math.max(1, tag.getInt("ptr_cycle_hours"))
            : defaults.ptrCycleHours();
        long divisor = tag.contains("company_divisor")
            ? Math.max(1L, tag.getLong("company_divisor"))
            : defaults.companyValueDivisor();
        // Arguments must follow the record's component order. Keys read without contains fall back
        // to the tag getters' empty values: deferred_payout and unlimited_storage become false,
        // the four timestamps become 0, and ptr_schedule is handed to PtrSchedule.fromString as
        // read. price_respond_to_synthetic and manual_instant_trade_enabled are true when absent.
        // noise_interval_sec is floored at 5, and both chances pass through clampChance with their
        // defaults as the fallback.
        return new CentralExchangeSettings(
            candle,
            window,
            tag.getBoolean("deferred_payout"),
            tag.getBoolean("unlimited_storage"),
            PtrSchedule.fromString(tag.getString("ptr_schedule")),
            ptrCycleHours,
            divisor,
            tag.getLong("last_ptr_reset"),
            tag.getLong("last_deferred_payout"),
            tag.getLong("last_candle_tick"),
            tag.contains("default_price_mode")
                ? ExchangePriceMode.fromString(tag.getString("default_price_mode"))
                : defaults.defaultPriceMode(),
            tag.contains("default_price_delta") ? tag.getDouble("default_price_delta") : defaults.defaultPriceDeltaOrPercent(),
            tag.contains("demand_synthesis_mode")
                ? DemandSynthesisMode.fromString(tag.getString("demand_synthesis_mode"))
                : defaults.demandSynthesisMode(),
            tag.contains("supply_synthesis_mode")
                ? DemandSynthesisMode.fromString(tag.getString("supply_synthesis_mode"))
                : defaults.supplySynthesisMode(),
            tag.contains("demand_multiplier") ? tag.getDouble("demand_multiplier") : defaults.demandMultiplier(),
            tag.contains("supply_multiplier") ? tag.getDouble("supply_multiplier") : defaults.supplyMultiplier(),
            !tag.contains("price_respond_to_synthetic") || tag.getBoolean("price_respond_to_synthetic"),
            tag.contains("noise_min") ? tag.getDouble("noise_min") : defaults.noiseMin(),
            tag.contains("noise_max") ? tag.getDouble("noise_max") : defaults.noiseMax(),
            tag.contains("noise_interval_sec") ? Math.max(5, tag.getInt("noise_interval_sec")) : defaults.noiseIntervalSeconds(),
            tag.contains("trend_decay") ? tag.getDouble("trend_decay") : defaults.trendDecay(),
            tag.contains("supply_demand_feedback") ? tag.getDouble("supply_demand_feedback") : defaults.supplyDemandFeedback(),
            CentralExchangeSettings.clampChance(
                tag.contains("item_tick_chance") ? tag.getDouble("item_tick_chance") : defaults.itemTickChance(),
                defaults.itemTickChance()
            ),
            CentralExchangeSettings.clampChance(
                tag.contains("synthetic_random_mix_chance") ? tag.getDouble("synthetic_random_mix_chance") : defaults.syntheticRandomMixChance(),
                defaults.syntheticRandomMixChance()
            ),
            tag.getLong("last_demand_synth_tick"),
            !tag.contains("manual_instant_trade_enabled") || tag.getBoolean("manual_instant_trade_enabled")
        );
    }
}
