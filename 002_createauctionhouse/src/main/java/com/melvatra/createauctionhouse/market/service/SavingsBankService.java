/*
 * Runs a savings bank in which players move Spur from their exchange-bank balance into timestamped
 * deposit lots, kept per player in the shared MarketWorldState maps. Each lot earns interest once
 * per cycle after a minimum hold, and the earnings collect in a per-player pending pool until
 * claimed to the mailbox. The rate follows the funding ratio, which is all saved principal divided
 * by all Spur held by known players across wallets, banks, savings and pending mail. Withdraw and
 * claim call accrueInterest first, so cycles that matured earlier are credited before principal or
 * the pool changes.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.SavingsBankSettings;
import com.melvatra.createauctionhouse.market.domain.SavingsBankYieldMath;
import com.melvatra.createauctionhouse.market.domain.SavingsDepositLot;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.SpurParseResult;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SavingsBankService {
    private final MinecraftServer server;
    /**
     * Holds every lot list, the pending-interest pool and the balance maps that feed the global
     * supply, so changes here are seen by the other services that share it.
     */
    private final MarketWorldState state;
    private final CurrencyService currencyService;
    private final ExchangeBankService exchangeBankService;
    private final MailboxService mailboxService;
    private final LedgerService ledgerService;

    public SavingsBankService(MinecraftServer server, MarketWorldState state, CurrencyService currencyService,
                              ExchangeBankService exchangeBankService, MailboxService mailboxService,
                              LedgerService ledgerService) {
        this.server = server;
        this.state = state;
        this.currencyService = currencyService;
        this.exchangeBankService = exchangeBankService;
        this.mailboxService = mailboxService;
        this.ledgerService = ledgerService;
    }

    public SavingsBankSettings settings() {
        return state.savingsBankSettings();
    }

    public boolean isEnabled() {
        return settings().enabled();
    }

    private List<SavingsDepositLot> lots(UUID playerId) {
        // computeIfAbsent stores an empty list for a player with no lots, so even read-only
        // callers add a key that knownPlayerIds later picks up; nextInterestAtMs and
        // accrueInterest use get to avoid this.
        return state.savingsBankLots().computeIfAbsent(playerId, ignored -> new ArrayList<>());
    }

    public List<SavingsDepositLot> lotsView(UUID playerId) {
        // Returns an unmodifiable snapshot, so callers cannot add or remove lots behind this
        // service.
        return List.copyOf(lots(playerId));
    }

    public long totalPrincipalMills(UUID playerId) {
        long total = 0L;
        for (SavingsDepositLot lot : lots(playerId)) total += lot.amountMills();
        return total;
    }

    /**
     * Uses the millisecond hold setting rather than the cycle count used by interest; a lot is
     * eligible once now minus its deposit time reaches minHoldMs.
     */
    public long eligiblePrincipalMills(UUID playerId) {
        long now = System.currentTimeMillis();
        long minHold = settings().minHoldMs();
        long total = 0L;
        for (SavingsDepositLot lot : lots(playerId)) {
            if (now - lot.depositedAtMs() >= minHold) total += lot.amountMills();
        }
        return total;
    }

    public long pendingInterestMills(UUID playerId) {
        return state.savingsBankPendingInterestMills().getOrDefault(playerId, 0L);
    }

    public long globalSupplyMills() {
        return computeGlobalSupplyMills(knownPlayerIds());
    }

    public long globalPrincipalMills() {
        long total = 0L;
        for (List<SavingsDepositLot> lots : state.savingsBankLots().values()) {
            for (SavingsDepositLot lot : lots) total += Math.max(0L, lot.amountMills());
        }
        return Math.max(0L, total);
    }

    public double fundingRatio() {
        long supply = globalSupplyMills();
        if (supply <= 0L) return 0.0D;
        // Principal is also part of the supply, so the ratio normally stays within zero to one;
        // for example 2_000 saved out of a supply of 8_000 gives 0.25. The clamp guards against
        // anything outside that range.
        return Math.max(0.0D, Math.min(1.0D, (double) globalPrincipalMills() / supply));
    }

    public double currentYieldPercent() {
        return SavingsBankYieldMath.yieldPercentForFundingRatio(fundingRatio(), settings());
    }

    public long nextInterestAtMs(UUID playerId) {
        List<SavingsDepositLot> playerLots = state.savingsBankLots().get(playerId);
        if (playerLots == null || playerLots.isEmpty()) return 0L;
        // Mirrors accrueInterest: with minHoldCycles 2 and creditedDays 0 the first payout is at
        // deposit plus two cycles, and after one credited cycle it is at deposit plus three.
        long cycleMs = Math.max(3_600_000L, settings().interestCycleMs());
        long minHoldCycles = Math.max(1L, settings().minHoldCycles());
        long soonest = Long.MAX_VALUE;
        for (SavingsDepositLot lot : playerLots) {
            long nextCycleIndex = lot.creditedDays() + minHoldCycles;
            long at = lot.depositedAtMs() + nextCycleIndex * cycleMs;
            if (at < soonest) soonest = at;
        }
        // Any lot leaves soonest below Long.MAX_VALUE, so the fallback to 0 only matters if the
        // computed times overflow.
        return soonest == Long.MAX_VALUE ? 0L : soonest;
    }

    /**
     * Accrues matured interest cycles into pending pool.
     * An interest cycle is only eligible once minHoldCycles full cycles have elapsed since deposit.
     */
    public boolean accrueInterest(UUID playerId) {
        List<SavingsDepositLot> playerLots = state.savingsBankLots().get(playerId);
        if (playerLots == null || playerLots.isEmpty()) return false;
        long now = System.currentTimeMillis();
        // Cycle length is at least one hour, even if the setting is smaller.
        long cycleMs = Math.max(3_600_000L, settings().interestCycleMs());
        long minHoldCycles = Math.max(1L, settings().minHoldCycles());
        // The rate is read once, so every lot and every newly matured cycle in this call pays the
        // same basis points.
        int rateBps = currentRateBasisPoints();
        boolean changed = false;
        long totalNewInterest = 0L;
        List<SavingsDepositLot> updated = new ArrayList<>(playerLots.size());
        for (SavingsDepositLot lot : playerLots) {
            long ageCycles = (now - lot.depositedAtMs()) / cycleMs;
            // Subtract (minHoldCycles - 1) so the first eligible cycle fires when ageCycles == minHoldCycles.
            long maturedCycles = Math.max(0L, ageCycles - (minHoldCycles - 1L));
            // creditedDays records how many matured cycles have already been paid, so only the
            // difference is paid. Example: minHoldCycles 2, lot age 5 cycles, creditedDays 1 gives
            // matured 4 and newCycles 3.
            long newCycles = Math.max(0L, maturedCycles - lot.creditedDays());
            if (newCycles > 0) {
                // All newly matured cycles are paid at the current rate.
                totalNewInterest += (lot.amountMills() * rateBps / 10_000L) * newCycles;
                updated.add(lot.withCreditedDays(maturedCycles));
                changed = true;
            } else {
                updated.add(lot);
            }
        }
        // The list is replaced rather than edited in place, so any list obtained before this call
        // is stale afterwards.
        if (changed) state.savingsBankLots().put(playerId, updated);
        if (totalNewInterest > 0L) {
            state.savingsBankPendingInterestMills().merge(playerId, totalNewInterest, Long::sum);
            changed = true;
        }
        return changed;
    }

    /**
     * Deposits Spur from the player's exchange-bank balance into a new savings lot.
     */
    public MarketResult deposit(ServerPlayer player, String rawSpurAmount) {
        if (!isEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Savings bank is disabled");
        }
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(rawSpurAmount);
        if (!parsed.ok()) return MarketResult.fail(MarketErrorCode.INVALID_PRICE, parsed.error());
        long amountMills = parsed.mills();
        // The balance is checked before withdraw is called, so a failed check leaves both the bank
        // balance and the lots unchanged.
        if (!exchangeBankService.canAfford(player, amountMills)) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough Spur to deposit");
        }
        exchangeBankService.withdraw(player, amountMills, "savings_bank_deposit");
        UUID playerId = player.getUUID();
        // The new lot starts with zero credited cycles and the current time, so its hold period
        // starts now; deposit does not accrue existing lots first.
        lots(playerId).add(new SavingsDepositLot(amountMills, System.currentTimeMillis(), 0L));
        ledgerService.record(playerId, null, "savings_bank", LedgerEntry.ActionType.SAVINGS_BANK_DEPOSITED,
                "principal", 1L, amountMills, amountMills, 0L, -amountMills, "OK", "deposit");
        return MarketResult.ok("Deposited " + currencyService.formatMills(amountMills) + " into savings");
    }

    /**
     * Withdraws principal only (not interest), draining lots in stored order.
     */
    public MarketResult withdraw(ServerPlayer player, String rawSpurAmount) {
        UUID playerId = player.getUUID();
        // Matured interest is credited before principal leaves, so cycles earned by the withdrawn
        // amount are not lost.
        accrueInterest(playerId);
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(rawSpurAmount);
        if (!parsed.ok()) return MarketResult.fail(MarketErrorCode.INVALID_PRICE, parsed.error());
        long amountMills = parsed.mills();
        long total = totalPrincipalMills(playerId);
        if (amountMills > total) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough principal in savings");
        }
        long remaining = amountMills;
        List<SavingsDepositLot> updated = new ArrayList<>();
        // Lots are added in deposit order, so the oldest are drained first. Example: lots of 300
        // and 500 and a withdrawal of 400 remove the first lot and leave one lot of 400.
        for (SavingsDepositLot lot : lots(playerId)) {
            if (remaining <= 0L) { updated.add(lot); continue; }
            if (lot.amountMills() <= remaining) {
                remaining -= lot.amountMills();
                // Drain entire lot — do not add to updated
            } else {
                updated.add(lot.withAmount(lot.amountMills() - remaining));
                remaining = 0L;
            }
        }
        // The principal check above keeps remaining at zero here, so the lots removed always sum
        // to amountMills.
        state.savingsBankLots().put(playerId, updated);
        exchangeBankService.credit(player, amountMills);
        ledgerService.record(playerId, null, "savings_bank", LedgerEntry.ActionType.SAVINGS_BANK_WITHDRAWN,
                "principal", 1L, amountMills, amountMills, 0L, amountMills, "OK", "withdraw");
        return MarketResult.ok("Withdrew " + currencyService.formatMills(amountMills) + " from savings");
    }

    /**
     * Claims all pending interest and sends it to the player's mailbox as Spur.
     */
    public MarketResult claimInterest(ServerPlayer player) {
        UUID playerId = player.getUUID();
        accrueInterest(playerId);
        long pending = pendingInterestMills(playerId);
        if (pending <= 0L) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "No interest to claim yet");
        }
        // The pool is cleared before delivery; the delivered amount then counts in the global
        // supply through pending mailbox entries instead.
        state.savingsBankPendingInterestMills().remove(playerId);
        mailboxService.deliverSpur(player.server, playerId, MailboxEntry.Type.BANK_INTEREST, pending, "savings_bank_interest");
        ledgerService.record(playerId, null, "savings_bank", LedgerEntry.ActionType.SAVINGS_BANK_INTEREST_CLAIMED,
                "interest", 1L, pending, pending, 0L, 0L, "OK", "claim");
        if (settings().announceInterestClaims()) {
            MarketAnnouncementService.announceBankInterest(player, currencyService.formatMills(pending));
        }
        return MarketResult.ok("Sent " + currencyService.formatMills(pending) + " interest to your mailbox");
    }

    // --- Private helpers ---

    private int currentRateBasisPoints() {
        // Converts the yield percent to basis points, so 2.5% becomes 250; a negative yield is
        // treated as zero.
        return Math.max(0, (int) Math.round(currentYieldPercent() * 100.0D));
    }

    private Set<UUID> knownPlayerIds() {
        // LinkedHashSet removes duplicates, so a player found in several maps is counted only once
        // in the global supply.
        Set<UUID> ids = new LinkedHashSet<>();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            ids.add(online.getUUID());
        }
        ids.addAll(state.profiles().keySet());
        ids.addAll(state.savingsBankLots().keySet());
        ids.addAll(state.savingsBankPendingInterestMills().keySet());
        ids.addAll(state.gamblingBalanceMills().keySet());
        ids.addAll(state.exchangeBankMills().keySet());
        return ids;
    }

    private long computeGlobalSupplyMills(Set<UUID> playerIds) {
        long total = 0L;
        for (UUID playerId : playerIds) {
            // Wallet balances are counted only when the Numismatics integration reports it is
            // available; otherwise the supply comes from stored maps and the mailbox only.
            if (currencyService.isNumismaticsAvailable()) {
                total += SpurMoney.toMills(currencyService.getSpurBalance(server, playerId));
            }
            // Negative stored balances are clamped to zero so they cannot lower the supply.
            total += Math.max(0L, state.exchangeBankMills().getOrDefault(playerId, 0L));
            total += Math.max(0L, state.gamblingBalanceMills().getOrDefault(playerId, 0L));
            total += Math.max(0L, state.savingsBankPendingInterestMills().getOrDefault(playerId, 0L));
            List<SavingsDepositLot> lots = state.savingsBankLots().get(playerId);
            if (lots != null) for (SavingsDepositLot lot : lots) total += Math.max(0L, lot.amountMills());
            total += pendingMailboxMills(playerId);
        }
        return Math.max(0L, total);
    }

    private long pendingMailboxMills(UUID playerId) {
        // Scans the whole mailbox once per player, adding moneyAmountSpur from that player's
        // entries that are still pending.
        return state.mailbox().values().stream()
                .filter(e -> playerId.equals(e.playerId()))
                .filter(e -> e.status() == MailboxEntry.Status.PENDING)
                .mapToLong(MailboxEntry::moneyAmountSpur)
                .sum();
    }
}
