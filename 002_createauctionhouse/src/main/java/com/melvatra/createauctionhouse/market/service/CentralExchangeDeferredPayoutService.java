/*
 * Holds back payouts for Central Exchange supply and sends them to players' mailboxes at most once
 * an hour. accrueSupply records into three maps in the shared world state. One is a per-item
 * accrued total, and two are keyed by an "item|player" participation key: supplied quantity and
 * payout mills. runHourlyPayoutIfDue is called with the current time in milliseconds. It first
 * pays each player's recorded payout, then splits any per-item surplus among suppliers by
 * quantity, then clears the accruals. recordDemandRevenue keeps a per-item demand revenue pool.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Deferred supplier payouts for Central Exchange supply: accrue on server, drip into mailbox hourly.
 */
public final class CentralExchangeDeferredPayoutService {
    private final MarketWorldState state;
    private final CentralExchangeSettingsService settingsService;
    private final MailboxService mailboxService;

    public CentralExchangeDeferredPayoutService(
            MarketWorldState state,
            CentralExchangeSettingsService settingsService,
            MailboxService mailboxService) {
        this.state = state;
        this.settingsService = settingsService;
        this.mailboxService = mailboxService;
    }

    public void accrueSupply(String itemId, UUID playerId, long quantity, long payoutMills) {
        // When the feature is off or the payout is not positive, nothing is recorded, including
        // the quantity.
        if (!settingsService.settings().deferredSupplyPayoutEnabled() || payoutMills <= 0L) {
            return;
        }
        state.exchangeDeferredAccruedMills().merge(itemId, payoutMills, Long::sum);
        String participationKey = participationKey(itemId, playerId);
        state.exchangeSupplyParticipation().merge(participationKey, quantity, Long::sum);
        state.exchangeDeferredPlayerPayoutMills().merge(participationKey, payoutMills, Long::sum);
    }

    public boolean deferredEnabled() {
        return settingsService.settings().deferredSupplyPayoutEnabled();
    }

    /**
     * A reversed demand passes its refund as a negative amount; the pool never drops below zero.
     */
    public void recordDemandRevenue(String itemId, long revenueMills) {
        if (revenueMills == 0L) {
            return;
        }
        // Negative amounts are clamped. For example, a pool of 100 given a refund of -150 is
        // stored as 0.
        state.exchangeWindowDemandRevenueMills().put(itemId, Math.max(0L, state.exchangeWindowDemandRevenueMills().getOrDefault(itemId, 0L) + revenueMills));
    }

    public void runHourlyPayoutIfDue(MinecraftServer server, long now) {
        CentralExchangeSettings settings = settingsService.settings();
        if (!settings.deferredSupplyPayoutEnabled()) {
            return;
        }
        long hourMs = 60L * 60L * 1000L;
        // If lastDeferredPayoutAt is 0, the payout runs at once. Otherwise runs are at least
        // 3,600,000 ms apart.
        if (settings.lastDeferredPayoutAt() > 0L && now - settings.lastDeferredPayoutAt() < hourMs) {
            return;
        }
        distributeDeferredSupplyPayouts(server);
        // The timestamp is set only after distribution, so the next run is measured from this one.
        settingsService.markDeferredPayout(now);
    }

    private void distributeDeferredSupplyPayouts(MinecraftServer server) {
        // The copy is iterated safely, and it is reused below to work out how much of each item's
        // accrual was already paid.
        Map<String, Long> playerPayouts = new HashMap<>(state.exchangeDeferredPlayerPayoutMills());
        for (Map.Entry<String, Long> entry : playerPayouts.entrySet()) {
            long mills = entry.getValue();
            if (mills <= 0L) {
                continue;
            }
            UUID playerId = playerIdFromParticipationKey(entry.getKey());
            if (playerId == null) {
                continue;
            }
            mailboxService.deliverSpur(server, playerId, MailboxEntry.Type.SALE_PROCEEDS, mills, "exchange_deferred_supply");
        }
        for (Map.Entry<String, Long> accrualEntry : new HashMap<>(state.exchangeDeferredAccruedMills()).entrySet()) {
            String itemId = accrualEntry.getKey();
            long totalAccrued = accrualEntry.getValue();
            if (totalAccrued <= 0L) {
                continue;
            }
            // The prefix ends with "|", so item "a" does not match keys for item "ab".
            long alreadyPaid = playerPayouts.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(itemId + "|"))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
            long remaining = totalAccrued - alreadyPaid;
            if (remaining <= 0L) {
                continue;
            }
            long totalQty = 0L;
            for (Map.Entry<String, Long> partEntry : state.exchangeSupplyParticipation().entrySet()) {
                if (partEntry.getKey().startsWith(itemId + "|")) {
                    totalQty += partEntry.getValue();
                }
            }
            if (totalQty <= 0L) {
                continue;
            }
            for (Map.Entry<String, Long> partEntry : state.exchangeSupplyParticipation().entrySet()) {
                if (!partEntry.getKey().startsWith(itemId + "|")) {
                    continue;
                }
                UUID playerId = playerIdFromParticipationKey(partEntry.getKey());
                if (playerId == null) {
                    continue;
                }
                // Shares are proportional to supplied quantity, with integer division. For
                // example, remaining 100 and quantities 3 of 7 give 300 / 7 = 42, and rounding
                // remainders are not paid.
                long share = remaining * partEntry.getValue() / totalQty;
                if (share <= 0L) {
                    continue;
                }
                mailboxService.deliverSpur(server, playerId, MailboxEntry.Type.SALE_PROCEEDS, share, "exchange_deferred_supply");
            }
        }
        // Demand revenue and participation are kept across payouts only when the window is zero
        // hours or less.
        long windowMs = settingsService.settings().supplyDemandWindowHours() * 60L * 60L * 1000L;
        if (windowMs > 0L) {
            state.exchangeWindowDemandRevenueMills().clear();
            state.exchangeSupplyParticipation().clear();
        }
        // Accruals are always cleared after a run, whether or not anything was delivered.
        state.exchangeDeferredAccruedMills().clear();
        state.exchangeDeferredPlayerPayoutMills().clear();
    }

    /**
     * Builds a key of the form "itemId|uuid". The same form is matched by the prefix checks and
     * parsed by playerIdFromParticipationKey.
     */
    public static String participationKey(String itemId, UUID playerId) {
        return itemId + "|" + playerId;
    }

    private static UUID playerIdFromParticipationKey(String key) {
        // Splits at the last '|' so that an item ID containing '|' still parses. The method
        // returns null when there is no '|', nothing follows it, or the tail is not a valid UUID.
        int split = key.lastIndexOf('|');
        if (split < 0 || split >= key.length() - 1) {
            return null;
        }
        try {
            return UUID.fromString(key.substring(split + 1));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
