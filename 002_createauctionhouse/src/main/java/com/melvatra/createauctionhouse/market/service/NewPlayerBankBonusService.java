/*
 * Grants the configured new-player bank bonus at most once per player. A login first claims the
 * player's id in the persisted granted set, then deposits whole spur through the currency service.
 * When currency is unavailable at login, the deposit is retried once on the server thread. A
 * failed deposit gives the claim back.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.net.ClientToastPayload;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One-time welcome bonus deposited for a player on login.
 *
 * <p>The claim on {@link MarketWorldState#newPlayerBankBonusGranted()} is taken under a lock so the
 * bonus is granted only once; it is released again if the deposit fails.
 */
public final class NewPlayerBankBonusService {
    /**
     * Guards every add and remove on the granted set, so two logins cannot both take the claim.
     */
    private static final Object CLAIM_LOCK = new Object();

    private NewPlayerBankBonusService() {
    }

    public static void tryGrantOnLogin(ServerPlayer player, MarketRuntime runtime) {
        AdminSettings admin = runtime.state.adminSettings();
        long bonusMills = admin.newPlayerBankBonusSpur();
        // A disabled setting or a non-positive amount grants nothing and takes no claim.
        if (!admin.newPlayerBankBonusEnabled() || bonusMills <= 0L) {
            return;
        }
        UUID playerId = player.getUUID();
        MarketWorldState state = runtime.state;
        if (!tryClaim(state, playerId)) {
            return;
        }
        // Marked dirty right after claiming, so the claim is saved before the deposit runs.
        runtime.markDirty();

        if (!runtime.currencyService.isNumismaticsAvailable()) {
            // Deferred to the server's task queue; the task stops if the player died or the claim
            // was released in the meantime.
            player.server.execute(() -> {
                if (!player.isAlive() || !state.newPlayerBankBonusGranted().contains(playerId)) {
                    return;
                }
                completeDeposit(player, runtime, state, playerId, bonusMills);
            });
            return;
        }

        completeDeposit(player, runtime, state, playerId, bonusMills);
    }

    private static boolean tryClaim(MarketWorldState state, UUID playerId) {
        synchronized (CLAIM_LOCK) {
            // Set.add returns false when the id is already present, which is what makes the grant
            // one-time.
            return state.newPlayerBankBonusGranted().add(playerId);
        }
    }

    private static void releaseClaim(MarketWorldState state, UUID playerId, MarketRuntime runtime) {
        synchronized (CLAIM_LOCK) {
            state.newPlayerBankBonusGranted().remove(playerId);
        }
        runtime.markDirty();
    }

    private static void completeDeposit(ServerPlayer player, MarketRuntime runtime,
                                        MarketWorldState state, UUID playerId, long configuredSpurMills) {
        if (!state.newPlayerBankBonusGranted().contains(playerId)) {
            return;
        }
        // If currency is still unavailable, the method returns with the claim kept in place.
        if (!runtime.currencyService.isNumismaticsAvailable()) {
            return;
        }
        long wholeSpur = SpurInputParser.wholeSpurChargeFromMills(configuredSpurMills);
        // Larger configured amounts are capped at Integer.MAX_VALUE whole spur.
        if (wholeSpur > Integer.MAX_VALUE) {
            wholeSpur = Integer.MAX_VALUE;
        }
        if (!runtime.currencyService.tryDepositSpur(player, wholeSpur, "new_player_welcome")) {
            // Releasing the claim lets a later login attempt the grant again.
            releaseClaim(state, playerId, runtime);
            return;
        }
        String formatted = SpurMoney.formatWhole(wholeSpur);
        PacketDistributor.sendToPlayer(player, new ClientToastPayload(
                "message.create_auction_house.new_player_bonus.title",
                "message.create_auction_house.new_player_bonus.body",
                formatted));
    }
}
