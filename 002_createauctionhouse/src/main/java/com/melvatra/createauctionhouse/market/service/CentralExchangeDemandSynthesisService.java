/*
 * Turns an exchange item's player-driven demand and supply counts into "apparent" figures
 * according to the per-side synthesis mode, and advances the synthetic demand and supply windows
 * on ticks. The noise and trend tick methods read the item, compute new window values and pass
 * them through applySyntheticWindowUpdate. That method either stores only the windows or, when
 * synthetic trading moves prices, also turns the window change into a stock flow. Noise ticks are
 * gated by noiseIntervalElapsed, which this class only reads from settings and never updates. The
 * pricing-stock helpers return the signed bank quantity they are given unchanged.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemStates;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.DemandSynthesisMode;
import com.melvatra.createauctionhouse.market.domain.SyntheticTickSide;

import java.util.concurrent.ThreadLocalRandom;

public final class CentralExchangeDemandSynthesisService {

    /**
     * Caps the extra factor in applySupplyDemandFeedback, so a boost that is applied always lies
     * in (1, 4].
     */
    private static final double MAX_FEEDBACK_LOOP = 3.0;

    private CentralExchangeDemandSynthesisService() {
    }

    /**
     * Prefers the windowed player demand; when that is zero or negative it falls back to
     * recentDemanded, e.g. window 0 and recent 12 gives 12.
     */
    public static long playerDemand(CentralExchangeItemState item) {
        long tracked = item.windowPlayerDemand();
        return tracked > 0L ? tracked : item.recentDemanded();
    }

    /**
     * Negative synthetic windows count as zero; the same holds for syntheticSupply.
     */
    public static long syntheticDemand(CentralExchangeItemState item) {
        return Math.max(0L, item.windowSyntheticDemand());
    }

    public static long playerSupply(CentralExchangeItemState item) {
        return item.recentSupplied();
    }

    public static long syntheticSupply(CentralExchangeItemState item) {
        return Math.max(0L, item.windowSyntheticSupply());
    }

    /**
     * OFF and MULTIPLIER ignore the synthetic window, and a negative multiplier is treated as 0.
     * EXPONENTIAL adds player^multiplier, with the base at least 1 and the exponent at least 0.1:
     * player 4 and multiplier 1.5 give 4 + 8 = 12, and player 0 still gives 1.
     */
    public static long apparentDemand(CentralExchangeItemState item, CentralExchangeSettings settings) {
        long player = playerDemand(item);
        long synthetic = syntheticDemand(item);
        return switch (settings.demandSynthesisMode()) {
            case OFF -> player;
            case MULTIPLIER -> Math.round(player * Math.max(0.0, settings.demandMultiplier()));
            case NOISE -> player + synthetic;
            case EXPONENTIAL -> player + Math.round(Math.pow(Math.max(1L, player), Math.max(0.1, settings.demandMultiplier())));
            case TREND_CONTINUATION -> player + synthetic;
        };
    }

    /**
     * Mirrors apparentDemand but uses the supply mode and supplyMultiplier, e.g. MULTIPLIER with
     * supply 10 and multiplier 0.5 gives 5.
     */
    public static long apparentSupply(CentralExchangeItemState item, CentralExchangeSettings settings) {
        long player = playerSupply(item);
        long synthetic = syntheticSupply(item);
        return switch (settings.supplySynthesisMode()) {
            case OFF -> player;
            case MULTIPLIER -> Math.round(player * Math.max(0.0, settings.supplyMultiplier()));
            case NOISE -> player + synthetic;
            case EXPONENTIAL -> player + Math.round(Math.pow(Math.max(1L, player), Math.max(0.1, settings.supplyMultiplier())));
            case TREND_CONTINUATION -> player + synthetic;
        };
    }

    /** Demand-side synthetic pressure: apparent demand above player demand. */
    public static long syntheticStockPressure(CentralExchangeItemState item, CentralExchangeSettings settings) {
        // OFF short-circuits to zero; otherwise the gap is clamped at zero, so a MULTIPLIER below
        // 1 (player 10, multiplier 0.5, apparent 5) gives 0 rather than a negative pressure.
        if (settings.demandSynthesisMode() == DemandSynthesisMode.OFF) {
            return 0L;
        }
        long player = playerDemand(item);
        long apparent = apparentDemand(item, settings);
        return Math.max(0L, apparent - player);
    }

    /** Supply-side synthetic relief: apparent supply above player supply. */
    public static long syntheticStockRelief(CentralExchangeItemState item, CentralExchangeSettings settings) {
        // Same clamping as syntheticStockPressure, using the supply-side mode and figures.
        if (settings.supplySynthesisMode() == DemandSynthesisMode.OFF) {
            return 0L;
        }
        long player = playerSupply(item);
        long apparent = apparentSupply(item, settings);
        return Math.max(0L, apparent - player);
    }

    /**
     * Baseline for pricing: bank stock only.
     */
    public static long effectiveStockForPricing(CentralExchangeItemState item, CentralExchangeSettings settings) {
        return pricingStockAt(item, item.signedCentralQuantity(), settings);
    }

    /**
     * Ignores the item and settings; the result is the quantity passed in, which makes pricing
     * stock equal to signedCentralQuantity.
     */
    public static long bankPricingStock(CentralExchangeItemState item, long signedQuantity, CentralExchangeSettings settings) {
        return signedQuantity;
    }

    public static long pricingStockAt(CentralExchangeItemState item, long signedQuantity, CentralExchangeSettings settings) {
        return signedQuantity;
    }

    /**
     * Every tick method funnels its new windows through here. With price response on, the stock
     * change is supply growth minus demand growth: demand 5→8 with supply unchanged gives
     * stockDelta −3, which is passed to withSyntheticFlow together with the new windows.
     */
    static CentralExchangeItemState applySyntheticWindowUpdate(
            CentralExchangeItemState item,
            long windowSyntheticDemand,
            long windowSyntheticSupply,
            CentralExchangeSettings settings
    ) {
        if (!settings.priceRespondToSyntheticTrading()) {
            return CentralExchangeItemStates.withSyntheticWindows(item, windowSyntheticDemand, windowSyntheticSupply);
        }
        long demandDelta = windowSyntheticDemand - item.windowSyntheticDemand();
        long supplyDelta = windowSyntheticSupply - item.windowSyntheticSupply();
        long stockDelta = supplyDelta - demandDelta;
        return CentralExchangeItemStates.withSyntheticFlow(item, stockDelta, windowSyntheticDemand, windowSyntheticSupply);
    }

    /**
     * boost = 1 + min(3, feedback × recentSupply / max(1, apparent)); apparent 100, supply 50 and
     * feedback 0.4 give 1.2 and a result of 120. Non-positive feedback or supply returns apparent
     * untouched, and apparent 0 stays 0.
     */
    public static long applySupplyDemandFeedback(long apparent, long recentSupply, CentralExchangeSettings settings) {
        double feedback = settings.supplyDemandFeedback();
        if (feedback <= 0.0 || recentSupply <= 0L) {
            return apparent;
        }
        double boost = 1.0 + Math.min(MAX_FEEDBACK_LOOP, feedback * ((double) recentSupply / Math.max(1L, apparent)));
        return Math.round(apparent * boost);
    }

    /**
     * Returns the item unchanged when neither side is NOISE, when the interval has not elapsed
     * (unless force is set), or when the random roll fails the per-item chance from
     * clampChance(itemTickChance, 0.60). Otherwise it adds one drawn quantity to exactly one side.
     */
    public static CentralExchangeItemState tickProbabilisticNoise(
            CentralExchangeItemState item,
            CentralExchangeSettings settings,
            long now,
            boolean force
    ) {
        boolean demandNoise = settings.demandSynthesisMode() == DemandSynthesisMode.NOISE;
        boolean supplyNoise = settings.supplySynthesisMode() == DemandSynthesisMode.NOISE;
        if (!demandNoise && !supplyNoise) {
            return item;
        }
        if (!force && !noiseIntervalElapsed(settings, now)) {
            return item;
        }
        double itemChance = CentralExchangeSettings.clampChance(settings.itemTickChance(), 0.60D);
        if (ThreadLocalRandom.current().nextDouble() >= itemChance) {
            return item;
        }
        SyntheticTickSide side = resolveNoiseSide(item, settings, demandNoise, supplyNoise);
        long qty = drawNoiseQty(settings);
        long newDemand = item.windowSyntheticDemand();
        long newSupply = item.windowSyntheticSupply();
        if (side == SyntheticTickSide.DEMAND) {
            newDemand += qty;
        } else {
            newSupply += qty;
        }
        CentralExchangeItemState updated = applySyntheticWindowUpdate(item, newDemand, newSupply, settings);
        // Recording the chosen side gives resolveNoiseSide the last side to work from on the next
        // tick.
        return CentralExchangeItemStates.withLastSyntheticNoiseSide(updated, side);
    }

    /**
     * When only one side is in NOISE mode, that side is always returned. When both are, a roll
     * under the mix chance picks a side by coin flip. Otherwise the result is last.inhibit(), and
     * when there is no DEMAND or SUPPLY history it falls back to a coin flip.
     */
    static SyntheticTickSide resolveNoiseSide(
            CentralExchangeItemState item,
            CentralExchangeSettings settings,
            boolean demandNoise,
            boolean supplyNoise
    ) {
        if (demandNoise && !supplyNoise) {
            return SyntheticTickSide.DEMAND;
        }
        if (supplyNoise && !demandNoise) {
            return SyntheticTickSide.SUPPLY;
        }
        double randomMix = CentralExchangeSettings.clampChance(settings.syntheticRandomMixChance(), 0.40D);
        if (ThreadLocalRandom.current().nextDouble() < randomMix) {
            return ThreadLocalRandom.current().nextBoolean() ? SyntheticTickSide.SUPPLY : SyntheticTickSide.DEMAND;
        }
        SyntheticTickSide last = item.lastSyntheticNoiseSide() == null ? SyntheticTickSide.NONE : item.lastSyntheticNoiseSide();
        if (last == SyntheticTickSide.SUPPLY || last == SyntheticTickSide.DEMAND) {
            return last.inhibit();
        }
        return ThreadLocalRandom.current().nextBoolean() ? SyntheticTickSide.SUPPLY : SyntheticTickSide.DEMAND;
    }

    @Deprecated
    public static CentralExchangeItemState tickDemandNoise(CentralExchangeItemState item, CentralExchangeSettings settings, long now) {
        return tickDemandNoise(item, settings, now, false);
    }

    /**
     * Unlike tickProbabilisticNoise, this overload makes no per-item chance roll, always grows the
     * demand window, and records DEMAND as the side.
     */
    @Deprecated
    public static CentralExchangeItemState tickDemandNoise(CentralExchangeItemState item, CentralExchangeSettings settings, long now, boolean force) {
        if (settings.demandSynthesisMode() != DemandSynthesisMode.NOISE) {
            return item;
        }
        if (!force && !noiseIntervalElapsed(settings, now)) {
            return item;
        }
        long noise = drawNoiseQty(settings);
        CentralExchangeItemState updated = applySyntheticWindowUpdate(item, item.windowSyntheticDemand() + noise, item.windowSyntheticSupply(), settings);
        return CentralExchangeItemStates.withLastSyntheticNoiseSide(updated, SyntheticTickSide.DEMAND);
    }

    /**
     * Blends prior synthetic demand toward player demand with decay clamped to [0,1]: prior 20,
     * player 10 and decay 0.25 give 15 + 2.5 = 17.5, which rounds to 18. Decay 0 keeps the prior
     * value and decay 1 copies player demand.
     */
    public static CentralExchangeItemState tickDemandTrend(CentralExchangeItemState item, CentralExchangeSettings settings) {
        if (settings.demandSynthesisMode() != DemandSynthesisMode.TREND_CONTINUATION) {
            return item;
        }
        long player = playerDemand(item);
        long prior = item.windowSyntheticDemand();
        double decay = Math.max(0.0, Math.min(1.0, settings.trendDecay()));
        long carried = Math.round(prior * (1.0 - decay) + player * decay);
        return applySyntheticWindowUpdate(item, carried, item.windowSyntheticSupply(), settings);
    }

    @Deprecated
    public static CentralExchangeItemState tickSupplyNoise(CentralExchangeItemState item, CentralExchangeSettings settings, long now) {
        return tickSupplyNoise(item, settings, now, false);
    }

    /**
     * Supply mirror of tickDemandNoise: there is no chance roll, only the supply window grows, and
     * SUPPLY is recorded.
     */
    @Deprecated
    public static CentralExchangeItemState tickSupplyNoise(CentralExchangeItemState item, CentralExchangeSettings settings, long now, boolean force) {
        if (settings.supplySynthesisMode() != DemandSynthesisMode.NOISE) {
            return item;
        }
        if (!force && !noiseIntervalElapsed(settings, now)) {
            return item;
        }
        long noise = drawNoiseQty(settings);
        CentralExchangeItemState updated = applySyntheticWindowUpdate(item, item.windowSyntheticDemand(), item.windowSyntheticSupply() + noise, settings);
        return CentralExchangeItemStates.withLastSyntheticNoiseSide(updated, SyntheticTickSide.SUPPLY);
    }

    /**
     * Same blend as tickDemandTrend, using recentSupplied, which has no windowed fallback.
     */
    public static CentralExchangeItemState tickSupplyTrend(CentralExchangeItemState item, CentralExchangeSettings settings) {
        if (settings.supplySynthesisMode() != DemandSynthesisMode.TREND_CONTINUATION) {
            return item;
        }
        long player = playerSupply(item);
        long prior = item.windowSyntheticSupply();
        double decay = Math.max(0.0, Math.min(1.0, settings.trendDecay()));
        long carried = Math.round(prior * (1.0 - decay) + player * decay);
        return applySyntheticWindowUpdate(item, item.windowSyntheticDemand(), carried, settings);
    }

    /**
     * Orders the bounds first, so noiseMin 6 and noiseMax 2 draw from 2..6. Equal bounds switch to
     * the range 1..3, and the rounded draw is floored at 1.
     */
    public static long drawNoiseQty(CentralExchangeSettings settings) {
        double min = Math.min(settings.noiseMin(), settings.noiseMax());
        double max = Math.max(settings.noiseMin(), settings.noiseMax());
        if (max <= min) {
            min = 1.0D;
            max = 3.0D;
        }
        return Math.max(1L, Math.round(min + ThreadLocalRandom.current().nextDouble() * (max - min)));
    }

    public static boolean noiseIntervalElapsed(CentralExchangeSettings settings, long now) {
        // The interval has a floor of 5 seconds, so a setting of 2 s still waits 5000 ms. A
        // non-positive last-tick time counts as elapsed.
        long intervalMs = Math.max(5_000L, settings.noiseIntervalSeconds() * 1_000L);
        return settings.lastDemandSynthesisTickAt() <= 0L || now - settings.lastDemandSynthesisTickAt() >= intervalMs;
    }

    /**
     * tickNoise and tickTrend touch only the demand side.
     */
    @Deprecated
    public static CentralExchangeItemState tickNoise(CentralExchangeItemState item, CentralExchangeSettings settings, long now) {
        return tickDemandNoise(item, settings, now);
    }

    @Deprecated
    public static CentralExchangeItemState tickTrend(CentralExchangeItemState item, CentralExchangeSettings settings) {
        return tickDemandTrend(item, settings);
    }
}
