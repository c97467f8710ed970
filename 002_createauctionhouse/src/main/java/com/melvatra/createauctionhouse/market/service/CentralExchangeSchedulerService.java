/*
 * Runs the central exchange's periodic upkeep from the server tick. Company data is synced from
 * teams at most once per 60 seconds, even while the exchange feature is off. When the feature is
 * on, a batch runs no more often than the exchange batch interval. Each batch resets daily
 * volumes, credits team playtime, resets the PTR cycle, synthesizes noise, demand and supply for
 * enabled items, appends candles and runs deferred payouts. Item states live in the world state,
 * while the two throttle timestamps exist only in this instance's fields.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemStates;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.DemandSynthesisMode;
import com.melvatra.createauctionhouse.market.domain.PtrSchedule;
import com.melvatra.createauctionhouse.market.platform.ftb.FtbTeamsCompanyAdapter;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CentralExchangeSchedulerService {
    private final MarketWorldState state;
    private final FeatureConfigService featureConfigService;
    private final CentralExchangeSettingsService settingsService;
    private final ExchangeOhlcvService ohlcvService;
    private final CompanyStockService companyStockService;
    private final CentralExchangeDeferredPayoutService deferredPayoutService;
    private final FtbTeamsCompanyAdapter teamsAdapter;
    private final DynamicPricingConfigService dynamicPricingConfigService;
    private final CentralExchangeSnapshotService snapshotService;

    /**
     * Zero means the step has not run yet in this instance, so the first tick after construction
     * syncs and batches immediately.
     */
    private long lastCompanySyncAtMs;
    private long lastBatchAtMs;

    public CentralExchangeSchedulerService(
            MarketWorldState state,
            FeatureConfigService featureConfigService,
            CentralExchangeSettingsService settingsService,
            ExchangeOhlcvService ohlcvService,
            CompanyStockService companyStockService,
            CentralExchangeDeferredPayoutService deferredPayoutService,
            FtbTeamsCompanyAdapter teamsAdapter,
            DynamicPricingConfigService dynamicPricingConfigService,
            CentralExchangeSnapshotService snapshotService
    ) {
        this.state = state;
        this.featureConfigService = featureConfigService;
        this.settingsService = settingsService;
        this.ohlcvService = ohlcvService;
        this.companyStockService = companyStockService;
        this.deferredPayoutService = deferredPayoutService;
        this.teamsAdapter = teamsAdapter;
        this.dynamicPricingConfigService = dynamicPricingConfigService;
        this.snapshotService = snapshotService;
    }

    /**
     * Returns true when a company sync ran or the batch reported a change. Payout work is not
     * counted.
     */
    public boolean tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        changed |= syncCompaniesIfDue(server, now);
        if (!this.featureConfigService.settings().centralExchangeEnabled()) {
            return changed;
        }
        if (this.lastBatchAtMs > 0L && now - this.lastBatchAtMs < MarketScheduleIntervals.EXCHANGE_BATCH_MS) {
            return changed;
        }
        // The timestamp is stored before the batch runs, so a batch that throws still waits a full
        // interval before the next attempt.
        this.lastBatchAtMs = now;
        return changed | runMinuteBatch(server, now);
    }

    private boolean syncCompaniesIfDue(MinecraftServer server, long now) {
        if (!this.teamsAdapter.available()) {
            return false;
        }
        // Example: a sync at 10,000 ms skips ticks up to 69,999 ms and syncs again at 70,000 ms.
        if (this.lastCompanySyncAtMs > 0L && now - this.lastCompanySyncAtMs < 60_000L) {
            return false;
        }
        this.lastCompanySyncAtMs = now;
        // Reports true whenever the sync was invoked, whether or not the teams data actually
        // differed.
        this.companyStockService.syncFromTeams(server, now);
        return true;
    }

    /**
     * Every step runs on each batch whatever the earlier steps returned, and any one of them flags
     * the batch as changed.
     */
    private boolean runMinuteBatch(MinecraftServer server, long now) {
        boolean changed = false;
        if (maybeResetDailyExchangeVolumes(now)) {
            changed = true;
        }
        if (accruePtrPlaytime(server)) {
            changed = true;
        }
        if (maybeResetPtr(now)) {
            changed = true;
        }
        if (runSynthesisBatch(now, false)) {
            changed = true;
        }
        if (maybeAppendCandles(now)) {
            changed = true;
        }
        this.deferredPayoutService.runHourlyPayoutIfDue(server, now);
        return changed;
    }

    private boolean maybeResetDailyExchangeVolumes(long now) {
        long dayStart = ExchangeCalendarWindow.dailyPeriodStartMs(now);
        // Any difference from the stored period start triggers a reset, including the first batch
        // when the stored value is still unset.
        if (this.state.exchangeVolumeDayStartMs() == dayStart) {
            return false;
        }
        this.state.setExchangeVolumeDayStartMs(dayStart);
        // Synthetic rollups are cleared together with the per-item daily volumes, so both restart
        // at the same period boundary.
        this.state.exchangeSyntheticRollups().clear();
        for (var entry : this.state.exchangeStates().entrySet()) {
            entry.setValue(CentralExchangeItemStates.withDailyVolumeReset(entry.getValue()));
        }
        this.state.markDirty();
        return true;
    }

    /**
     * Each online player with a team adds a fixed number of seconds to that team, so a team with
     * three players online gains three credits per batch. Players without a team are skipped.
     */
    private boolean accruePtrPlaytime(MinecraftServer server) {
        if (!this.teamsAdapter.available()) {
            return false;
        }
        boolean any = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Optional<String> teamId = this.teamsAdapter.teamIdForPlayer(player);
            if (teamId.isPresent()) {
                this.companyStockService.recordPlaytime(teamId.get(), MarketScheduleIntervals.PTR_PLAYTIME_SECONDS_PER_BATCH);
                any = true;
            }
        }
        return any;
    }

    /**
     * Collapses the detailed result to a flag, treating both SYNTHESIS_OFF and NO_ITEMS_UPDATED as
     * false.
     */
    public boolean runSynthesisBatch(long now, boolean forceNoise) {
        return runSynthesisBatchDetailed(now, forceNoise) == SynthesisBatchResult.APPLIED;
    }

    public SynthesisBatchResult runSynthesisBatchDetailed(long now, boolean forceNoise) {
        CentralExchangeSettings settings = this.settingsService.settings();
        boolean demandOn = settings.demandSynthesisMode() != DemandSynthesisMode.OFF;
        boolean supplyOn = settings.supplySynthesisMode() != DemandSynthesisMode.OFF;
        if (!demandOn && !supplyOn) {
            return SynthesisBatchResult.SYNTHESIS_OFF;
        }
        // The window is clamped to at least one hour: a setting of 0 gives 3,600,000 ms and 24
        // gives 86,400,000 ms.
        long windowMs = Math.max(1L, settings.supplyDemandWindowHours()) * 3_600_000L;
        boolean ticked = false;
        boolean multiplierDemand = settings.demandSynthesisMode() == DemandSynthesisMode.MULTIPLIER;
        boolean multiplierSupply = settings.supplySynthesisMode() == DemandSynthesisMode.MULTIPLIER;
        // forceNoise bypasses the interval check and is also passed into the noise step itself.
        boolean noiseDue = forceNoise || CentralExchangeDemandSynthesisService.noiseIntervalElapsed(settings, now);
        for (var entry : this.state.exchangeStates().entrySet()) {
            CentralExchangeItemState item = entry.getValue();
            if (!item.enabled()) {
                continue;
            }
            CentralExchangeItemState before = item;
            CentralExchangeItemState next = item;
            // `before` advances after each step, so noise, demand and supply are each recorded as
            // a separate step against the state just before it.
            if (noiseDue) {
                CentralExchangeItemState afterNoise =
                        CentralExchangeDemandSynthesisService.tickProbabilisticNoise(next, settings, now, forceNoise);
                next = applySynthesisStep(before, next, settings, windowMs, now, afterNoise);
                before = next;
            }
            CentralExchangeItemState afterDemand = CentralExchangeDemandSynthesisService.tickDemandTrend(next, settings);
            next = applySynthesisStep(before, next, settings, windowMs, now, afterDemand);
            before = next;
            CentralExchangeItemState afterSupply = CentralExchangeDemandSynthesisService.tickSupplyTrend(next, settings);
            next = applySynthesisStep(before, next, settings, windowMs, now, afterSupply);
            // This is a reference comparison, so a step that returns a new but equal object still
            // counts as a change.
            if (next != item) {
                // Prices are refreshed only for changed items, before the new state is stored.
                next = CentralExchangePriceSync.refresh(
                        next,
                        this.featureConfigService.settings().dynamicPricingEnabled(),
                        this.dynamicPricingConfigService.settings(),
                        settings
                );
                this.state.exchangeStates().put(entry.getKey(), next);
                // Example: a central quantity going from 100 to 94 gives 6. If the quantity is
                // unchanged but synthetic demand rose by 3 and supply by 5, the volume is 5.
                long tickVolume = Math.abs(next.signedCentralQuantity() - item.signedCentralQuantity());
                if (tickVolume <= 0L) {
                    tickVolume =
                            Math.max(
                                    Math.abs(next.windowSyntheticDemand() - item.windowSyntheticDemand()),
                                    Math.abs(next.windowSyntheticSupply() - item.windowSyntheticSupply())
                            );
                }
                this.ohlcvService.recordPriceActivity(next, now, tickVolume);
                ticked = true;
            } else if (multiplierDemand || multiplierSupply) {
                CentralExchangeSyntheticActivity.recordMultiplierPressure(
                        this.state, this.snapshotService, item, settings, windowMs, now);
            }
        }
        // The noise clock advances only when noise was due and some item changed, so a batch that
        // changed nothing leaves noise due for the next batch.
        if (ticked && noiseDue) {
            this.settingsService.markDemandSynthesisTick(now);
        }
        return ticked ? SynthesisBatchResult.APPLIED : SynthesisBatchResult.NO_ITEMS_UPDATED;
    }

    /**
     * APPLIED means at least one enabled item changed state in the batch.
     */
    public enum SynthesisBatchResult {
        APPLIED,
        SYNTHESIS_OFF,
        NO_ITEMS_UPDATED
    }

    /**
     * Records activity only when the step returned a different instance than `before`, and returns
     * the step's result either way.
     */
    private CentralExchangeItemState applySynthesisStep(
            CentralExchangeItemState before,
            CentralExchangeItemState current,
            CentralExchangeSettings settings,
            long windowMs,
            long now,
            CentralExchangeItemState after) {
        if (after != before) {
            CentralExchangeSyntheticActivity.recordStep(
                    this.state, this.snapshotService, before, after, settings, windowMs, now);
        }
        return after;
    }

    private boolean maybeAppendCandles(long now) {
        CentralExchangeSettings settings = this.settingsService.settings();
        // The interval is at least one minute: 30 seconds becomes 60,000 ms and 300 seconds
        // becomes 300,000 ms.
        long intervalMs = Math.max(60_000L, settings.candleIntervalSeconds() * 1_000L);
        if (settings.lastCandleTickAt() > 0L && now - settings.lastCandleTickAt() < intervalMs) {
            return false;
        }
        boolean any = false;
        for (CentralExchangeItemState item : this.state.exchangeStates().values()) {
            if (!item.enabled()) {
                continue;
            }
            // Every enabled item gets a candle, even if its price did not move, with recent supply
            // plus demand as the volume.
            long volume = item.recentSupplied() + item.recentDemanded();
            this.ohlcvService.recordPriceActivity(item, now, volume);
            any = true;
        }
        // With no enabled items the candle clock is left unchanged and the next batch tries again.
        if (any) {
            this.settingsService.markCandleTick(now);
        }
        return any;
    }

    private boolean maybeResetPtr(long now) {
        CentralExchangeSettings settings = this.settingsService.settings();
        if (!shouldResetPtr(settings, now)) {
            return false;
        }
        this.companyStockService.resetPtrCycle(now);
        return true;
    }

    /**
     * Uses the system default time zone. Before any reset has happened, it fires only if the call
     * lands in the exact schedule boundary minute: minute 0 for hourly, 12:00 otherwise.
     */
    static boolean shouldResetPtr(CentralExchangeSettings settings, long now) {
        ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault());
        if (settings.lastPtrResetAt() <= 0L) {
            return isScheduleBoundary(settings.ptrSchedule(), zdt);
        }
        ZonedDateTime last = ZonedDateTime.ofInstant(Instant.ofEpochMilli(settings.lastPtrResetAt()), ZoneId.systemDefault());
        return switch (settings.ptrSchedule()) {
            // Example: last reset at 14:20 and now 15:00 gives true. The day-of-year check also
            // catches the same hour on a later day.
            case HOURLY -> zdt.getHour() != last.getHour() || zdt.getDayOfYear() != last.getDayOfYear();
            // Fires once the most recent noon mark lies after the last reset. Example: last at 09:00
            // and now at 12:01 on the same day returns true; now at 00:30 the next day does not.
            case DAILY -> last.isBefore((zdt.getHour() >= 12 ? zdt : zdt.minusDays(1))
                    .withHour(12).withMinute(0).withSecond(0).withNano(0));
            // Fires on Sunday from noon onward unless the last reset already happened that
            // afternoon. Example: last at 12:05 and now 18:00 the same Sunday gives false; a reset
            // last Saturday gives true.
            case WEEKLY -> zdt.getDayOfWeek() == DayOfWeek.SUNDAY
                    && zdt.getHour() >= 12
                    && (last.getDayOfWeek() != DayOfWeek.SUNDAY
                    || last.getHour() < 12
                    || last.getDayOfYear() != zdt.getDayOfYear());
            // Fires on the first of the month from noon onward unless the last reset was already
            // that afternoon in the same month.
            case MONTHLY -> zdt.getDayOfMonth() == 1
                    && zdt.getHour() >= 12
                    && (last.getDayOfMonth() != 1
                    || last.getHour() < 12
                    || last.getMonth() != zdt.getMonth());
        };
    }

    /**
     * Used only for the very first reset, so a reset can begin only at the boundary minute rather
     * than anywhere in the hour or day.
     */
    private static boolean isScheduleBoundary(PtrSchedule schedule, ZonedDateTime zdt) {
        return switch (schedule) {
            case HOURLY -> zdt.getMinute() == 0;
            case DAILY, WEEKLY, MONTHLY -> zdt.getHour() == 12 && zdt.getMinute() == 0;
        };
    }
}
