/*
 * Claims each pending mailbox entry for a player in turn and sums the outcomes into one
 * MarketResult.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import net.minecraft.server.level.ServerPlayer;

/** Mailbox claims. */
final class PlayerMailboxActions {
    private final MarketRuntime runtime;

    PlayerMailboxActions(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * No pending entries gives ok; a mix gives a failure with both counts; only failures gives the
     * last failure; only successes gives ok with a count. Example: 1 gives "entry", 3 gives
     * "entries".
     */
    MarketResult claimAll(ServerPlayer player) {
        int claimed = 0;
        int failed = 0;
        String lastMessage = "";
        // Overwritten on each failure, so a mixed or failed result reports the last failing claim.
        MarketErrorCode lastCode = MarketErrorCode.OK;
        for (MailboxEntry entry : runtime.mailboxService.entries(player)) {
            if (entry.status() != MailboxEntry.Status.PENDING) {
                continue;
            }
            MarketResult result = runtime.mailboxService.claim(player, entry.id());
            if (result.code() == MarketErrorCode.OK) {
                claimed++;
            } else {
                failed++;
                lastCode = result.code();
                lastMessage = result.userMessage();
            }
        }
        // Marked dirty even when nothing was claimed.
        runtime.markDirty();
        if (claimed == 0 && failed == 0) {
            return MarketResult.ok("No pending mailbox entries");
        }
        if (failed > 0 && claimed > 0) {
            return MarketResult.fail(lastCode, "Claimed " + claimed + ", " + failed + " failed: " + lastMessage);
        }
        if (failed > 0) {
            return MarketResult.fail(lastCode, lastMessage);
        }
        return MarketResult.ok("Claimed " + claimed + " mailbox entr" + (claimed == 1 ? "y" : "ies"));
    }
}
