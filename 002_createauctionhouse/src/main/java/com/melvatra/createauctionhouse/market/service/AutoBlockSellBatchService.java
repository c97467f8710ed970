/*
 * Queues automated sell quantities per owner and pays them out in batches. enqueue clamps each
 * request against the sell item's global limit, counting quantities already queued by every owner,
 * and merges the accepted amount into the pending map kept in the shared world state. tick counts
 * server ticks and calls flushAll once per configured payout interval. flushAll hands each queued
 * entry to AutoBlockTradeService.sellFromBlock and drops only the entries that paid out, so failed
 * payouts stay queued for the next flush.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.repository.ServerSellRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class AutoBlockSellBatchService {
    private final MarketWorldState state;
    private final ServerSellRepository serverSellRepository;
    private final AutoBlockTradeService autoBlockTradeService;
    private final PersistenceService persistenceService;

    /**
     * Ticks since the last flush. It lives only in memory and is reset to zero each time a flush
     * runs.
     */
    private int tickCounter;

    public AutoBlockSellBatchService(
            MarketWorldState state,
            ServerSellRepository serverSellRepository,
            AutoBlockTradeService autoBlockTradeService,
            PersistenceService persistenceService
    ) {
        this.state = state;
        this.serverSellRepository = serverSellRepository;
        this.autoBlockTradeService = autoBlockTradeService;
        this.persistenceService = persistenceService;
    }

    /**
     * Returns the quantity actually queued, which can be less than requested, or 0 for invalid
     * input, an unknown sell id or a used-up limit. Example: limit 100, 60 already accepted, 30
     * pending, request 25 gives remaining 10, so 10 is queued.
     */
    public long enqueue(
            UUID owner,
            String sellId,
            long quantity
    ) {
        if (owner == null || sellId == null || sellId.isBlank() || quantity <= 0L) {
            return 0L;
        }
        Optional<ServerSellItem> maybeItem = serverSellRepository.findById(sellId);
        if (maybeItem.isEmpty()) {
            return 0L;
        }
        ServerSellItem item = maybeItem.get();
        long accepted = quantity;
        if (item.sellLimit() > 0L) {
            // Quantities still waiting for payout count against the global limit.
            long remaining = item.sellLimit()
                    - item.globalAcceptedQuantity()
                    - totalPendingForSellId(sellId);
            if (remaining <= 0L) {
                return 0L;
            }
            accepted = Math.min(quantity, remaining);
        }
        if (accepted <= 0L) {
            return 0L;
        }
        // LinkedHashMap keeps each owner's sell ids in insertion order, which is the order
        // flushAll pays them out. merge adds to any quantity already queued for the same sell id.
        Map<String, Long> ownerPending = state.autoSellPending()
                .computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        ownerPending.merge(sellId, accepted, Long::sum);
        persistenceService.markDirty();
        return accepted;
    }

    /**
     * Sums the queued quantity for one sell id across all owners, so the cost grows with the
     * number of owners.
     */
    private long totalPendingForSellId(String sellId) {
        long total = 0L;
        for (Map<String, Long> ownerPending : state.autoSellPending().values()) {
            Long qty = ownerPending.get(sellId);
            if (qty != null) {
                total += qty;
            }
        }
        return total;
    }

    public void tick(MinecraftServer server) {
        // Clamped to at least 1, so a zero or negative setting flushes on every tick. With 20, the
        // counter reaches 20 on the twentieth call and the flush runs.
        int intervalTicks = Math.max(1, state.autoBlockSettings().sellPayoutIntervalTicks());
        tickCounter++;
        if (tickCounter < intervalTicks) {
            return;
        }
        tickCounter = 0;
        flushAll(server);
    }

    public void flushAll(MinecraftServer server) {
        if (state.autoSellPending().isEmpty()) {
            return;
        }
        boolean changed = false;
        // Iterates over a copy of the keys so owners can be removed from the live map inside the
        // loop without a ConcurrentModificationException.
        List<UUID> owners = new ArrayList<>(state.autoSellPending().keySet());
        for (UUID owner : owners) {
            Map<String, Long> ownerPending = state.autoSellPending().get(owner);
            if (ownerPending == null || ownerPending.isEmpty()) {
                state.autoSellPending().remove(owner);
                continue;
            }
            // Copied for the same reason, because sell ids are removed from ownerPending while
            // looping.
            List<String> sellIds = new ArrayList<>(ownerPending.keySet());
            for (String sellId : sellIds) {
                Long qty = ownerPending.get(sellId);
                if (qty == null || qty <= 0L) {
                    ownerPending.remove(sellId);
                    changed = true;
                    continue;
                }
                // Only a successful payout removes the entry. A failed result or a MarketException
                // leaves the quantity queued to be retried on the next interval.
                if (flushOne(server, owner, sellId, qty)) {
                    ownerPending.remove(sellId);
                    changed = true;
                }
            }
            if (ownerPending.isEmpty()) {
                state.autoSellPending().remove(owner);
            }
        }
        // State is marked dirty only when at least one queued entry was removed.
        if (changed) {
            persistenceService.markDirty();
        }
    }

    /**
     * Reduces sellFromBlock's outcome to a boolean that is true only for OK. Failure results and a
     * thrown MarketException, such as for an unknown sell id, both give false.
     */
    private boolean flushOne(MinecraftServer server, UUID owner, String sellId, long quantity) {
        try {
            MarketResult result = autoBlockTradeService.sellFromBlock(server, owner, sellId, quantity);
            return result.code() == MarketErrorCode.OK;
        } catch (MarketException e) {
            return false;
        }
    }
}
