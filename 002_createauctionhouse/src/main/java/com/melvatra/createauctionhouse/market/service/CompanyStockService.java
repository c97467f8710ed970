/*
 * Maintains one stock entry per team listed by the FTB Teams adapter, in the world state's
 * companyStocks map. syncFromTeams turns each team's playtime total, which recordPlaytime
 * accumulates, into a ratio and its total company value into a price. It then stores the entry,
 * rolls the daily and weekly price baselines and appends a company candle, and finally drops
 * entries for teams no longer listed. resetPtrCycle clears the playtime and zeroes every ratio and
 * price; resetHistory removes the stored company candles.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.CompanyStockState;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.platform.ftb.FtbTeamsCompanyAdapter;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * Synchronizes FTB Teams companies into stock prices using PTR and total company value.
 */
public final class CompanyStockService {

    private final MarketWorldState state;
    private final CentralExchangeSettingsService settingsService;
    private final FtbTeamsCompanyAdapter teamsAdapter;
    private final ExchangeOhlcvService ohlcvService;
    private final ExchangeBankService exchangeBankService;
    private final CurrencyService currencyService;

    public CompanyStockService(
        MarketWorldState state,
        CentralExchangeSettingsService settingsService,
        FtbTeamsCompanyAdapter teamsAdapter,
        ExchangeOhlcvService ohlcvService,
        ExchangeBankService exchangeBankService,
        CurrencyService currencyService
    ) {
        this.state = state;
        this.settingsService = settingsService;
        this.teamsAdapter = teamsAdapter;
        this.ohlcvService = ohlcvService;
        this.exchangeBankService = exchangeBankService;
        this.currencyService = currencyService;
    }

    public boolean teamsAvailable() {
        return teamsAdapter.available();
    }

    public List<CompanyStockState> listStocks() {
        return state
            .companyStocks()
            .values()
            .stream()
            .sorted(Comparator.comparing(CompanyStockState::displayName))
            .toList();
    }

    /**
     * Returns early when the teams integration is unavailable, so existing entries are kept rather
     * than pruned.
     */
    public void syncFromTeams(MinecraftServer server, long now) {
        if (!teamsAdapter.available()) {
            return;
        }
        CentralExchangeSettings settings = settingsService.settings();
        List<FtbTeamsCompanyAdapter.TeamCompanyInfo> synced = teamsAdapter.listTeams(server, exchangeBankService, currencyService);
        Set<String> activeTeamIds = new HashSet<>();
        for (FtbTeamsCompanyAdapter.TeamCompanyInfo team : synced) {
            activeTeamIds.add(team.teamId());
            long teamSeconds = state.teamPtrPlaytimeSeconds().getOrDefault(team.teamId(), 0L);
            double ptr = computePtr(teamSeconds, team.memberCount(), settings.ptrCycleHours());
            long price = computePrice(team.totalCompanyValue(), ptr, settings.companyValueDivisor());
            CompanyStockState existing = state.companyStocks().get(team.teamId());
            // The cycle start is carried over from the existing entry and set to now only for a
            // team seen for the first time.
            long cycleStart = existing == null ? now : existing.cycleStartedAt();
            CompanyStockState updated = new CompanyStockState(
                team.teamId(),
                team.displayName(),
                team.totalCompanyValue(),
                ptr,
                price,
                cycleStart,
                now
            );
            state.companyStocks().put(team.teamId(), updated);
            // Prices here are whole Spur, while the baseline is stored in mills.
            CompanyPriceSnapshotService.rollSnapshots(state, team.teamId(), SpurMoney.toMills(price), now);
            ohlcvService.appendCompanyCandle(team.teamId(), price, now);
        }
        // Entries for teams missing from this listing are removed from the stock map; their
        // candles and baselines are not touched here.
        state.companyStocks().keySet().removeIf(id -> !activeTeamIds.contains(id));
    }

    /**
     * Gives average playtime per member as a fraction of the cycle length, clamped to 0..1. For
     * example, 36000 seconds over 2 members with a 10-hour cycle gives 18000 / 36000 = 0.5. Zero
     * members or a non-positive cycle gives 0.
     */
    public static double computePtr(long teamPlaytimeSeconds, int memberCount, int ptrCycleHours) {
        if (memberCount <= 0 || ptrCycleHours <= 0) {
            return 0.0;
        }
        double perMember = (double) teamPlaytimeSeconds / memberCount;
        double cycleSeconds = ptrCycleHours * 3600.0;
        return Math.max(0.0, Math.min(1.0, perMember / cycleSeconds));
    }

    /**
     * Integer-divides the value by the divisor, taken as at least 1, then scales by the clamped
     * ratio and rounds. For example, value 1000 with divisor 3 gives base 333, and ratio 0.5 gives
     * 166.5, rounded to 167. Negative results become 0.
     */
    public static long computePrice(long totalCompanyValue, double ptr, long divisor) {
        long base = Math.max(0L, totalCompanyValue / Math.max(1L, divisor));
        return Math.max(0L, Math.round(base * Math.max(0.0, Math.min(1.0, ptr))));
    }

    public void recordPlaytime(String teamId, long deltaSeconds) {
        if (teamId == null || teamId.isBlank() || deltaSeconds <= 0L) {
            return;
        }
        // Adds to any existing total. Blank team ids and non-positive deltas are ignored.
        state.teamPtrPlaytimeSeconds().merge(teamId, deltaSeconds, Long::sum);
    }

    public void resetPtrCycle(long now) {
        // Each stock keeps its name and company value but gets ratio 0, price 0 and both
        // timestamps set to now, until the next sync recomputes them.
        state.teamPtrPlaytimeSeconds().clear();
        settingsService.markPtrReset(now);
        for (Map.Entry<String, CompanyStockState> entry : state.companyStocks().entrySet()) {
            CompanyStockState stock = entry.getValue();
            state.companyStocks().put(
                entry.getKey(),
                new CompanyStockState(
                    stock.teamId(),
                    stock.displayName(),
                    stock.totalCompanyValue(),
                    0.0,
                    0L,
                    now,
                    now
                )
            );
        }
    }

    public void resetHistory() {
        for (CompanyStockState stock : state.companyStocks().values()) {
            // Candles are keyed by team id with the "company" kind; only teams currently in the
            // stock map have their history removed.
            state.exchangeOhlcvCandles().remove(ExchangeOhlcvService.candleKey(stock.teamId(), "company"));
        }
    }
}
