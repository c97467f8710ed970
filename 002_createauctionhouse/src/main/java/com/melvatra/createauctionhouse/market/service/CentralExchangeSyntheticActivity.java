/*
 * Turns synthetic demand and supply activity on a central exchange item into two records: a rollup
 * accrual in the world state through ExchangeSyntheticRollupService, and a delta appended through
 * the snapshot service. recordStep compares an item's state before and after a step.
 * recordMultiplierPressure records the standing pressure of MULTIPLIER-mode synthesis for a single
 * state. Both skip all writes when neither side has a positive delta, and both hand the same
 * demand, supply and combined total to each of the two sinks.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.DemandSynthesisMode;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

/**
 * Records synthetic demand/supply activity into rollups and snapshots.
 */
public final class CentralExchangeSyntheticActivity {

    private CentralExchangeSyntheticActivity() {}

    public static void recordStep(
        MarketWorldState state,
        CentralExchangeSnapshotService snapshots,
        CentralExchangeItemState before,
        CentralExchangeItemState after,
        CentralExchangeSettings settings,
        long windowMs,
        long now
    ) {
        // This is a reference check: if the step returned the very same state object, nothing is
        // recorded.
        if (before == after) {
            return;
        }
        long demandDelta = synthesisDemandDelta(before, after, settings);
        long supplyDelta = synthesisSupplyDelta(before, after, settings);
        // Nothing is written unless at least one side is positive; a zero on one side is still
        // passed through when the other side is positive.
        if (demandDelta <= 0L && supplyDelta <= 0L) {
            return;
        }
        ExchangeSyntheticRollupService.accrue(state, after.itemId(), demandDelta, supplyDelta, windowMs, now);
        // The legacy total is the plain sum, so demand 3 and supply 5 give 8.
        long legacySynthetic = demandDelta + supplyDelta;
        snapshots.appendSyntheticDelta(after, demandDelta, supplyDelta, legacySynthetic, now);
    }

    public static void recordMultiplierPressure(
        MarketWorldState state,
        CentralExchangeSnapshotService snapshots,
        CentralExchangeItemState item,
        CentralExchangeSettings settings,
        long windowMs,
        long now
    ) {
        // Runs only when at least one of the two synthesis modes is MULTIPLIER; a side in any
        // other mode contributes 0.
        if (
            settings.demandSynthesisMode() != DemandSynthesisMode.MULTIPLIER &&
            settings.supplySynthesisMode() != DemandSynthesisMode.MULTIPLIER
        ) {
            return;
        }
        long demandDelta = settings.demandSynthesisMode() == DemandSynthesisMode.MULTIPLIER
            ? CentralExchangeDemandSynthesisService.syntheticStockPressure(item, settings)
            : 0L;
        long supplyDelta = settings.supplySynthesisMode() == DemandSynthesisMode.MULTIPLIER
            ? CentralExchangeDemandSynthesisService.syntheticStockRelief(item, settings)
            : 0L;
        if (demandDelta <= 0L && supplyDelta <= 0L) {
            return;
        }
        ExchangeSyntheticRollupService.accrue(state, item.itemId(), demandDelta, supplyDelta, windowMs, now);
        snapshots.appendSyntheticDelta(item, demandDelta, supplyDelta, demandDelta + supplyDelta, now);
    }

    private static long synthesisDemandDelta(
        CentralExchangeItemState before,
        CentralExchangeItemState after,
        CentralExchangeSettings settings
    ) {
        // A non-zero absolute change in the window's synthetic demand wins, so a drop from 10 to 4
        // counts as 6 just like a rise would. Only when the window is unchanged does MULTIPLIER
        // mode fall back to the after-state's stock pressure.
        long windowDelta = Math.abs(after.windowSyntheticDemand() - before.windowSyntheticDemand());
        if (windowDelta > 0L) {
            return windowDelta;
        }
        if (settings.demandSynthesisMode() == DemandSynthesisMode.MULTIPLIER) {
            return CentralExchangeDemandSynthesisService.syntheticStockPressure(after, settings);
        }
        return 0L;
    }

    private static long synthesisSupplyDelta(
        CentralExchangeItemState before,
        CentralExchangeItemState after,
        CentralExchangeSettings settings
    ) {
        // Mirrors the demand rule for supply, falling back to stock relief under MULTIPLIER mode.
        long windowDelta = Math.abs(after.windowSyntheticSupply() - before.windowSyntheticSupply());
        if (windowDelta > 0L) {
            return windowDelta;
        }
        if (settings.supplySynthesisMode() == DemandSynthesisMode.MULTIPLIER) {
            return CentralExchangeDemandSynthesisService.syntheticStockRelief(after, settings);
        }
        return 0L;
    }
}
