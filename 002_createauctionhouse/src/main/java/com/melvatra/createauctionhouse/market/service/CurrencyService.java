/*
 * Wraps the Spur adapter so market code can read balances, check funds and move Spur for a player,
 * given either as a ServerPlayer or as a server and UUID. When the adapter refuses a withdrawal, a
 * MarketException with INSUFFICIENT_FUNDS is thrown; a refused deposit throws one with
 * CURRENCY_UNAVAILABLE. The can- and try- variants return a boolean instead. Formatting converts
 * whole Spur to mills before handing it to the UI formatter.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.platform.SpurAdapter;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CurrencyService {

    private final SpurAdapter spurAdapter;

    public CurrencyService(SpurAdapter spurAdapter) {
        this.spurAdapter = spurAdapter;
    }

    public boolean isNumismaticsAvailable() {
        return spurAdapter.available();
    }

    public long getSpurBalance(ServerPlayer player) {
        return getSpurBalance(player.server, player.getUUID());
    }

    public long getSpurBalance(MinecraftServer server, UUID playerId) {
        return spurAdapter.balance(server, playerId);
    }

    /**
     * Returns false whenever the adapter is unavailable, before any balance is read.
     */
    public boolean canWithdrawSpur(ServerPlayer player, long amount) {
        return isNumismaticsAvailable() && getSpurBalance(player) >= amount;
    }

    public boolean canWithdrawSpur(MinecraftServer server, UUID playerId, long amount) {
        return isNumismaticsAvailable() && getSpurBalance(server, playerId) >= amount;
    }

    public void withdrawSpur(ServerPlayer player, long amount, String reason) {
        if (!spurAdapter.withdraw(player.server, player.getUUID(), amount, reason)) {
            throw new MarketException(MarketErrorCode.INSUFFICIENT_FUNDS, "Unable to withdraw spur");
        }
    }

    public void withdrawSpur(MinecraftServer server, UUID playerId, long amount, String reason) {
        if (!spurAdapter.withdraw(server, playerId, amount, reason)) {
            throw new MarketException(MarketErrorCode.INSUFFICIENT_FUNDS, "Unable to withdraw spur");
        }
    }

    public void depositSpur(ServerPlayer player, long amount, String reason) {
        if (!spurAdapter.deposit(player.server, player.getUUID(), amount, reason)) {
            throw new MarketException(MarketErrorCode.CURRENCY_UNAVAILABLE, "Unable to deposit spur");
        }
    }

    /**
     * A zero or negative amount is refused without calling the adapter.
     */
    public boolean tryDepositSpur(ServerPlayer player, long amount, String reason) {
        return amount > 0L && spurAdapter.deposit(player.server, player.getUUID(), amount, reason);
    }

    public void depositSpur(MinecraftServer server, UUID playerId, long amount, String reason) {
        if (!spurAdapter.deposit(server, playerId, amount, reason)) {
            throw new MarketException(MarketErrorCode.CURRENCY_UNAVAILABLE, "Unable to deposit spur");
        }
    }

    /**
     * If the deposit throws after a successful withdrawal, the withdrawn amount is returned to the
     * sender before the exception propagates.
     */
    public boolean tryTransferSpur(ServerPlayer fromPlayer, ServerPlayer toPlayer, long amount, String reason) {
        // Returns false without moving anything when the sender lacks funds. A withdrawal that
        // fails after this check still throws rather than returning false.
        if (!canWithdrawSpur(fromPlayer, amount)) {
            return false;
        }
        withdrawSpur(fromPlayer, amount, reason);
        try {
            depositSpur(toPlayer, amount, reason);
        } catch (RuntimeException e) {
            tryDepositSpur(fromPlayer, amount, reason);
            throw e;
        }
        return true;
    }

    /**
     * Takes whole Spur, while formatMills takes mills; both end in the same UI formatter.
     */
    public String formatSpur(long wholeSpur) {
        return formatMills(SpurMoney.toMills(wholeSpur));
    }

    public String formatMills(long mills) {
        return MarketUiFormatters.formatSpur(mills);
    }
}
