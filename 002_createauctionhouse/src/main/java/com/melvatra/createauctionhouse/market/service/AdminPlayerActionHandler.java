/*
 * Carries out admin actions on one player's market data and money. It cancels their open listings
 * and orders through the auction and order services, invalidates or drops pending mailbox entries,
 * and moves whole-Spur amounts into or out of the wallet. It can also wipe the per-player exchange
 * bank and the leaderboard snapshots. Each money change pairs a currency or exchange-bank call
 * with an ADMIN_ADJUSTMENT ledger record in mills. A malformed player id makes UUID.fromString
 * throw IllegalArgumentException before that method changes any state.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class AdminPlayerActionHandler {
    private final MarketRuntime runtime;
    private final AdminHandlerSupport support;

    AdminPlayerActionHandler(MarketRuntime runtime, AdminHandlerSupport support) {
        this.runtime = runtime;
        this.support = support;
    }

    void clearPlayerListings(ServerPlayer admin, String playerId) {
        UUID uuid = UUID.fromString(playerId);
        // Ids are gathered into a separate list before any cancellation, so the loop below never
        // iterates the listings map itself. Only ACTIVE and PARTIAL listings qualify; all other
        // statuses are left as they are.
        List<Long> ids = runtime.state.listings().values().stream()
                .filter(listing -> listing.sellerId().equals(uuid))
                .filter(listing -> listing.status() == Listing.Status.ACTIVE || listing.status() == Listing.Status.PARTIAL)
                .map(Listing::id)
                .toList();
        for (Long id : ids) {
            runtime.auctionService.cancelListing(admin, id, true);
        }
    }

    void clearPlayerOrders(ServerPlayer admin, String playerId) {
        UUID uuid = UUID.fromString(playerId);
        // Same two-step pattern as for listings: the ids of the buyer's ACTIVE or PARTIAL orders
        // are collected first and cancelled afterwards.
        List<Long> ids = runtime.state.orders().values().stream()
                .filter(order -> order.buyerId().equals(uuid))
                .filter(order -> order.status() == Order.Status.ACTIVE || order.status() == Order.Status.PARTIAL)
                .map(Order::id)
                .toList();
        for (Long id : ids) {
            runtime.orderService.cancelOrder(admin, id, true);
        }
    }

    void clearPlayerMailbox(String playerId) {
        UUID uuid = UUID.fromString(playerId);
        // Pending entries for this player are replaced with copies marked INVALID, and their
        // source gets the prefix "admin_invalidated:". Id, item, amount and creation time are
        // kept. Entries are retained rather than deleted, unlike clearAllPendingMailboxes. Every
        // other entry is returned unchanged.
        runtime.state.mailbox().replaceAll((id, entry) -> {
            if (entry.playerId().equals(uuid) && entry.status() == MailboxEntry.Status.PENDING) {
                return new MailboxEntry(entry.id(), entry.playerId(), entry.type(), MailboxEntry.Status.INVALID, entry.itemStack(), entry.moneyAmountSpur(), "admin_invalidated:" + entry.source(), entry.createdAt());
            }
            return entry;
        });
    }

    int clearAllPendingMailboxes() {
        int cleared = 0;
        // An explicit iterator lets entries be removed while walking the map. Removing through the
        // entry-set iterator deletes from the mailbox map itself, for every player, and the
        // returned count is the number removed.
        Iterator<Map.Entry<Long, MailboxEntry>> iterator = runtime.state.mailbox().entrySet().iterator();
        while (iterator.hasNext()) {
            MailboxEntry entry = iterator.next().getValue();
            if (entry.status() == MailboxEntry.Status.PENDING) {
                iterator.remove();
                cleared++;
            }
        }
        return cleared;
    }

    void setPlayerRole(String playerId, String roleId) {
    }

    void resetPlayerRole(String playerId) {
    }

    void unlockFirstNode(String playerId) {
    }

    void resetRoleSwitchCooldown(String playerId) {
    }

    int resetAllRoleSwitchCooldowns() {
        return 0;
    }

    int resetAllPlayerRoles() {
        return 0;
    }

    void refreshPlayerBalance(String playerId) {
    }

    void compensatePlayer(String playerId, long amountWholeSpur) {
        UUID uuid = UUID.fromString(playerId);
        // Amounts below one are raised to one, so a zero or negative request such as -5 still
        // deposits 1 whole Spur.
        long whole = Math.max(1L, amountWholeSpur);
        runtime.currencyService.depositSpur(runtime.server, uuid, whole, "admin_compensation");
        long mills = SpurMoney.toMills(whole);
        // The deposit is recorded in mills, with the same value as the positive net change.
        // deductPlayer records it as negative.
        runtime.ledgerService.record(uuid, null, "admin", LedgerEntry.ActionType.ADMIN_ADJUSTMENT, null, 0L, 0L, mills, 0L, mills, "OK", "compensate");
    }

    void deductPlayer(String playerId, long amountWholeSpur) {
        UUID uuid = UUID.fromString(playerId);
        long whole = Math.max(1L, amountWholeSpur);
        long mills = SpurMoney.toMills(whole);
        // Affordability counts the wallet plus the exchange-bank balance. A shortfall throws
        // before any withdrawal, so no partial deduction takes place.
        if (affordableMills(uuid) < mills) {
            throw new MarketException(MarketErrorCode.INSUFFICIENT_FUNDS, "Insufficient Spur for deduction");
        }
        // Online players are charged through the exchange bank service with their live player
        // object. Offline players go through withdrawMillsOffline, which draws on the bank first.
        ServerPlayer online = runtime.server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            runtime.exchangeBankService.withdraw(online, mills, "admin_deduct");
        } else {
            withdrawMillsOffline(uuid, mills, "admin_deduct");
        }
        runtime.ledgerService.record(uuid, null, "admin", LedgerEntry.ActionType.ADMIN_ADJUSTMENT, null, 0L, 0L, mills, 0L, -mills, "OK", "deduct");
    }

    void setPlayerWallet(String playerId, long targetWholeSpur) {
        UUID uuid = UUID.fromString(playerId);
        // Negative targets clamp to zero. Example: with a balance of 10, a target of 4 calls
        // deductPlayer(6), a target of 15 calls compensatePlayer(5), and 10 does nothing. Since a
        // branch runs only when the values differ, the minimum-of-one clamp in those methods never
        // changes the difference.
        long target = Math.max(0L, targetWholeSpur);
        long currentWhole = runtime.currencyService.getSpurBalance(runtime.server, uuid);
        if (target > currentWhole) {
            compensatePlayer(playerId, target - currentWhole);
        } else if (target < currentWhole) {
            deductPlayer(playerId, currentWhole - target);
        }
    }

    void resetExchangeBank(String playerId) {
        UUID uuid = UUID.fromString(playerId);
        // clearHeld returns the mills it removed. When that is zero or less, nothing is written to
        // the ledger.
        long cleared = runtime.exchangeBankService.clearHeld(uuid);
        if (cleared <= 0L) {
            return;
        }
        runtime.ledgerService.record(uuid, null, "admin", LedgerEntry.ActionType.ADMIN_ADJUSTMENT, null, 0L, 0L, cleared, 0L, -cleared, "OK", "reset_exchange_bank");
    }

    MarketResult handleAdminPlayerOp(AdminAction action) {
        // The operation name comes from the action's data tag. A missing or blank name is reported
        // as a CONFIG_INVALID failure, not thrown.
        String op = action.data().getString("playerAdminOp");
        if (op == null || op.isBlank()) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Missing player admin operation");
        }
        return switch (op) {
            // The action's target id is passed through unchecked, so an invalid UUID throws inside
            // resetPlayerCahTracking.
            case "reset_cah_tracking" -> resetPlayerCahTracking(action.targetId());
            case "reset_all_cah_tracking" -> resetAllCahTracking();
            default -> MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Unknown player admin operation: " + op);
        };
    }

    MarketResult resetPlayerCahTracking(String playerId) {
        UUID uuid = UUID.fromString(playerId);
        // Clears the held exchange-bank mills and this player's daily and weekly snapshots, then
        // marks the runtime dirty once for all three changes. The wallet itself is not touched.
        long bankCleared = runtime.exchangeBankService.clearHeld(uuid);
        boolean hadDaily = runtime.state.leaderboardDailySnapshots().remove(uuid) != null;
        boolean hadWeekly = runtime.state.leaderboardWeeklySnapshots().remove(uuid) != null;
        runtime.markDirty();
        String name = PlayerNameResolver.resolve(runtime, uuid);
        // The separator depends on what was cleared. With both a bank amount and snapshots, the
        // message reads "...for Name: sub-spur buffer X Spur, leaderboard snapshots cleared
        // (...)". With snapshots only, it reads "...for Name: leaderboard snapshots cleared
        // (...)".
        StringBuilder message = new StringBuilder("Reset CAH tracking for ").append(name);
        if (bankCleared > 0L) {
            message.append(": sub-spur buffer ").append(SpurMoney.toSpur(bankCleared)).append(" Spur");
        }
        if (hadDaily || hadWeekly) {
            message.append(bankCleared > 0L ? ", leaderboard snapshots cleared" : ": leaderboard snapshots cleared");
        }
        message.append(" (Numismatics wallet unchanged)");
        return MarketResult.ok(message.toString());
    }

    MarketResult resetAllCahTracking() {
        // Sizes are captured before clearing, so the message reports how many entries were
        // removed. Example: 1 bank gives "entry", while 3 banks give "entries".
        int banks = runtime.state.exchangeBankMills().size();
        int daily = runtime.state.leaderboardDailySnapshots().size();
        int weekly = runtime.state.leaderboardWeeklySnapshots().size();
        runtime.state.exchangeBankMills().clear();
        runtime.state.leaderboardDailySnapshots().clear();
        runtime.state.leaderboardWeeklySnapshots().clear();
        runtime.markDirty();
        return MarketResult.ok("Reset all CAH economy tracking: " + banks + " sub-spur buffer entr"
                + (banks == 1 ? "y" : "ies") + ", " + daily + " daily snapshot"
                + (daily == 1 ? "" : "s") + ", " + weekly + " weekly snapshot"
                + (weekly == 1 ? "" : "s") + " (Numismatics wallets unchanged — restart server after deleting numismatics.nbt)");
    }

    /**
     * The whole-Spur wallet balance is converted to mills and added to the held exchange-bank
     * mills. deductPlayer compares against this total.
     */
    private long affordableMills(UUID uuid) {
        long walletMills = SpurMoney.toMills(runtime.currencyService.getSpurBalance(runtime.server, uuid));
        return walletMills + runtime.exchangeBankService.heldMills(uuid);
    }

    private void withdrawMillsOffline(UUID uuid, long mills, String reason) {
        // withdrawHeld returns the amount actually taken, which can be less than requested. Only
        // the rest is charged to the wallet.
        long fromBank = runtime.exchangeBankService.withdrawHeld(uuid, mills);
        long remaining = mills - fromBank;
        // If the bank covered the whole amount, the wallet is not touched.
        if (remaining <= 0L) {
            return;
        }
        // The wallet holds whole Spur, so the remainder is rounded up; the excess over the
        // remainder goes back into the exchange bank.
        long whole = SpurMoney.ceilToWholeSpur(remaining);
        runtime.currencyService.withdrawSpur(runtime.server, uuid, whole, reason);
        runtime.exchangeBankService.credit(runtime.server, uuid, SpurMoney.toMills(whole) - remaining);
    }
}
