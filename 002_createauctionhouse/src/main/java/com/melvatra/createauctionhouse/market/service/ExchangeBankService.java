package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player bucket for Central Exchange income.
 * Amounts are tracked in spur mills; only whole-spur chunks are deposited to the wallet.
 */
public final class ExchangeBankService {
    private final MarketWorldState state;
    private final CurrencyService currency;

    public ExchangeBankService(MarketWorldState state, CurrencyService currency) {
        this.state = state;
        this.currency = currency;
    }

    public long heldMills(UUID playerId) {
        return state.exchangeBankMills().getOrDefault(playerId, 0L);
    }

    /** Credits an online player directly; otherwise adds the mills to the bank. */
    public void credit(MinecraftServer server, UUID playerId, long mills) {
        // Zero or negative credits change nothing.
        if (mills <= 0L) {
            return;
        }
        // A null server is treated like an offline player, so mills go straight into the bank.
        ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(playerId);
        if (online != null) {
            credit(online, mills);
            return;
        }
        state.exchangeBankMills().merge(playerId, mills, Long::sum);
    }

    /** Credit mills: deposit whole spur to the wallet, remainder or failed deposits stay in bank. */
    public void credit(ServerPlayer player, long mills) {
        if (mills <= 0L) {
            return;
        }
        UUID id = player.getUUID();
        long held = heldMills(id) + mills;
        // 1_000_000 mills make one spur; 2_500_000 held deposits 2 spur and keeps 500_000 mills.
        while (held >= SpurMoney.MILLS_PER_SPUR) {
            long whole = held / SpurMoney.MILLS_PER_SPUR;
            held %= SpurMoney.MILLS_PER_SPUR;
            try {
                currency.depositSpur(player, whole, "exchange_bank_flush");
            } catch (Exception ignored) {
                // A failed deposit puts the whole chunk back into the bank so nothing is lost.
                held += whole * SpurMoney.MILLS_PER_SPUR;
                break;
            }
        }
        // Zero-balance players are removed rather than stored as 0, keeping the map to non-empty
        // holdings.
        if (held > 0L) {
            state.exchangeBankMills().put(id, held);
        } else {
            state.exchangeBankMills().remove(id);
        }
    }

    public boolean canAfford(ServerPlayer player, long mills) {
        if (mills <= 0L) {
            return true;
        }
        long walletMills = SpurMoney.toMills(currency.getSpurBalance(player));
        return walletMills + heldMills(player.getUUID()) >= mills;
    }

    /** Withdraw mills from the bank first, then the rest from the wallet in whole spur. */
    public void withdraw(ServerPlayer player, long mills, String reason) {
        if (mills <= 0L) {
            return;
        }
        UUID id = player.getUUID();
        // The bank is drained first; only the shortfall comes from the wallet.
        long fromHeld = Math.min(heldMills(id), mills);
        long remaining = mills - fromHeld;
        if (fromHeld > 0L) {
            long left = heldMills(id) - fromHeld;
            if (left > 0L) {
                state.exchangeBankMills().put(id, left);
            } else {
                state.exchangeBankMills().remove(id);
            }
        }
        if (remaining > 0L) {
            // The wallet pays in whole spur rounded up, so a 400_000-mill shortfall costs 1 full
            // spur and the excess mills go back into the bank.
            long whole = SpurMoney.ceilToWholeSpur(remaining);
            currency.withdrawSpur(player, whole, reason);
            long surplus = SpurMoney.toMills(whole) - remaining;
            if (surplus > 0L) {
                state.exchangeBankMills().merge(id, surplus, Long::sum);
            }
        }
    }

    /** Clears the bank for a player and returns the removed mills. */
    public long clearHeld(UUID playerId) {
        Long removed = state.exchangeBankMills().remove(playerId);
        return removed == null ? 0L : removed;
    }

    /** Withdraws up to {@code mills} from the bank only. */
    public long withdrawHeld(UUID playerId, long mills) {
        if (mills <= 0L) {
            return 0L;
        }
        long held = heldMills(playerId);
        // Takes at most what is held; the return value may be less than requested.
        long take = Math.min(held, mills);
        if (take <= 0L) {
            return 0L;
        }
        long left = held - take;
        if (left > 0L) {
            state.exchangeBankMills().put(playerId, left);
        } else {
            state.exchangeBankMills().remove(playerId);
        }
        return take;
    }
}
