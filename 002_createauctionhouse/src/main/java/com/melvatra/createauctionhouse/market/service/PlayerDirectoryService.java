/*
 * Builds the player directory list. It gathers every UUID found among online players, market
 * profiles, listing sellers, order buyers, mailbox owners, ledger participants and exchange bank
 * holders. For each id it combines profile totals, counts of that player's listings, orders and
 * mail, ledger tax and last activity, and wallet plus bank balance into a PlayerSummary. Display
 * names are resolved and remembered along the way, and the list is sorted by name. The balance
 * helpers are shared with the leaderboard.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.PlayerMarketProfile;
import com.melvatra.createauctionhouse.market.domain.PlayerSummary;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class PlayerDirectoryService {
    private PlayerDirectoryService() {
    }

    static List<PlayerSummary> buildSummaries(MarketRuntime ctx) {
        // The LinkedHashSet keeps a player who appears in several sources only once, in first-seen
        // order, starting with online players.
        Set<UUID> ids = new LinkedHashSet<>();
        for (ServerPlayer online : ctx.server.getPlayerList().getPlayers()) {
            ids.add(online.getUUID());
        }
        ids.addAll(ctx.state.profiles().keySet());
        for (Listing listing : ctx.state.listings().values()) {
            ids.add(listing.sellerId());
        }
        for (Order order : ctx.state.orders().values()) {
            ids.add(order.buyerId());
        }
        for (MailboxEntry entry : ctx.state.mailbox().values()) {
            ids.add(entry.playerId());
        }
        for (LedgerEntry entry : ctx.state.ledger().values()) {
            // Either ledger participant may be null, so each is checked before it is added.
            if (entry.primaryPlayerId() != null) {
                ids.add(entry.primaryPlayerId());
            }
            if (entry.secondaryPlayerId() != null) {
                ids.add(entry.secondaryPlayerId());
            }
        }
        ids.addAll(ctx.state.exchangeBankMills().keySet());

        ArrayList<PlayerSummary> summaries = new ArrayList<>();
        // Each player rescans all listings, orders, mailbox entries and ledger entries, so the
        // cost grows with players times records.
        for (UUID id : ids) {
            String displayName = PlayerNameResolver.resolve(ctx, id);
            // Storing the resolved name is a side effect of building the list.
            PlayerNameResolver.rememberResolvedName(ctx, id, displayName);
            PlayerMarketProfile profile = ctx.state.profiles().get(id);
            // A player with no profile, for example one known only from a listing, gets an empty
            // role and zero totals.
            String roleId = profile == null ? "" : profile.selectedRoleId();
            int unlocked = profile == null ? 0 : profile.unlockedNodeIds().size();
            long bought = profile == null ? 0L : profile.totalBoughtSpur();
            long sold = profile == null ? 0L : profile.totalSoldSpur();
            long supplied = profile == null ? 0L : profile.totalSupplied();
            long demanded = profile == null ? 0L : profile.totalDemanded();
            long listings = ctx.state.listings().values().stream()
                    .filter(listing -> listing.sellerId().equals(id))
                    .count();
            long orders = ctx.state.orders().values().stream()
                    .filter(order -> order.buyerId().equals(id))
                    .count();
            long mailbox = ctx.state.mailbox().values().stream()
                    .filter(mail -> mail.playerId().equals(id))
                    .count();
            // The ledger match covers either participant slot; with no matching entries, lastTx is
            // 0.
            long lastTx = ctx.state.ledger().values().stream()
                    .filter(ledger -> id.equals(ledger.primaryPlayerId()) || id.equals(ledger.secondaryPlayerId()))
                    .mapToLong(LedgerEntry::timestamp)
                    .max()
                    .orElse(0L);
            long totalTax = ctx.state.ledger().values().stream()
                    .filter(ledger -> id.equals(ledger.primaryPlayerId()) || id.equals(ledger.secondaryPlayerId()))
                    .mapToLong(LedgerEntry::taxOrFeeSpurValue)
                    .sum();
            long bankMills = ctx.exchangeBankService.heldMills(id);
            long walletMills = resolveWalletMills(ctx, id);
            // Balance is wallet plus bank in mills, for example 1500 + 250 = 1750.
            long balanceMills = walletMills + bankMills;
            summaries.add(new PlayerSummary(id, displayName, roleId, unlocked, balanceMills, walletMills, bankMills, listings, orders, mailbox, bought, sold, supplied, demanded, totalTax, lastTx, ""));
        }

        // Sorting is by display name only, so players with equal names keep their insertion order
        // relative to each other.
        summaries.sort(Comparator.comparing(PlayerSummary::playerName));
        return summaries;
    }

    /**
     * Uses the same wallet plus bank sum as the summaries, so leaderboard and directory balances
     * agree.
     */
    static long resolveBalanceMillsForLeaderboard(MarketRuntime ctx, UUID id) {
        return resolveBalanceMills(ctx, id);
    }

    private static long resolveBalanceMills(MarketRuntime ctx, UUID id) {
        return resolveWalletMills(ctx, id) + ctx.exchangeBankService.heldMills(id);
    }

    /**
     * Without Numismatics the wallet counts as 0, so the balance falls back to bank holdings
     * alone. Otherwise the spur balance is converted to mills.
     */
    private static long resolveWalletMills(MarketRuntime ctx, UUID id) {
        if (!ctx.currencyService.isNumismaticsAvailable()) {
            return 0L;
        }
        return SpurMoney.toMills(ctx.currencyService.getSpurBalance(ctx.server, id));
    }

}
