/*
 * Keeps the older grant-based SU calls working as a thin layer over ExchangeSuRuntimeService. Node
 * keys are built and checked through ExchangeNodeRegistry.NodeRef. The query methods first call
 * migrateLegacyGrants, so any stored hourly session or grant list for the node becomes a demand
 * session before the answer is read. A node holds at most one demand session, so activeGrantCount
 * reports 0 or 1, and canGrant is true only when the node has no session.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * @deprecated Superseded by {@link ExchangeSuRuntimeService}.
 */
@Deprecated
public final class ExchangeSuGrantService {
    public static final int TICKS_PER_SU_HOUR = 72_000;
    public static final int MAX_ACTIVE_GRANTS = 3;

    /**
     * Stored per node in state.nodeSuOutputGrants; migrateLegacyGrants treats a grant as expired
     * once expiresAtTick is at or before the game time.
     */
    public record SuGrant(long suUnits, long grantedAtTick, long expiresAtTick) {
    }

    private ExchangeSuGrantService() {
    }

    public static String nodeKey(ServerLevel level, BlockPos pos) {
        return new ExchangeNodeRegistry.NodeRef(level.dimension(), pos).key();
    }

    /**
     * Null and blank keys are rejected before parsing; a key that NodeRef.parse returns null for
     * is also invalid.
     */
    public static boolean isValidNodeKey(String nodeKey) {
        return nodeKey != null && !nodeKey.isBlank() && ExchangeNodeRegistry.NodeRef.parse(nodeKey) != null;
    }

    public static void clearNode(MarketWorldState state, String nodeKey) {
        ExchangeSuRuntimeService.clearNode(state, nodeKey);
    }

    public static boolean canGrant(MarketWorldState state, String nodeKey, long gameTime) {
        if (!isValidNodeKey(nodeKey)) {
            return false;
        }
        ExchangeSuRuntimeService.migrateLegacyGrants(state, nodeKey, gameTime);
        return ExchangeSuRuntimeService.session(state, nodeKey).isEmpty();
    }

    public static int activeGrantCount(MarketWorldState state, String nodeKey, long gameTime) {
        ExchangeSuRuntimeService.migrateLegacyGrants(state, nodeKey, gameTime);
        return ExchangeSuRuntimeService.session(state, nodeKey).isPresent() ? 1 : 0;
    }

    public static boolean grant(MarketWorldState state, String nodeKey, long suUnits, long gameTime) {
        return false;
    }

    /**
     * Returns an hourly figure, the session's per-minute rate times 60.
     */
    public static long activeSuUnits(MarketWorldState state, String nodeKey, long gameTime) {
        ExchangeSuRuntimeService.migrateLegacyGrants(state, nodeKey, gameTime);
        return ExchangeSuRuntimeService.activeSuPerHour(state, nodeKey, gameTime);
    }

    private static void prune(List<SuGrant> grants, long gameTime) {
        Iterator<SuGrant> it = grants.iterator();
        while (it.hasNext()) {
            if (it.next().expiresAtTick() <= gameTime) {
                it.remove();
            }
        }
    }
}
