/*
 * Static helpers over two MarketWorldState maps: one from owner to an insertion-ordered set of
 * linked node keys, and one from owner to a selected key. Writes ignore a null owner or a blank
 * key, and they call markDirty so the change is saved. Reads return "" or an empty set, never
 * null. Unlinking a node also drops the selection if it pointed at that node, and
 * restoreRuntimeSelection copies a saved selection into MarketRuntime.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Persists each player's linked Exchange Node keys and selected node key in the market world state.
 */
public final class ExchangeNodeLinkPersistence {
    private ExchangeNodeLinkPersistence() {
    }

    public static void recordLink(MarketWorldState state, UUID owner, String nodeKey) {
        if (owner == null || nodeKey == null || nodeKey.isBlank()) {
            return;
        }
        // A LinkedHashSet keeps the order in which nodes were linked, which firstLinkedKey relies
        // on; adding a duplicate changes nothing but still marks the state dirty.
        state.playerLinkedExchangeNodeKeys()
            .computeIfAbsent(owner, ignored -> new LinkedHashSet<>())
            .add(nodeKey);
        state.markDirty();
    }

    public static void recordUnlink(MarketWorldState state, UUID owner, String nodeKey) {
        if (owner == null || nodeKey == null || nodeKey.isBlank()) {
            return;
        }
        Set<String> keys = state.playerLinkedExchangeNodeKeys().get(owner);
        // Removing the last key drops the owner's entry entirely; the state is marked dirty
        // whenever a set exists, even if the key was not in it.
        if (keys != null) {
            keys.remove(nodeKey);
            if (keys.isEmpty()) {
                state.playerLinkedExchangeNodeKeys().remove(owner);
            }
            state.markDirty();
        }
        String selected = state.playerExchangeNodeSelection().get(owner);
        // A selection left pointing at an unlinked node is cleared, so selectedKey never returns a
        // key this method just removed.
        if (nodeKey.equals(selected)) {
            state.playerExchangeNodeSelection().remove(owner);
            state.markDirty();
        }
    }

    public static void recordSelection(MarketWorldState state, UUID owner, String nodeKey) {
        if (owner == null || nodeKey == null || nodeKey.isBlank()) {
            return;
        }
        state.playerExchangeNodeSelection().put(owner, nodeKey);
        state.markDirty();
    }

    public static void clearSelection(MarketWorldState state, UUID owner) {
        if (owner == null) {
            return;
        }
        // The state is marked dirty only when a selection actually existed.
        if (state.playerExchangeNodeSelection().remove(owner) != null) {
            state.markDirty();
        }
    }

    public static String selectedKey(MarketWorldState state, UUID owner) {
        if (owner == null) {
            return "";
        }
        return state.playerExchangeNodeSelection().getOrDefault(owner, "");
    }

    public static Set<String> linkedKeys(MarketWorldState state, UUID owner) {
        if (owner == null) {
            return Set.of();
        }
        // The set is returned as an unmodifiable copy, so callers cannot change the persisted set,
        // and later links do not affect a copy that is already being iterated.
        return Collections.unmodifiableSet(new LinkedHashSet<>(state.playerLinkedExchangeNodeKeys().getOrDefault(owner, Set.of())));
    }

    public static void restoreRuntimeSelection(MarketRuntime runtime, UUID owner) {
        if (owner == null) {
            return;
        }
        String saved = selectedKey(runtime.state, owner);
        // A blank or missing saved selection leaves the runtime map untouched.
        if (!saved.isBlank()) {
            runtime.selectedExchangeNodeKey.put(owner, saved);
        }
    }

    public static boolean hasPersistedLink(MarketWorldState state, UUID owner) {
        return !linkedKeys(state, owner).isEmpty();
    }

    /**
     * Returns the earliest linked key still present, or "" when none are linked.
     */
    public static String firstLinkedKey(MarketWorldState state, UUID owner) {
        for (String key : linkedKeys(state, owner)) {
            return key;
        }
        return "";
    }

    public static void reconcileFromBlockEntity(MarketWorldState state, UUID owner, String nodeKey, boolean linked) {
        if (owner == null || nodeKey == null || nodeKey.isBlank()) {
            return;
        }
        // The linked flag from the block entity decides whether the key is added or removed.
        if (linked) {
            recordLink(state, owner, nodeKey);
        } else {
            recordUnlink(state, owner, nodeKey);
        }
    }

    public static List<ExchangeNodeRegistry.NodeRef> linkedNodeRefs(MarketWorldState state, UUID owner) {
        // Keys that NodeRef.parse turns into null are dropped from the list.
        return linkedKeys(state, owner).stream()
            .map(ExchangeNodeRegistry.NodeRef::parse)
            .filter(ref -> ref != null)
            .toList();
    }

    /**
     * True when a persisted linked key or a registered node of the owner resolves to a node with an active
     * market link; otherwise falls back to whether any linked key is persisted.
     */
    public static boolean hasAnyLinkedNode(MinecraftServer server, MarketWorldState state, UUID owner) {
        if (owner == null) {
            return false;
        }
        // Persisted keys are checked first, then nodes registered for the owner; the first node
        // that resolves with an active market link ends the search.
        for (String key : linkedKeys(state, owner)) {
            if (ExchangePlayerContractService.resolveNode(server, owner, key)
                .filter(ExchangeNodeBlockEntity::hasMarketLink)
                .isPresent()) {
                return true;
            }
        }
        for (ExchangeNodeRegistry.NodeRef ref : ExchangeNodeRegistry.nodes(server, owner)) {
            if (ExchangePlayerContractService.resolveNode(server, owner, ref.key())
                .filter(ExchangeNodeBlockEntity::hasMarketLink)
                .isPresent()) {
                return true;
            }
        }
        // Reaching here means no node resolved as linked, yet the result is still true if any key
        // is persisted.
        return hasPersistedLink(state, owner);
    }

}
