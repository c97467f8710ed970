/*
 * Runs the casino games (Over-Under, Coin Toss with an optional streak mode, Trader, Minesweeper
 * and the shared Crash round) against each player's bank balance in ExchangeBankService. Every
 * game settles its outcome when it is played and takes the stake from the bank at that point, but
 * it reveals the result later: a PendingGamblingSettle is queued with a reveal time.
 * tickPendingSettles, called with the current time, lands due entries through applyPendingSettle,
 * which credits bet plus net and writes daily metrics, the last result and a GAMBLING_BET_SETTLED
 * ledger row. The Crash round lives in MarketWorldState and moves forward through tickToTheMoon.
 * The reporting methods rebuild tickers, histories and time-bucketed charts from those ledger
 * rows, treating the ledger item id as the game id and skipping rows tagged deposit or withdraw.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AuctionHouseHistoryFilter;
import com.melvatra.createauctionhouse.market.domain.CoinTossStreakSession;
import com.melvatra.createauctionhouse.market.domain.GamblingDailyMetrics;
import com.melvatra.createauctionhouse.market.domain.GamblingRoundResult;
import com.melvatra.createauctionhouse.market.domain.GamblingSettings;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.LedgerWealthDelta;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.MinesweeperSession;
import com.melvatra.createauctionhouse.market.domain.PlayerMarketProfile;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.SpurParseResult;
import com.melvatra.createauctionhouse.market.domain.ToTheMoonRound;
import com.melvatra.createauctionhouse.market.domain.ToTheMoonStepMode;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no game state of its own apart from the coin-streak map and the pending-settle queue.
 * Minesweeper sessions, the Crash round, daily metrics, last results and the ledger all live in
 * the shared MarketWorldState.
 */
public final class GamblingService {

    /**
     * Ten spur converted to the mill unit through SpurMoney.toMills, exposed as a public constant.
     */
    public static final long MIN_DEPOSIT_MILLS = SpurMoney.toMills(10);

    /** Delay (ms) between placing a round and revealing its outcome, per game. */
    private static final long REVEAL_DELAY_COIN_MS = 350;
    private static final long REVEAL_DELAY_OVER_UNDER_MS = 1800;
    /**
     * A zero delay makes enqueueEscrowedRound settle a Trader round inline instead of queueing it,
     * so the payout and ledger row exist before playTrader returns.
     */
    private static final long REVEAL_DELAY_TRADER_MS = 0;
    /**
     * Shared by mine hits and by both manual and automatic Minesweeper cashouts.
     */
    private static final long REVEAL_DELAY_MINES_MS = 900;

    private final MarketWorldState state;
    private final CurrencyService currencyService;
    private final ExchangeBankService exchangeBankService;
    private final MailboxService mailboxService;
    private final LedgerService ledgerService;
    /**
     * SecureRandom feeds every roll here: the Over-Under roll, coin flips, the Trader swing, mine
     * shuffling and the per-step Crash check.
     */
    private final Random random = new SecureRandom();
    /**
     * Streak sessions are kept only in this service's memory, not in MarketWorldState. An entry
     * whose streak is above zero means the original bet is already debited and still unpaid.
     */
    private final Map<UUID, CoinTossStreakSession> coinStreakSessions = new ConcurrentHashMap<>();
    /**
     * A synchronized wrapper only guards single calls, so every loop over this list
     * (hasPendingSettle, inFlightEscrowMills, tickPendingSettles) holds its monitor explicitly.
     */
    private final List<PendingGamblingSettle> pendingSettles = Collections.synchronizedList(new ArrayList<>());

    /**
     * betMills plus netMills is the payout on reveal; for example, bet 100 with net -100 pays 0.
     * When applyMoneyAndLedger is false, the reveal only updates the last result, which is how
     * mid-streak coin flips stay unpaid.
     */
    private record PendingGamblingSettle(UUID playerId, String game, long betMills, long netMills, String detail,
                                         long revealAtMs, boolean applyMoneyAndLedger) {}

    public GamblingService(MarketWorldState state, CurrencyService currencyService,
                           ExchangeBankService exchangeBankService, MailboxService mailboxService,
                           LedgerService ledgerService) {
        this.state = state;
        this.currencyService = currencyService;
        this.exchangeBankService = exchangeBankService;
        this.mailboxService = mailboxService;
        this.ledgerService = ledgerService;
    }

    public GamblingSettings settings() {
        return state.gamblingSettings();
    }

    public boolean isEnabled() {
        return settings().enabled();
    }

    /**
     * Uses the server's default zone, so daily metrics and the once-a-day notification flag roll
     * over at local midnight.
     */
    public static long currentEpochDay() {
        return LocalDate.now(ZoneId.systemDefault()).toEpochDay();
    }

    /**
     * Removes every GAMBLING_BET_SETTLED row for all players, including rows tagged deposit or
     * withdraw. Every casino history and chart below then comes back empty, while daily metrics
     * and last results stay as they are.
     */
    public MarketResult clearGamblingHistory() {
        state.ledger().entrySet().removeIf(e ->
                e.getValue().actionType() == LedgerEntry.ActionType.GAMBLING_BET_SETTLED);
        return MarketResult.ok("Cleared gambling history for all players");
    }

    /**
     * Unlike clearGamblingHistory, this keeps rows tagged deposit or withdraw and also wipes the
     * per-player last-result map. A row with a null item id reads as an empty string, so it is
     * removed.
     */
    public MarketResult clearGamblingResultMetrics() {
        state.gamblingLastResult().clear();
        state.ledger().entrySet().removeIf(e -> {
            LedgerEntry entry = e.getValue();
            if (entry.actionType() != LedgerEntry.ActionType.GAMBLING_BET_SETTLED) return false;
            String item = entry.itemId() == null ? "" : entry.itemId();
            return !"deposit".equals(item) && !"withdraw".equals(item);
        });
        return MarketResult.ok("Cleared gambling result metrics");
    }

    public MarketResult resetGamblingDailyCounts() {
        // Clears every player's entry; dailyMetrics creates a fresh one on the next read, so
        // counters restart at zero.
        state.gamblingDailyMetrics().clear();
        return MarketResult.ok("Reset gambling daily counts");
    }

    public long balanceMills(UUID playerId) {
        // Only the held bank amount, raised to 0 if it is negative. The spur wallet is not
        // included, unlike availableStakeMills.
        return Math.max(0, exchangeBankService.heldMills(playerId));
    }

    /** Full casino equity: available stake plus stakes still in flight (for History tip). */
    public long historyTipBalanceMills(ServerPlayer player) {
        // Adds stakes that are debited but not yet paid back, so a player with a queued round does
        // not see a dip in the chart tip.
        if (player == null) return 0;
        return availableStakeMills(player) + inFlightEscrowMills(player.getUUID());
    }

    /** Spendable casino stake — spur balance plus held bank balance. */
    public long availableStakeMills(ServerPlayer player) {
        if (player == null) return 0L;
        // The spur currency balance converted to mills plus the held bank mills. Game entry points
        // compare the bet to this before the actual debit in debitWallet, which can still refuse.
        return SpurMoney.toMills(currencyService.getSpurBalance(player))
                + exchangeBankService.heldMills(player.getUUID());
    }

    /** Value bet out of wallet but not yet credited via payout (pending settles + live games). */
    public long inFlightEscrowMills(UUID playerId) {
        if (playerId == null) return 0;
        long escrow = 0;
        // Only entries that will pay on reveal count. Reveal-only coin entries are skipped because
        // the stake is counted once through the streak session further down.
        synchronized (pendingSettles) {
            for (PendingGamblingSettle pending : pendingSettles) {
                if (playerId.equals(pending.playerId()) && pending.applyMoneyAndLedger()) {
                    escrow += Math.max(0, pending.betMills());
                }
            }
        }
        // A seat counts until it cashes out; after that the stake moves into the finalize entry
        // queued by cashoutToTheMoon, which the loop above counts.
        ToTheMoonRound.Seat seat = toTheMoon().seats().get(playerId);
        if (seat != null && !seat.cashedOut) {
            escrow += Math.max(0, seat.betMills);
        }
        ToTheMoonRound.Seat queued = toTheMoon().queue().get(playerId);
        if (queued != null) {
            escrow += Math.max(0, queued.betMills);
        }
        // An ended session no longer counts; its stake is then carried by the finalize entry
        // queued for the mine hit or cashout.
        MinesweeperSession mines = minesweeperSession(playerId);
        if (mines != null && mines.active()) {
            escrow += Math.max(0, mines.betMills());
        }
        CoinTossStreakSession streak = coinStreakSessions.get(playerId);
        if (streak != null && streak.streak() > 0) {
            // A live streak holds only its original bet in escrow.
            escrow += Math.max(0, streak.betMills());
        }
        return escrow;
    }

    /**
     * True when this player has a round waiting to settle for the given {@code game}.
     * A {@code null} game matches any pending settle for this player.
     */
    public boolean hasPendingSettle(UUID playerId, String game) {
        // Also matches reveal-only coin entries, so a streak flip blocks the next flip until its
        // reveal lands.
        if (playerId == null) return false;
        synchronized (pendingSettles) {
            for (PendingGamblingSettle pending : pendingSettles) {
                if (!playerId.equals(pending.playerId())) continue;
                if (game == null || game.equals(pending.game())) return true;
            }
        }
        return false;
    }

    public boolean tickPendingSettles(MinecraftServer server, long nowMs) {
        // Due entries are pulled out under the lock and applied after it is released, so crediting
        // and ledger writes do not run while the list monitor is held.
        List<PendingGamblingSettle> due = new ArrayList<>();
        synchronized (pendingSettles) {
            pendingSettles.removeIf(p -> {
                if (p.revealAtMs() <= nowMs) {
                    due.add(p);
                    return true;
                }
                return false;
            });
        }
        // Returns true only when at least one entry landed, so the caller can tell whether
        // anything changed.
        if (due.isEmpty()) return false;
        for (PendingGamblingSettle pending : due) {
            applyPendingSettle(server, pending);
        }
        return true;
    }

    /**
     * Folds any old per-player casino balances into exchangeBankMills, adding to what is already
     * there (legacy 500 plus bank 1000 gives 1500). Null or non-positive amounts are dropped.
     * Clearing the map afterwards makes a repeat call do nothing.
     */
    public void migrateLegacyCasinoBalances() {
        Map<UUID, Long> legacy = state.gamblingBalanceMills();
        if (legacy.isEmpty()) return;
        // Iterates over a copy of the entry set so the loop does not read the live map it clears
        // afterwards.
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(legacy.entrySet())) {
            long mills = entry.getValue() == null ? 0L : Math.max(0, entry.getValue());
            if (mills > 0) {
                state.exchangeBankMills().merge(entry.getKey(), mills, Long::sum);
            }
        }
        legacy.clear();
    }

    /** Casino uses bank balance directly — no escrow step. */
    public MarketResult deposit(ServerPlayer player, String rawSpur) {
        // Always fails with CONFIG_INVALID and ignores its arguments; stakes come straight from
        // the bank.
        return MarketResult.fail(MarketErrorCode.CONFIG_INVALID,
                "Casino uses your bank balance directly — no separate deposit");
    }

    /** Casino uses bank balance directly. */
    public MarketResult withdraw(ServerPlayer player, String rawSpur) {
        return MarketResult.fail(MarketErrorCode.CONFIG_INVALID,
                "Casino uses your bank balance directly — no separate withdraw");
    }

    /**
     * Lazily resets the counters: a stored record from an earlier epoch day is replaced by a fresh
     * one for today, so yesterday's counts vanish on the first read today.
     */
    public GamblingDailyMetrics dailyMetrics(UUID playerId) {
        long today = currentEpochDay();
        GamblingDailyMetrics m = state.gamblingDailyMetrics().get(playerId);
        if (m == null || m.epochDay() != today) {
            m = GamblingDailyMetrics.fresh(today);
            state.gamblingDailyMetrics().put(playerId, m);
        }
        return m;
    }

    /**
     * Balance-over-time series for the bank-balance chart.
     *
     * <p>Each bucket is an end-of-bucket balance built from the ledger's spendable-balance
     * events, then shifted so the last bucket equals the current balance tip.</p>
     *
     * @param hourly24 {@code true} for 24 hourly buckets (24h window);
     *                 {@code false} for 14 half-day buckets (7-day window)
     */
    public long[] balanceSeriesMills(ServerPlayer player, boolean hourly24) {
        UUID playerId = player.getUUID();
        // The tip includes in-flight stakes, so a queued round does not show a dip at the end of
        // the chart.
        long tip = historyTipBalanceMills(player);
        int n = hourly24 ? 24 : 14;
        long[] series = new long[n];
        long now = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        // Six days back plus today gives the seven calendar days covered by the 14 half-day
        // buckets.
        LocalDate startDay = today.minusDays(6);
        // The hourly window is a rolling 24 hours ending now; the half-day window starts at local
        // midnight six days ago.
        long windowStartMs = hourly24
                ? now - 24L * 3600_000L
                : startDay.atStartOfDay(zone).toInstant().toEpochMilli();

        List<BalanceEvent> events = spendableBalanceEvents(playerId);
        long running = 0L;
        long[] endBalance = new long[n];
        int ei = 0;
        for (int i = 0; i < n; i++) {
            long bucketEnd;
            if (hourly24) {
                // Bucket i ends at windowStart plus (i+1) hours, so bucket 23 ends exactly at now.
                bucketEnd = windowStartMs + (i + 1) * 3600_000L;
            } else {
                // Even buckets end at noon and odd buckets at the next midnight; for example, i =
                // 5 is day 2, odd, so it ends at midnight starting day 3.
                int dayIdx = i / 2;
                boolean noonEnd = (i % 2) == 0;
                LocalDate day = startDay.plusDays(dayIdx);
                bucketEnd = noonEnd
                        ? day.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
                        : day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
            }
            // The events are sorted, so one cursor walks them across all buckets. Events before
            // the window fall into bucket 0, so running is cumulative from the first ledger row,
            // and events after the last bucket end are never added.
            while (ei < events.size() && events.get(ei).atMs() < bucketEnd) {
                running += events.get(ei).delta();
                ei++;
            }
            endBalance[i] = running;
        }

        // Shift the whole series so it ends at the live balance.
        long drift = tip - (n > 0 ? endBalance[n - 1] : 0L);
        // The ledger sum starts from zero rather than from the real opening balance, so only the
        // shape is kept: endBalance 100, 250, 200 with tip 1200 gives drift 1000 and series 1100,
        // 1250, 1200.
        for (int i = 0; i < n; i++) series[i] = endBalance[i] + drift;
        // Pins the last point to the tip explicitly, matching the live balance shown elsewhere.
        if (n > 0) series[n - 1] = tip;
        return series;
    }

    /**
     * Minute-resolution balance series for the "1h" bank-balance range: the last 60 minutes as
     * 60 one-minute buckets ending at the current balance tip. Same approach as
     * {@link #balanceSeriesMills(ServerPlayer, boolean)}.
     */
    public long[] balanceSeriesMillsLast1h(ServerPlayer player) {
        UUID playerId = player.getUUID();
        long tip = historyTipBalanceMills(player);
        int n = 60;
        long[] series = new long[n];
        long now = System.currentTimeMillis();
        long windowStartMs = now - 3600_000L;

        List<BalanceEvent> events = spendableBalanceEvents(playerId);
        long running = 0L;
        long[] endBalance = new long[n];
        int ei = 0;
        for (int i = 0; i < n; i++) {
            // Minute bucket i ends at windowStart plus (i+1) minutes, so bucket 59 ends at now and
            // events after it are left out.
            long bucketEnd = windowStartMs + (i + 1) * 60_000L;
            while (ei < events.size() && events.get(ei).atMs() < bucketEnd) {
                running += events.get(ei).delta();
                ei++;
            }
            endBalance[i] = running;
        }

        // Shift the whole series so it ends at the live balance.
        long drift = tip - endBalance[n - 1];
        for (int i = 0; i < n; i++) series[i] = endBalance[i] + drift;
        series[n - 1] = tip;
        return series;
    }

    /**
     * Every ledger row that changes spendable wallet value for {@code playerId}, in time order.
     * Role semantics live in {@link LedgerWealthDelta}.
     */
    private List<BalanceEvent> spendableBalanceEvents(UUID playerId) {
        List<BalanceEvent> events = new ArrayList<>();
        for (LedgerEntry entry : state.ledger().values()) {
            // AuctionHouseHistoryFilter decides which rows feed the balance chart at all; this
            // method only narrows them to the player.
            if (!AuctionHouseHistoryFilter.includeInPlayerBalanceChart(entry)) continue;
            // A row counts when the player is either its primary or its secondary party, since
            // trades involve two players.
            if (!playerId.equals(entry.primaryPlayerId()) && !playerId.equals(entry.secondaryPlayerId())) continue;
            // LedgerWealthDelta gives the signed effect on this player's spendable balance, and
            // zero effects are dropped so they add no points.
            long delta = LedgerWealthDelta.forSpendableBalance(entry, playerId);
            if (delta != 0L) events.add(new BalanceEvent(entry.timestamp(), delta));
        }
        // Sorting by timestamp here is what the single-cursor bucket loops rely on; the ledger's
        // own iteration order is not used.
        events.sort(Comparator.comparingLong(BalanceEvent::atMs));
        return events;
    }

    private record BalanceEvent(long atMs, long delta) {}

    // ──────────────────── Over-Under ────────────────────

    public MarketResult playOverUnder(ServerPlayer player, String rawBetSpur, boolean over, int threshold) {
        // The checks run in a fixed order: casino enabled and daily limit, then bet parsing, then
        // the game's stake rules, then the funds check. The debit only happens inside
        // enqueueEscrowedRound.
        MarketResult limit = gamesLimitCheck(player.getUUID());
        if (limit != null) return limit;
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(rawBetSpur);
        if (!parsed.ok()) {
            return MarketResult.fail(MarketErrorCode.INVALID_PRICE, parsed.error());
        }
        long betMills = parsed.mills();
        MarketResult stake = stakeCheck("over_under", betMills);
        if (stake != null) return stake;
        if (availableStakeMills(player) < betMills) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough bank balance");
        }
        // The threshold is clamped before use, so the roll comparison and multiplier both see the
        // same in-range value.
        int t = GamblingSettings.clampOverUnderThreshold(threshold);
        double chance = GamblingSettings.overUnderChance(over, t);
        // A zero chance means the chosen side cannot win at this threshold, so the bet is refused
        // before anything is charged.
        if (chance <= 0) {
            return MarketResult.fail(MarketErrorCode.INVALID_PRICE, "Invalid Over-Under threshold");
        }
        // The outcome is settled now; the delay only postpones the reveal and payout.
        int roll = random.nextInt(100); // 0-99
        // With t = 60, OVER wins on rolls 60 to 99 (40 outcomes) and UNDER on 0 to 59 (60
        // outcomes).
        boolean win = over ? roll >= t : roll < t;
        // The fair multiplier for the chosen side is then adjusted by the Over-Under odds slider
        // through edgedPayoutMultiplier.
        double fairMult = GamblingSettings.overUnderMultiplier(over, t);
        double mult = GamblingSettings.edgedPayoutMultiplier(
                fairMult, settings().overUnderOddsSlider());
        // A loss pays 0, so net is minus the bet. A win with bet 1000 and multiplier 2.4 pays
        // 2400, net 1400.
        long payout = win ? Math.round(betMills * mult) : 0;
        long netMills = payout - betMills;
        // Detail encodes side, threshold and roll.
        String side = over ? "OVER" : "UNDER";
        // For example "OVER@60 roll=07"; the roll is zero-padded to two digits.
        String detail = String.format(Locale.ROOT, "%s@%d roll=%02d", side, t, roll);
        return enqueueEscrowedRound(player, "over_under", betMills, netMills, detail, REVEAL_DELAY_OVER_UNDER_MS);
    }

    // ──────────────────── Ticker ────────────────────

    public List<TickerEntry> recentTickerEvents(int limit) {
        // Builds from settled casino ledger rows, treating the item id as the game. Deposit and
        // withdraw rows are skipped, and so are break-even rounds because they have nothing to
        // show.
        List<TickerEntry> rows = new ArrayList<>();
        for (LedgerEntry entry : state.ledger().values()) {
            if (entry.actionType() != LedgerEntry.ActionType.GAMBLING_BET_SETTLED) continue;
            String game = entry.itemId() == null ? "" : entry.itemId();
            if ("deposit".equals(game) || "withdraw".equals(game)) continue;
            boolean win = "WIN".equals(entry.result());
            long net = entry.netSpurValue();
            if (net == 0) continue;
            String name = playerName(entry.primaryPlayerId());
            // The ticker shows the magnitude of the net, and the win flag carries the direction.
            rows.add(new TickerEntry(name, game, Math.abs(net), win, entry.timestamp()));
        }
        rows.sort(Comparator.comparingLong(TickerEntry::atMs).reversed());
        // Sorted newest first and then cut to the first limit rows; the copy detaches the result
        // from the sorted list.
        return rows.size() > limit ? new ArrayList<>(rows.subList(0, limit)) : rows;
    }

    /** Wins only, taken from the most recent ticker events. */
    public List<WinTickerEntry> recentWins(int limit) {
        // Filters the already trimmed ticker, so it can return fewer than limit wins even when
        // older wins exist.
        List<WinTickerEntry> wins = new ArrayList<>();
        for (TickerEntry row : recentTickerEvents(limit)) {
            if (row.win()) {
                wins.add(new WinTickerEntry(row.playerName(), row.game(), row.netMills(), row.atMs()));
            }
        }
        return wins;
    }

    public record TickerEntry(String playerName, String game, long netMills, boolean win, long atMs) {}

    public boolean hasUnseenNotification(UUID playerId) {
        // A missing entry defaults to -1, which never equals a real epoch day, so a player who has
        // never acknowledged always has an unseen notification.
        return state.gamblingLastNotifyEpochDay().getOrDefault(playerId, -1L) != currentEpochDay();
    }

    public void acknowledgeNotification(UUID playerId) {
        state.gamblingLastNotifyEpochDay().put(playerId, currentEpochDay());
    }

    public MinesweeperSession minesweeperSession(UUID playerId) {
        return state.gamblingMinesweeperSessions().get(playerId);
    }

    public GamblingRoundResult lastResult(UUID playerId) {
        return state.gamblingLastResult().get(playerId);
    }

    // ──────────────────── Shared gates ────────────────────

    private MarketResult gamesLimitCheck(UUID playerId) {
        // A null return means the player may play. Disabled returns FEATURE_DISABLED, and a limit
        // of zero or less disables the daily cap.
        if (!isEnabled()) return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Casino is disabled");
        int max = settings().maxGamesPerDay();
        // gamesPlayed comes from dailyMetrics, which resets at local midnight, so the cap is per
        // calendar day.
        if (max > 0 && dailyMetrics(playerId).gamesPlayed() >= max) {
            return MarketResult.fail(MarketErrorCode.LIMIT_REACHED, "Daily game limit reached");
        }
        return null;
    }

    private MarketResult stakeCheck(String gameId, long betMills) {
        // validateBet returns null for an acceptable bet; callers return any non-null result
        // unchanged.
        return settings().validateBet(gameId, betMills);
    }

    private void creditWallet(ServerPlayer player, long mills) {
        // Non-positive amounts and a null player are ignored, so a losing payout of 0 never
        // touches the bank.
        if (mills <= 0 || player == null) return;
        exchangeBankService.credit(player, mills);
    }

    private boolean debitWallet(ServerPlayer player, long mills) {
        // A zero or negative amount counts as paid without touching the bank.
        if (mills <= 0) return true;
        // The affordability test is done by the bank service, so it can refuse even after the
        // availableStakeMills pre-check passed.
        if (player == null || !exchangeBankService.canAfford(player, mills)) return false;
        exchangeBankService.withdraw(player, mills, "gambling_bet");
        return true;
    }

    /**
     * Pays out / charges a finished round and writes metrics + ledger.
     * If {@code stakeAlreadyDebited}, the stake was removed when the round started; only wins are credited.
     */
    private void recordRound(ServerPlayer player, String game, long betMills, long netMills,
                             String detail, boolean stakeAlreadyDebited) {
        // For rounds whose stake was not taken up front, a win debits the bet and then credits bet
        // plus net, and a loss debits only the lost amount: bet 100 with net -40 takes 40. A
        // failed debit returns before anything is recorded.
        UUID playerId = player.getUUID();
        if (!stakeAlreadyDebited) {
            if (netMills >= 0) {
                if (!debitWallet(player, betMills)) return;
                creditWallet(player, betMills + netMills);
            } else {
                if (!debitWallet(player, -netMills)) return;
            }
        } else if (netMills > 0) {
            creditWallet(player, betMills + netMills);
        }

        // Stamped with the current time, since this path settles with no reveal delay.
        publishRoundOutcome(playerId, game, betMills, netMills, detail, System.currentTimeMillis());

        maybeAnnounceBigWin(player, game, betMills, netMills);
    }

    /** Escrow the stake immediately, then reveal the outcome after the delay. */
    private MarketResult enqueueEscrowedRound(ServerPlayer player, String game, long betMills,
                                            long netMills, String detail, long delayMs) {
        // Allows one queued round per game per player; a second play of the same game is refused
        // until the first reveal lands.
        if (hasPendingSettle(player.getUUID(), game)) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Wait for the current round to finish");
        }
        // The stake leaves the bank now, so the balance shows the bet right away and the reveal
        // only adds back bet plus net.
        if (!debitWallet(player, betMills)) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough bank balance");
        }
        long delay = Math.max(0, delayMs);
        // The reveal time is the current time plus the delay, and applyMoneyAndLedger is true, so
        // the reveal pays out and writes the ledger.
        PendingGamblingSettle pending = new PendingGamblingSettle(
                player.getUUID(), game, betMills, netMills, detail,
                System.currentTimeMillis() + delay, true);
        // A zero delay (Trader) settles inline on the player's server and is never queued.
        if (delay <= 0) {
            applyPendingSettle(player.getServer(), pending);
            return MarketResult.ok("");
        }
        pendingSettles.add(pending);
        return MarketResult.ok("");
    }

    /** Stake already escrowed — pay and record the outcome once the delay has passed. */
    private void enqueueFinalizeAlreadyEscrowed(UUID playerId, String game, long betMills,
                                                long netMills, String detail, long delayMs) {
        // Used when the stake was already taken (streak miss or cashout, Minesweeper, Crash
        // cashout). It only appends and does not check for an existing entry.
        pendingSettles.add(new PendingGamblingSettle(
                playerId, game, betMills, netMills, detail,
                System.currentTimeMillis() + Math.max(0, delayMs), true));
    }

    /** Persistent coin streak: defer the result until the delay passes — no wallet credit mid-streak. */
    private void enqueueRevealOnly(UUID playerId, String game, long betMills, long netMills,
                                   String detail, long delayMs) {
        // On reveal only the last result changes; metrics and the ledger wait until the streak
        // ends by a miss or a cashout.
        pendingSettles.add(new PendingGamblingSettle(
                playerId, game, betMills, netMills, detail,
                System.currentTimeMillis() + Math.max(0, delayMs), false));
    }

    /**
     * Shared landing path: credit payout (escrowed rounds), publish metrics + last result,
     * ledger, big-win announce — all at the same reveal instant.
     */
    private void applyPendingSettle(MinecraftServer server, PendingGamblingSettle pending) {
        // The later of the scheduled reveal and the current time, so a late tick stamps when the
        // result actually landed, never earlier than planned.
        long atMs = Math.max(pending.revealAtMs(), System.currentTimeMillis());
        if (pending.applyMoneyAndLedger()) {
            // A Minesweeper cashout with bet 200 and net 340 credits 540; a loss with net -200
            // gives 0 and credits nothing.
            long payout = pending.betMills() + pending.netMills();
            if (payout > 0) {
                exchangeBankService.credit(server, pending.playerId(), payout);
            }
            publishRoundOutcome(pending.playerId(), pending.game(), pending.betMills(),
                    pending.netMills(), pending.detail(), atMs);
            // A big win is announced only when the player is online at reveal time, because the
            // announcement needs a ServerPlayer.
            if (pending.netMills() > 0 && server != null) {
                ServerPlayer online = server.getPlayerList().getPlayer(pending.playerId());
                if (online != null) {
                    maybeAnnounceBigWin(online, pending.game(), pending.betMills(), pending.netMills());
                }
            }
        } else {
            // A reveal-only streak flip counts as a win when net is zero or more, which every
            // streak hit is.
            putLastResult(pending.playerId(), new GamblingRoundResult(
                    pending.game(), pending.netMills() >= 0, pending.betMills(),
                    pending.netMills(), atMs, pending.detail()));
        }
    }

    private void publishRoundOutcome(UUID playerId, String game, long betMills, long netMills,
                                     String detail, long atMs) {
        // Counts one round against the daily limit and adds its net to today's metrics.
        state.gamblingDailyMetrics().put(playerId,
                dailyMetrics(playerId).withRound(netMills));
        state.gamblingLastResult().put(playerId,
                new GamblingRoundResult(game, netMills >= 0, betMills, netMills, atMs, detail));
        // The item id records the game, quantity 1, the bet as both unit and total value, and the
        // signed net. A break-even round is recorded as WIN. The reporting methods read the unit
        // value back as the bet.
        ledgerService.record(playerId, null, "gambling",
                LedgerEntry.ActionType.GAMBLING_BET_SETTLED, game, 1,
                betMills, betMills, 0, netMills,
                netMills >= 0 ? "WIN" : "LOSE", detail);
    }

    private void maybeAnnounceBigWin(ServerPlayer player, String game, long betMills, long netMills) {
        if (player == null || betMills <= 0 || netMills <= 0 || !settings().announceBigWins()) return;
        // The total return over the bet; for example, bet 50 with net 450 returns 500, which is
        // 10x and is announced.
        double mult = (double) (betMills + netMills) / (double) betMills;
        if (mult >= 10.0) {
            MarketAnnouncementService.announceCasinoBigWin(player, prettyGameLabel(game), mult);
        }
    }

    private static String prettyGameLabel(String game) {
        // The Crash game is stored as "to_the_moon" but shown as "Crash"; unknown ids fall back to
        // "Casino".
        return switch (game == null ? "" : game) {
            case "coin_toss" -> "Coin Toss";
            case "trader" -> "Trader";
            case "minesweeper" -> "Minesweeper";
            case "to_the_moon" -> "Crash";
            case "over_under" -> "Over-Under";
            default -> "Casino";
        };
    }

    // ──────────────────── Coin Toss ────────────────────
    // Each flip is a 50/50. In streak mode a hit grows the pot and a miss loses the stake;
    // the player may cash out the current pot at any time.

    public MarketResult playCoinToss(ServerPlayer player, String rawBetSpur) {
        MarketResult limit = gamesLimitCheck(player.getUUID());
        if (limit != null) return limit;
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(rawBetSpur);
        if (!parsed.ok()) {
            return MarketResult.fail(MarketErrorCode.INVALID_PRICE, parsed.error());
        }
        long betMills = parsed.mills();
        MarketResult stake = stakeCheck("coin_toss", betMills);
        if (stake != null) return stake;
        if (availableStakeMills(player) < betMills) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough bank balance");
        }
        // This mode takes no heads or tails call: a win is recorded as outcome_heads and a loss as
        // outcome_tails.
        boolean win = random.nextDouble() < 0.5;
        // Outcome stays 50/50; only the payout uses the edge slider.
        double payoutMult = GamblingSettings.edgedPayoutMultiplier(2.0, settings().coinTossOddsSlider());
        long payout = win ? Math.round(betMills * payoutMult) : 0;
        long netMills = payout - betMills;
        return enqueueEscrowedRound(player, "coin_toss", betMills, netMills, win ? "outcome_heads" : "outcome_tails", REVEAL_DELAY_COIN_MS);
    }

    public CoinTossStreakSession coinStreakSession(UUID playerId) {
        return coinStreakSessions.get(playerId);
    }

    /**
     * Flip heads/tails for {@code callHeads}. Starts a persistent streak when idle;
     * continues the streak on hit, ends it on miss.
     */
    public MarketResult playCoinTossStreakFlip(ServerPlayer player, String rawBetSpur, boolean callHeads) {
        UUID playerId = player.getUUID();
        MarketResult limit = gamesLimitCheck(playerId);
        if (limit != null) return limit;
        CoinTossStreakSession existing = coinStreakSessions.get(playerId);
        // The flip is drawn before either branch runs, so both the continue path and the
        // new-streak path use the same outcome.
        boolean headsOutcome = random.nextDouble() < 0.5;
        boolean win = callHeads == headsOutcome;
        String call = callHeads ? "heads" : "tails";
        String outcome = headsOutcome ? "heads" : "tails";
        // For example "call_heads_outcome_tails".
        String detail = String.format(Locale.ROOT, "call_%s_outcome_%s", call, outcome);
        // A live streak reuses its original bet: the raw bet string and stake rules are not
        // consulted, and nothing new is charged.
        if (existing != null && existing.streak() > 0) {
            if (hasPendingSettle(playerId, "coin_toss")) {
                return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Wait for the current flip to finish");
            }
            long betMills = existing.betMills();
            if (win) {
                // A hit raises the streak and reveals net as the pot minus the original bet,
                // without paying anything; the pot stays in the session until cashout.
                CoinTossStreakSession next = existing.withStreak(existing.streak() + 1);
                coinStreakSessions.put(playerId, next);
                enqueueRevealOnly(playerId, "coin_toss", betMills, next.potMills() - betMills, detail, REVEAL_DELAY_COIN_MS);
                return MarketResult.ok("");
            }
            // A miss drops the session right away and queues net minus the bet, so the reveal
            // credits 0 and writes a LOSE ledger row.
            coinStreakSessions.remove(playerId);
            enqueueFinalizeAlreadyEscrowed(playerId, "coin_toss", betMills, -betMills, detail, REVEAL_DELAY_COIN_MS);
            return MarketResult.ok("");
        }
        // The new-streak path goes through parsing, stake rules, the pending check and the debit,
        // in that order, before the already drawn flip is applied.
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(rawBetSpur);
        if (!parsed.ok()) {
            return MarketResult.fail(MarketErrorCode.INVALID_PRICE, parsed.error());
        }
        long betMills = parsed.mills();
        MarketResult stake = stakeCheck("coin_toss", betMills);
        if (stake != null) return stake;
        if (hasPendingSettle(playerId, "coin_toss")) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Wait for the current flip to finish");
        }
        if (!debitWallet(player, betMills)) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough bank balance");
        }
        if (win) {
            // The first hit opens a streak of the debited bet and reveals net equal to the bet;
            // the reveal pays nothing.
            CoinTossStreakSession session = CoinTossStreakSession.start(betMills);
            coinStreakSessions.put(playerId, session);
            enqueueRevealOnly(playerId, "coin_toss", betMills, betMills, detail, REVEAL_DELAY_COIN_MS);
            return MarketResult.ok("");
        }
        // A first-flip miss uses the same finalize path as a streak miss.
        coinStreakSessions.remove(playerId);
        enqueueFinalizeAlreadyEscrowed(playerId, "coin_toss", betMills, -betMills, detail, REVEAL_DELAY_COIN_MS);
        return MarketResult.ok("");
    }

    public MarketResult cashoutCoinTossStreak(ServerPlayer player) {
        UUID playerId = player.getUUID();
        CoinTossStreakSession session = coinStreakSessions.get(playerId);
        // Cashing out needs a live streak, and it is refused while a flip reveal is still queued.
        if (session == null || session.streak() <= 0) {
            return MarketResult.fail(MarketErrorCode.INVALID_PRICE, "No active coin streak");
        }
        if (hasPendingSettle(playerId, "coin_toss")) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Wait for the current flip to finish");
        }
        long betMills = session.betMills();
        long pot = session.potMills();
        // The pot-to-bet ratio is treated as the fair multiplier and adjusted by the coin slider:
        // pot 800 on a bet of 100 is 8x before the edge.
        double edgedMult = GamblingSettings.edgedPayoutMultiplier(
                (double) pot / (double) betMills, settings().coinTossOddsSlider());
        long payout = Math.round(betMills * edgedMult);
        long netMills = payout - betMills;
        // The session is removed before queueing, so the next flip starts a fresh streak with a
        // new bet.
        coinStreakSessions.remove(playerId);
        enqueueFinalizeAlreadyEscrowed(
                playerId, "coin_toss", betMills, netMills,
                String.format(Locale.ROOT, "streak_cashout_%dx", session.streak()), REVEAL_DELAY_COIN_MS);
        return MarketResult.ok("");
    }

    private void putLastResult(UUID playerId, GamblingRoundResult result) {
        state.gamblingLastResult().put(playerId, result);
    }

    // ──────────────────── Trader ────────────────────

    /**
     * Trade the abstract Trader indicator. {@code UP} or {@code BUY} calls a rise; anything else a fall.
     */
    public MarketResult playTrader(ServerPlayer player, String rawBetSpur, String direction) {
        MarketResult limit = gamesLimitCheck(player.getUUID());
        if (limit != null) return limit;
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(rawBetSpur);
        if (!parsed.ok()) {
            return MarketResult.fail(MarketErrorCode.INVALID_PRICE, parsed.error());
        }
        // Case-insensitive; any other value, including null, calls a fall.
        boolean callUp = "UP".equalsIgnoreCase(direction) || "BUY".equalsIgnoreCase(direction);
        long betMills = parsed.mills();
        MarketResult stake = stakeCheck("trader", betMills);
        if (stake != null) return stake;
        if (availableStakeMills(player) < betMills) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough bank balance");
        }
        // The maximum swing in basis points, where 100 basis points are one percent.
        int maxSwingBps = settings().traderMaxSwingBasisPoints();
        int rollBps;
        do {
            // Uniform over minus max to plus max; zero is redrawn so every round moves. With max
            // 500 the range is -500 to 500.
            rollBps = random.nextInt(maxSwingBps * 2 + 1) - maxSwingBps;
        } while (rollBps == 0);
        boolean rolledUp = rollBps > 0;
        boolean win = rolledUp == callUp;
        long absMoveBps = Math.abs(rollBps);
        // The move applied to the stake: bet 1000 with a roll of -250 basis points (2.5 percent)
        // moves 25.
        long moveMills = Math.round(betMills * (absMoveBps / 10000.0));
        // For example "+1.20%" or "-2.50%".
        String detail = String.format(Locale.ROOT, "%s%.2f%%", rollBps > 0 ? "+" : "", rollBps / 100.0);
        if (win) {
            // A win's fair multiplier is one plus the move, so +250 basis points is 1.025 before
            // the Trader slider adjusts it.
            double edged = GamblingSettings.edgedPayoutMultiplier(
                    1.0 + absMoveBps / 10000.0, settings().traderOddsSlider());
            long payout = Math.round(betMills * edged);
            long netMills = payout - betMills;
            return enqueueEscrowedRound(player, "trader", betMills, netMills, detail, REVEAL_DELAY_TRADER_MS);
        }
        // A loss gives back the bet minus the move: bet 1000 with a 25 move credits 975 on reveal.
        long netMills = -moveMills;
        return enqueueEscrowedRound(player, "trader", betMills, netMills, detail, REVEAL_DELAY_TRADER_MS);
    }

    // ──────────────────── Minesweeper ────────────────────
    //
    // The minefield (mine placement) is committed the moment the round starts and is kept
    // in the server-side MinesweeperSession.

    public MarketResult startMinesweeper(ServerPlayer player, String rawBetSpur, int requestedMineCount) {
        UUID playerId = player.getUUID();
        MarketResult limit = gamesLimitCheck(playerId);
        if (limit != null) return limit;
        // One active round per player; ended sessions stay stored but do not block a new start.
        if (minesweeperSession(playerId) != null && minesweeperSession(playerId).active()) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "A minesweeper round is already active");
        }
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(rawBetSpur);
        if (!parsed.ok()) {
            return MarketResult.fail(MarketErrorCode.INVALID_PRICE, parsed.error());
        }
        long betMills = parsed.mills();
        MarketResult stake = stakeCheck("minesweeper", betMills);
        if (stake != null) return stake;
        // The stake is debited before the minefield exists, so an active session always stands for
        // a paid bet.
        if (!debitWallet(player, betMills)) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough bank balance");
        }
        // Commit the minefield now — server-side only.
        GamblingSettings settings = settings();
        int gridSize = settings.minesweeperCellCount();
        // The requested mine count is clamped against the configured grid size.
        int mineCount = GamblingSettings.clampPlayerMineCount(requestedMineCount, gridSize);
        List<Integer> mines = randomMinePositions(gridSize, mineCount);
        // Stored in world state, so reveals and cashouts read the same mine positions fixed here.
        state.gamblingMinesweeperSessions().put(playerId,
                MinesweeperSession.start(betMills, gridSize, mineCount, mines));
        return MarketResult.ok("Minesweeper round started. Reveal a cell");
    }

    public MarketResult revealMinesweeper(ServerPlayer player, int cellIndex) {
        UUID playerId = player.getUUID();
        MinesweeperSession session = minesweeperSession(playerId);
        if (session == null || !session.active()) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "No active minesweeper round");
        }
        // Reject cells outside the grid or already revealed.
        if (cellIndex < 0 || cellIndex >= session.gridSize() || session.revealedCells().contains(cellIndex)) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Invalid cell");
        }
        // Mine positions were fixed at start, so a reveal only checks membership in that list.
        boolean hitMine = session.minePositions().contains(cellIndex);
        if (hitMine) {
            // End immediately with a loss — keep the mine positions in the session
            // but mark the session inactive.
            state.gamblingMinesweeperSessions().put(playerId, session.ended(true));
            // The stake was taken at start; net minus the bet makes the reveal credit 0 and record
            // LOSE after the delay.
            enqueueFinalizeAlreadyEscrowed(playerId, "minesweeper", session.betMills(), -session.betMills(), "mine_hit", REVEAL_DELAY_MINES_MS);
            return MarketResult.ok("");
        }
        // Safe reveal — append to revealed cells. If the player has now revealed every
        // safe cell, the server auto-cashes-out.
        List<Integer> revealed = new ArrayList<>(session.revealedCells());
        // Built on a new list rather than the session's own, and stored through withRevealed.
        revealed.add(cellIndex);
        // For example, 25 cells with 5 mines leaves 20 safe cells.
        int safeCellCount = session.gridSize() - session.mineCount();
        // Revealing the last safe cell cashes out automatically at the multiplier for that count.
        if (revealed.size() >= safeCellCount) {
            double multiplier = payoutMultiplier(settings(), session.gridSize(), session.mineCount(), revealed.size());
            // The session is ended before the cashout is queued, so further reveals and cashouts
            // fail right away.
            state.gamblingMinesweeperSessions().put(playerId, session.withRevealed(revealed).ended(false));
            return settleMinesweeperCashout(player, session.withRevealed(revealed), multiplier);
        }
        state.gamblingMinesweeperSessions().put(playerId, session.withRevealed(revealed));
        // Shown to the player only; nothing is paid until a cashout.
        double multiplier = payoutMultiplier(settings(), session.gridSize(), session.mineCount(), revealed.size());
        return MarketResult.ok(String.format(Locale.ROOT, "Safe! Multiplier now %.2fx", multiplier));
    }

    public MarketResult cashoutMinesweeper(ServerPlayer player) {
        UUID playerId = player.getUUID();
        MinesweeperSession session = minesweeperSession(playerId);
        if (session == null || !session.active()) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "No active minesweeper round");
        }
        // At least one safe reveal is required, so a cashout can never pay the zero-reveal
        // multiplier.
        if (session.revealedCells().isEmpty()) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Reveal at least one cell before cashing out");
        }
        double multiplier = payoutMultiplier(settings(), session.gridSize(), session.mineCount(), session.revealedCells().size());
        // Marks the session ended before queueing, so a second cashout call finds no active round.
        state.gamblingMinesweeperSessions().put(playerId, session.ended(false));
        return settleMinesweeperCashout(player, session, multiplier);
    }

    private MarketResult settleMinesweeperCashout(ServerPlayer player, MinesweeperSession session, double multiplier) {
        // Bet 200 at 2.7x pays 540, net 340; the detail reads "cashout_2.70x".
        long payoutMills = Math.round(session.betMills() * multiplier);
        long netMills = payoutMills - session.betMills();
        enqueueFinalizeAlreadyEscrowed(player.getUUID(), "minesweeper", session.betMills(), netMills,
                String.format(Locale.ROOT, "cashout_%.2fx", multiplier), REVEAL_DELAY_MINES_MS);
        return MarketResult.ok("");
    }

    /** Server-side payout multiplier for a given grid + mine count + revealed cell count. */
    public static double payoutMultiplier(GamblingSettings settings, int cellCount, int mineCount, int safeRevealedCount) {
        // Without settings the odds slider falls back to 50.
        int odds = settings == null ? 50 : settings.minesweeperOddsSlider();
        return GamblingSettings.minesweeperPayoutMultiplier(cellCount, mineCount, safeRevealedCount, odds);
    }

    /**
     * Uses the configured default mine count rather than a player's choice, and returns 0 for null
     * settings or no reveals.
     */
    public static double geometricMultiplier(GamblingSettings settings, int safeRevealedCount) {
        // Uses the configured default mine count from settings.
        if (settings == null || safeRevealedCount <= 0) return 0;
        int cells = settings.minesweeperCellCount();
        // Clamped the same way as startMinesweeper, so it matches the multiplier of a default
        // round.
        int mines = GamblingSettings.clampPlayerMineCount(settings.minesweeperMineCount(), cells);
        return payoutMultiplier(settings, cells, mines, safeRevealedCount);
    }

    /** Server-side mine placement. Uniformly random across the cellCount grid. */
    private List<Integer> randomMinePositions(int gridSize, int mineCount) {
        List<Integer> pool = new ArrayList<>(gridSize);
        for (int i = 0; i < gridSize; i++) pool.add(i);
        // Shuffling every index with the SecureRandom and taking a prefix gives distinct positions
        // with uniform placement.
        Collections.shuffle(pool, random);
        // The count is capped at the grid size; for example, grid 25 with 5 mines gives five
        // distinct indices.
        int n = Math.min(mineCount, pool.size());
        List<Integer> mines = new ArrayList<>(pool.subList(0, n));
        // Sorted so the stored positions are in cell order.
        Collections.sort(mines);
        return mines;
    }

    private String playerName(UUID id) {
        if (id == null) return "Someone";
        PlayerMarketProfile profile = state.profiles().get(id);
        // Falls back to the first eight characters of the UUID text when the profile has no usable
        // name; a null id reads "Someone".
        return profile != null && profile.playerName() != null && !profile.playerName().isBlank()
                ? profile.playerName() : id.toString().substring(0, 8);
    }

    public record WinTickerEntry(String playerName, String game, long netMills, long atMs) {}

    // ──────────────────── To the Moon ────────────────────

    public ToTheMoonRound toTheMoon() {
        // There is one Crash round for the whole server, shared by all seated players.
        return state.toTheMoonRound();
    }

    /** Crash: launch time a fixed 15 seconds after {@code nowMs}. */
    public static long nextIntermissionLaunchMs(long nowMs) {
        // A fixed 15-second offset, independent of the configured intermission.
        return nowMs + 15_000L;
    }

    /** Launch time using the configured ToTheMoon intermission. */
    public long nextIntermissionLaunchMsConfigured(long nowMs) {
        // Adds the intermission length configured in GamblingSettings.
        return nowMs + settings().toTheMoonIntermissionMs();
    }

    public MarketResult joinToTheMoon(ServerPlayer player, String rawBetSpur) {
        MarketResult limit = gamesLimitCheck(player.getUUID());
        if (limit != null) return limit;
        ToTheMoonRound round = toTheMoon();
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(rawBetSpur);
        if (!parsed.ok()) {
            return MarketResult.fail(MarketErrorCode.INVALID_PRICE, parsed.error());
        }
        long betMills = parsed.mills();
        MarketResult stake = stakeCheck("to_the_moon", betMills);
        if (stake != null) return stake;
        UUID playerId = player.getUUID();
        // Never inject into an airborne flight.
        if (round.phase() == ToTheMoonRound.Phase.FLYING) {
            // Joining is refused while a flight is airborne, so nobody can enter after the
            // multiplier has started climbing.
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID,
                    "Wait for the crash to join");
        }
        if (round.seats().containsKey(playerId) || round.queue().containsKey(playerId)) {
            // A player already holding a seat or a queue slot cannot join twice.
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Already joined this round");
        }
        // Debit only after all join-state checks pass
        if (!debitWallet(player, betMills)) {
            // The debit comes only after every join check has passed, so a refused join never
            // charges.
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough bank balance");
        }
        long now = System.currentTimeMillis();
        // ensureLoop is called first so the phase checks below see the current timers.
        round.ensureLoop(now);
        ToTheMoonRound.Seat seat = new ToTheMoonRound.Seat(
                playerId, player.getGameProfile().getName(), betMills);
        if (round.phase() == ToTheMoonRound.Phase.CRASHED) {
            // After a crash the seat goes straight into the seats of the coming launch, and the
            // launch time set by the crash is kept.
            round.seats().put(playerId, seat);
            // Rounded up to whole seconds: 4001 ms left reads as 5s.
            long remainSec = Math.max(0, (round.launchAtMs() - now + 999) / 1000);
            return MarketResult.ok("Joined Crash. Launch in " + remainSec + "s");
        }
        if (round.phase() != ToTheMoonRound.Phase.WAITING || round.launchAtMs() <= 0) {
            // A fresh countdown starts unless the round is already waiting with a launch time set.
            round.beginWaiting(nextIntermissionLaunchMsConfigured(now));
        }
        round.seats().put(playerId, seat);
        // If the launch time has already passed, the flight starts inside this call.
        if (round.hasSeats() && now >= round.launchAtMs()) {
            beginMoonFlight(round, now);
            return MarketResult.ok("Joined Crash. Launching now");
        }
        long remainSec = Math.max(0, (round.launchAtMs() - now + 999) / 1000);
        return MarketResult.ok("Joined Crash. Launch in " + remainSec + "s");
    }

    public MarketResult cashoutToTheMoon(ServerPlayer player) {
        if (!isEnabled()) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Casino is disabled");
        }
        ToTheMoonRound round = toTheMoon();
        if (round.phase() != ToTheMoonRound.Phase.FLYING) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "No flight in progress");
        }
        // Only seats of the current flight can cash out; a queued entry is not in seats.
        ToTheMoonRound.Seat seat = round.seats().get(player.getUUID());
        if (seat == null) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "You are not in this round");
        }
        if (seat.cashedOut) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Already cashed out");
        }
        // The current multiplier is adjusted by the Crash slider: bet 100 at an adjusted 2.35 pays
        // 235, net 135.
        double mult = round.multiplier();
        double edgedMult = GamblingSettings.edgedPayoutMultiplier(mult, settings().toTheMoonOddsSlider());
        long payout = Math.round(seat.betMills * edgedMult);
        long netMills = payout - seat.betMills;
        // Marked before queueing so finishMoonCrash skips this seat and does not also write a LOSE
        // row for it.
        seat.cashedOut = true;
        seat.cashoutMultiplier = edgedMult;
        seat.cashoutAtMs = System.currentTimeMillis();
        // Detail carries the edge-adjusted multiplier; the wallet pays after the delay.
        enqueueFinalizeAlreadyEscrowed(player.getUUID(), "to_the_moon", seat.betMills, netMills,
                String.format(Locale.ROOT, "%.1fx", edgedMult), 900L);
        return MarketResult.ok("");
    }

    /**
     * Advance launch timers and (if flying) the multiplier curve.
     *
     * @return {@code true} when broadcast state changed (phase, launch time, step, etc.).
     */
    public boolean tickToTheMoon(long nowMs) {
        // Called with the current time; each call may launch a flight, advance it, or end it in a
        // crash.
        ToTheMoonRound round = toTheMoon();
        GamblingSettings cfg = settings();

        boolean changed = false;
        long launchBefore = round.launchAtMs();
        ToTheMoonRound.Phase phaseBefore = round.phase();
        // ensureLoop may move the phase or launch time itself, so both are compared before and
        // after to report the change.
        round.ensureLoop(nowMs);
        if (round.launchAtMs() != launchBefore || round.phase() != phaseBefore) {
            changed = true;
        }

        // Launch the next flight once the post-crash intermission ends.
        if (round.phase() == ToTheMoonRound.Phase.CRASHED) {
            // The post-crash intermission ends when the launch time is reached, and the next
            // flight starts.
            if (nowMs >= round.launchAtMs()) {
                beginMoonFlight(round, nowMs);
                return true;
            }
            return changed;
        }
        // Launch once the waiting countdown ends.
        if (round.phase() == ToTheMoonRound.Phase.WAITING) {
            // Same launch rule for a waiting countdown.
            if (nowMs >= round.launchAtMs()) {
                beginMoonFlight(round, nowMs);
                return true;
            }
            return changed;
        }
        if (round.phase() != ToTheMoonRound.Phase.FLYING) return changed;

        // The step interval is at least 100 ms, which bounds how many catch-up steps one tick can
        // run.
        long stepMs = Math.max(100L, cfg.toTheMoonStepIntervalMs());
        double maxMult = cfg.toTheMoonMaxMultiplier();
        ToTheMoonStepMode stepMode = cfg.toTheMoonStepModeOrDefault();
        double stepValue = cfg.toTheMoonStepValueClamped();
        // Per-step crash chance from config, clamped to a sane range.
        double fairCrashP = Math.max(0.0001, Math.min(0.99, cfg.toTheMoonCrashChanceBps() / 10000.0));
        // The configured basis points are turned into a probability, clamped to 0.0001 through
        // 0.99, and turned back into basis points 1 to 9900; 250 gives a 2.5 percent chance per
        // step.
        int crashBps = Math.max(1, Math.min(9900, (int) Math.round(fairCrashP * 10000.0)));

        // Catch up any missed steps (server tick might lag).
        while (nowMs - round.lastStepAtMs() >= stepMs) {
            // Each missed step is stamped at the previous step plus the interval, so a tick 350 ms
            // late with 100 ms steps runs three steps, each with its own crash roll.
            round.stepMultiplier(round.lastStepAtMs() + stepMs, maxMult, stepMode, stepValue);
            changed = true;
            // Reaching the configured maximum ends the flight in a crash.
            if (round.multiplier() >= maxMult) {
                finishMoonCrash(round, nowMs);
                return true;
            }
            // A value from 0 to 9999 below crashBps happens with probability crashBps over 10000
            // per step.
            if (random.nextInt(10000) < crashBps) {
                finishMoonCrash(round, nowMs);
                return true;
            }
        }
        return changed;
    }

    private void beginMoonFlight(ToTheMoonRound round, long nowMs) {
        round.beginFlight(nowMs, settings().toTheMoonStartMultiplier());
    }

    private void finishMoonCrash(ToTheMoonRound round, long nowMs) {
        // Works on a copy of the seats taken before crash runs, so the loop is unaffected by what
        // crash does to the round.
        List<ToTheMoonRound.Seat> seats = new ArrayList<>(round.seatList());
        // Read before crash so the loss detail carries the multiplier the flight reached.
        double crashMult = round.multiplier();
        round.crash(nowMs, settings().toTheMoonIntermissionMs());

        for (ToTheMoonRound.Seat seat : seats) {
            // Seats still riding lose. Their stakes were taken at join, so nothing is credited;
            // seats that cashed out already have a finalize entry queued.
            if (!seat.cashedOut) {
                seat.cashedOut = true;
                seat.cashoutMultiplier = 0.0;
                seat.cashoutAtMs = nowMs;
                // Written directly instead of through publishRoundOutcome, with the same metrics,
                // last-result and ledger effects and no payout.
                state.gamblingDailyMetrics().put(seat.playerId,
                        dailyMetrics(seat.playerId).withRound(-seat.betMills));
                state.gamblingLastResult().put(seat.playerId,
                        new GamblingRoundResult("to_the_moon", false, seat.betMills,
                        -seat.betMills, nowMs, String.format(Locale.ROOT, "%.1fx", crashMult)));
                // Stake was already debited at join
                ledgerService.record(seat.playerId, null, "gambling",
                        LedgerEntry.ActionType.GAMBLING_BET_SETTLED, "to_the_moon", 1,
                        seat.betMills, seat.betMills, 0, -seat.betMills, "LOSE",
                        "crash");
            }
        }
    }

    // ──────────────────── History ────────────────────

    public List<GameHistoryEntry> gameHistory(UUID playerId, String game, int limit) {
        // Only this player's rows, newest first.
        List<GameHistoryEntry> rows = collectHistory(playerId, game);
        rows.sort(Comparator.comparingLong(GameHistoryEntry::atMs).reversed());
        return applyLimit(rows, limit);
    }

    public List<GameHistoryEntry> publicGameHistory(String game, int limit) {
        // A null player id gathers rows from every player.
        List<GameHistoryEntry> rows = collectHistory(null, game);
        rows.sort(Comparator.comparingLong(GameHistoryEntry::atMs).reversed());
        return applyLimit(rows, limit);
    }

    public List<GameHistoryEntry> publicHighRollers(String game, int limit) {
        List<GameHistoryEntry> rows = collectHistory(null, game);
        // Largest bet first; equal bets are ordered newest first.
        rows.sort(Comparator.comparingLong(GameHistoryEntry::betMills).reversed()
                .thenComparing(Comparator.comparingLong(GameHistoryEntry::atMs).reversed()));
        return applyLimit(rows, limit);
    }

    public List<GameHistoryEntry> publicLuckyRuns(String game, int limit) {
        List<GameHistoryEntry> rows = collectHistory(null, game);
        // Keeps only profitable wins, so the multiplier below is always above 1.
        rows.removeIf(row -> !row.win() || row.betMills() <= 0 || row.netMills() <= 0);
        // Ranked by return over bet: bet 10 with net 90 (10x) outranks bet 1000 with net 1000
        // (2x).
        rows.sort(Comparator.comparingDouble((GameHistoryEntry row) -> payoutMultiplier(row.betMills(), row.netMills()))
                .reversed()
                .thenComparing(Comparator.comparingLong(GameHistoryEntry::atMs).reversed()));
        return applyLimit(rows, limit);
    }

    private List<GameHistoryEntry> collectHistory(UUID playerId, String gameFilter) {
        List<GameHistoryEntry> rows = new ArrayList<>();
        // A null, blank or "all" filter covers every game; any other value must match the stored
        // item id exactly.
        boolean allGames = gameFilter == null || gameFilter.isBlank() || "all".equalsIgnoreCase(gameFilter);
        for (LedgerEntry entry : state.ledger().values()) {
            if (entry.actionType() != LedgerEntry.ActionType.GAMBLING_BET_SETTLED) continue;
            String item = entry.itemId() == null ? "" : entry.itemId();
            // Rows tagged deposit or withdraw and rows with no game id are left out of every
            // history list.
            if ("deposit".equals(item) || "withdraw".equals(item) || item.isBlank()) continue;
            if (!allGames && !item.equals(gameFilter)) continue;
            // A row with no primary player is dropped whenever a player filter is set.
            if (playerId != null && (entry.primaryPlayerId() == null || !entry.primaryPlayerId().equals(playerId))) continue;
            UUID pid = entry.primaryPlayerId();
            // The ledger unit value is read back as the bet, matching what publishRoundOutcome and
            // finishMoonCrash record, and the note becomes the detail text.
            rows.add(new GameHistoryEntry(
                    item,
                    entry.note() == null ? "" : entry.note(),
                    entry.unitSpurValue(),
                    entry.netSpurValue(),
                    "WIN".equals(entry.result()),
                    entry.timestamp(),
                    playerName(pid),
                    pid));
        }
        return rows;
    }

    private List<GameHistoryEntry> applyLimit(List<GameHistoryEntry> rows, int limit) {
        // A limit of zero or less means no trimming.
        if (limit > 0 && rows.size() > limit) {
            return new ArrayList<>(rows.subList(0, limit));
        }
        return rows;
    }

    private static double payoutMultiplier(long betMills, long netMills) {
        // A non-positive bet gives 0; a negative total return is raised to 0 before dividing.
        if (betMills <= 0) return 0.0;
        return (double) Math.max(0, betMills + netMills) / (double) betMills;
    }

    public record GameHistoryEntry(String game, String detail, long betMills, long netMills, boolean win,
                                   long atMs, String playerName, UUID playerId) {}

    // ──────────────────── Live activity ────────────────────

    /**
     * Counts every settled casino round recorded in the ledger within a rolling 24-hour
     * window (inclusive of both endpoints), grouped by game id. Deposit/withdraw rows and
     * rows without a game id are skipped.
     */
    public Map<String, Integer> roundsLast24hByGame() {
        Map<String, Integer> counts = new HashMap<>();
        long now = System.currentTimeMillis();
        // A rolling window of 24 hours ending now, not a calendar day.
        long windowStart = now - 24L * 3600_000L;
        for (LedgerEntry entry : state.ledger().values()) {
            if (entry.actionType() != LedgerEntry.ActionType.GAMBLING_BET_SETTLED) continue;
            String item = entry.itemId() == null ? "" : entry.itemId();
            if (item.isEmpty() || "deposit".equals(item) || "withdraw".equals(item)) continue;
            long ts = entry.timestamp();
            // Both ends are kept, and rows stamped after now are skipped.
            if (ts < windowStart || ts > now) continue;
            counts.merge(item, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * The player's casino net per hour over the last 24 hours
     * (0 = oldest hour … 23 = most recent hour). Deposit/withdraw rows are skipped.
     */
    public long[] hourlyNetMillsLast24h(UUID playerId) {
        long[] nets = new long[24];
        long now = System.currentTimeMillis();
        long windowStart = now - 24L * 3600_000L;
        for (LedgerEntry entry : state.ledger().values()) {
            if (entry.actionType() != LedgerEntry.ActionType.GAMBLING_BET_SETTLED) continue;
            if (entry.primaryPlayerId() == null || !entry.primaryPlayerId().equals(playerId)) continue;
            String item = entry.itemId() == null ? "" : entry.itemId();
            if ("deposit".equals(item) || "withdraw".equals(item)) continue;
            long ts = entry.timestamp();
            if (ts < windowStart || ts > now) continue;
            // Hour slot from the window start; a row stamped exactly at now gives 24 and is
            // dropped by the check below.
            int idx = (int) ((ts - windowStart) / 3600_000L);
            if (idx < 0 || idx >= 24) continue;
            nets[idx] += entry.netSpurValue();
        }
        return nets;
    }

    /**
     * The player's casino net per minute over the last 60 minutes
     * (0 = oldest minute … 59 = most recent minute) — the minute-resolution twin of
     * {@link #hourlyNetMillsLast24h}.
     */
    public long[] minuteNetMillsLast1h(UUID playerId) {
        long[] nets = new long[60];
        long now = System.currentTimeMillis();
        long windowStart = now - 60L * 60_000L;
        for (LedgerEntry entry : state.ledger().values()) {
            if (entry.actionType() != LedgerEntry.ActionType.GAMBLING_BET_SETTLED) continue;
            if (entry.primaryPlayerId() == null || !entry.primaryPlayerId().equals(playerId)) continue;
            String item = entry.itemId() == null ? "" : entry.itemId();
            if ("deposit".equals(item) || "withdraw".equals(item)) continue;
            long ts = entry.timestamp();
            if (ts < windowStart || ts > now) continue;
            // Minute slot from the window start; a row stamped exactly at now gives 60 and is
            // dropped below.
            int idx = (int) ((ts - windowStart) / 60_000L);
            if (idx < 0 || idx >= 60) continue;
            nets[idx] += entry.netSpurValue();
        }
        return nets;
    }

    /**
     * The player's casino net over the last 7 calendar days in 14 half-day buckets.
     * Index {@code dayIdx * 2} is 00:00–11:59 and {@code dayIdx * 2 + 1} is 12:00–23:59
     * of day {@code dayIdx}; {@code dayIdx} 0 = 6 days ago, 6 = today.
     */
    public long[] halfDayNetMillsLast7d(UUID playerId) {
        long[] nets = new long[14];
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        LocalDate start = today.minusDays(6);
        // Local midnight six days ago through the coming local midnight, built from the zone so
        // the boundaries follow the server's local days.
        long windowStartMs = start.atStartOfDay(zone).toInstant().toEpochMilli();
        long windowEndMs = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        for (LedgerEntry entry : state.ledger().values()) {
            if (entry.actionType() != LedgerEntry.ActionType.GAMBLING_BET_SETTLED) continue;
            if (entry.primaryPlayerId() == null || !entry.primaryPlayerId().equals(playerId)) continue;
            String item = entry.itemId() == null ? "" : entry.itemId();
            if ("deposit".equals(item) || "withdraw".equals(item)) continue;
            long ts = entry.timestamp();
            if (ts < windowStartMs || ts >= windowEndMs) continue;
            LocalDateTime ldt = Instant.ofEpochMilli(ts).atZone(zone).toLocalDateTime();
            // The day slot comes from the local date, so a row at 15:30 two days ago is day 4 and,
            // being after noon, lands at index 9.
            int dayIdx = (int) (ldt.toLocalDate().toEpochDay() - start.toEpochDay());
            if (dayIdx < 0 || dayIdx >= 7) continue;
            int half = ldt.getHour() < 12 ? 0 : 1;
            nets[dayIdx * 2 + half] += entry.netSpurValue();
        }
        return nets;
    }

    /**
     * Per-day casino net totals for the last 7 days (index 0 = 6 days ago, 6 = today),
     * summed from the two half-day slots of {@link #halfDayNetMillsLast7d}.
     */
    public long[] weeklyNetMillsEndingToday(UUID playerId) {
        long[] halfDay = halfDayNetMillsLast7d(playerId);
        long[] nets = new long[7];
        for (int i = 0; i < 7; i++) {
            // Each day is the sum of its morning and afternoon slots.
            nets[i] = halfDay[i * 2] + halfDay[i * 2 + 1];
        }
        return nets;
    }

    /**
     * Casino net spur for the current calendar day (system timezone), taken from the
     * ledger via {@link #weeklyNetMillsEndingToday}.
     */
    public long todayNetMillsFromLedger(UUID playerId) {
        long[] weekly = weeklyNetMillsEndingToday(playerId);
        // The last slot of the weekly array is today.
        return weekly.length > 0 ? weekly[weekly.length - 1] : 0L;
    }
}
