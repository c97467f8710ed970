/*
 * Immutable per-player market profile covering the selected role and switch history, progression,
 * trade and exchange totals, role level, XP and reputation, and daily plus lifetime role trade
 * volume. Each with-method builds a new instance by passing all 25 components in declaration order
 * and changing only a few, so callers must keep the returned copy. Time-based updates take
 * caller-supplied epoch milliseconds.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.Set;
import java.util.UUID;

public record PlayerMarketProfile(
        UUID playerId,
        String playerName,
        String selectedRoleId,
        long selectedAt,
        long lastRoleSwitchAt,
        long totalRoleTimeSeconds,
        long progressionPoints,
        Set<String> unlockedNodeIds,
        long totalBoughtSpur,
        long totalSoldSpur,
        long totalSupplied,
        long totalDemanded,
        int roleLevel,
        long roleXp,
        long roleReputation,
        String previousRoleId,
        int roleSwitchCount,
        long temporaryRolePenaltyUntil,
        long dailyRoleSellVolume,
        long dailyRoleBuyVolume,
        long totalRoleSellVolume,
        long totalRoleBuyVolume,
        long dailyVolumeEpochDay,
        long totalRoleSupplied,
        long totalRoleDemanded
) {
    public static PlayerMarketProfile empty(UUID playerId, String playerName) {
        // Starts with no role, stored as empty strings rather than null, along with zeroed
        // counters, an empty immutable node set and role level 1.
        return new PlayerMarketProfile(playerId, playerName, "", 0L, 0L, 0L, 0L, Set.of(), 0L, 0L, 0L, 0L, 1, 0L, 0L, "", 0, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Shorter aliases for the penalty deadline and the selected role id.
     */
    public long temporaryPenaltyUntil() { return temporaryRolePenaltyUntil; }
    public String roleId() { return selectedRoleId; }

    public PlayerMarketProfile withPlayerName(String name) {
        return new PlayerMarketProfile(playerId, name, selectedRoleId, selectedAt, lastRoleSwitchAt, totalRoleTimeSeconds, progressionPoints, unlockedNodeIds, totalBoughtSpur, totalSoldSpur, totalSupplied, totalDemanded, roleLevel, roleXp, roleReputation, previousRoleId, roleSwitchCount, temporaryRolePenaltyUntil, dailyRoleSellVolume, dailyRoleBuyVolume, totalRoleSellVolume, totalRoleBuyVolume, dailyVolumeEpochDay, totalRoleSupplied, totalRoleDemanded);
    }

    /**
     * Records a switch: selectedAt and lastRoleSwitchAt both become now, and a null previous role
     * is stored as empty. The switch count and penalty deadline are used as given, not
     * incremented. Because selectedAt is overwritten, time in the old role is counted only if
     * withRoleTimeAccumulated runs first.
     */
    public PlayerMarketProfile withSelectedRole(String roleId, long now, String previousRoleId, int switchCount, long penaltyUntil) {
        return new PlayerMarketProfile(playerId, playerName, roleId, now, now, totalRoleTimeSeconds, progressionPoints, unlockedNodeIds, totalBoughtSpur, totalSoldSpur, totalSupplied, totalDemanded, roleLevel, roleXp, roleReputation, previousRoleId == null ? "" : previousRoleId, switchCount, penaltyUntil, dailyRoleSellVolume, dailyRoleBuyVolume, totalRoleSellVolume, totalRoleBuyVolume, dailyVolumeEpochDay, totalRoleSupplied, totalRoleDemanded);
    }

    /**
     * Adds whole elapsed seconds since selectedAt, truncated: selectedAt 10,000 and now 25,500 add
     * 15. selectedAt is not moved, so each call measures from the original selection. The profile
     * is returned unchanged when no role is selected or selectedAt is unset.
     */
    public PlayerMarketProfile withRoleTimeAccumulated(long nowEpochMs) {
        if (selectedAt <= 0L || selectedRoleId == null || selectedRoleId.isBlank()) {
            return this;
        }
        // A clock earlier than selectedAt adds zero rather than removing time.
        long elapsed = Math.max(0L, (nowEpochMs - selectedAt) / 1000L);
        return new PlayerMarketProfile(playerId, playerName, selectedRoleId, selectedAt, lastRoleSwitchAt, totalRoleTimeSeconds + elapsed, progressionPoints, unlockedNodeIds, totalBoughtSpur, totalSoldSpur, totalSupplied, totalDemanded, roleLevel, roleXp, roleReputation, previousRoleId, roleSwitchCount, temporaryRolePenaltyUntil, dailyRoleSellVolume, dailyRoleBuyVolume, totalRoleSellVolume, totalRoleBuyVolume, dailyVolumeEpochDay, totalRoleSupplied, totalRoleDemanded);
    }

    /**
     * Adds the same unclamped deltas to both the lifetime and the role-scoped supplied and
     * demanded totals.
     */
    public PlayerMarketProfile withExchangeTotals(long suppliedDelta, long demandedDelta) {
        return new PlayerMarketProfile(playerId, playerName, selectedRoleId, selectedAt, lastRoleSwitchAt, totalRoleTimeSeconds, progressionPoints, unlockedNodeIds, totalBoughtSpur, totalSoldSpur, totalSupplied + suppliedDelta, totalDemanded + demandedDelta, roleLevel, roleXp, roleReputation, previousRoleId, roleSwitchCount, temporaryRolePenaltyUntil, dailyRoleSellVolume, dailyRoleBuyVolume, totalRoleSellVolume, totalRoleBuyVolume, dailyVolumeEpochDay, totalRoleSupplied + suppliedDelta, totalRoleDemanded + demandedDelta);
    }

    /**
     * Negative deltas are clamped to zero before being added to daily and lifetime role volume.
     * Days are UTC epoch days, so now 172,800,000 ms is day 2. When that differs from the stored
     * day, the daily sums restart at zero before adding and the stored day is updated.
     */
    public PlayerMarketProfile withRoleTradeVolume(long sellDelta, long buyDelta, long nowEpochMs) {
        long epochDay = nowEpochMs / 86_400_000L;
        boolean resetDaily = epochDay != dailyVolumeEpochDay;
        return new PlayerMarketProfile(playerId, playerName, selectedRoleId, selectedAt, lastRoleSwitchAt, totalRoleTimeSeconds, progressionPoints, unlockedNodeIds, totalBoughtSpur, totalSoldSpur, totalSupplied, totalDemanded, roleLevel, roleXp, roleReputation, previousRoleId, roleSwitchCount, temporaryRolePenaltyUntil, (resetDaily ? 0L : dailyRoleSellVolume) + Math.max(0L, sellDelta), (resetDaily ? 0L : dailyRoleBuyVolume) + Math.max(0L, buyDelta), totalRoleSellVolume + Math.max(0L, sellDelta), totalRoleBuyVolume + Math.max(0L, buyDelta), epochDay, totalRoleSupplied, totalRoleDemanded);
    }

    /**
     * Adds clamped XP and reputation gains; roleLevel is not recomputed here.
     */
    public PlayerMarketProfile withRoleXp(long xpGain, long reputationGain) {
        long nextXp = roleXp + Math.max(0L, xpGain);
        return new PlayerMarketProfile(playerId, playerName, selectedRoleId, selectedAt, lastRoleSwitchAt, totalRoleTimeSeconds, progressionPoints, unlockedNodeIds, totalBoughtSpur, totalSoldSpur, totalSupplied, totalDemanded, roleLevel, nextXp, roleReputation + Math.max(0L, reputationGain), previousRoleId, roleSwitchCount, temporaryRolePenaltyUntil, dailyRoleSellVolume, dailyRoleBuyVolume, totalRoleSellVolume, totalRoleBuyVolume, dailyVolumeEpochDay, totalRoleSupplied, totalRoleDemanded);
    }

    /**
     * Updates only lastRoleSwitchAt; selectedAt keeps its value.
     */
    public PlayerMarketProfile withLastRoleSwitchAt(long lastRoleSwitchAt) {
        return new PlayerMarketProfile(playerId, playerName, selectedRoleId, selectedAt, lastRoleSwitchAt, totalRoleTimeSeconds, progressionPoints, unlockedNodeIds, totalBoughtSpur, totalSoldSpur, totalSupplied, totalDemanded, roleLevel, roleXp, roleReputation, previousRoleId, roleSwitchCount, temporaryRolePenaltyUntil, dailyRoleSellVolume, dailyRoleBuyVolume, totalRoleSellVolume, totalRoleBuyVolume, dailyVolumeEpochDay, totalRoleSupplied, totalRoleDemanded);
    }

    /**
     * The check is strictly greater, so the penalty has ended at exactly its deadline millisecond.
     */
    public boolean hasActivePenalty(long nowEpochMs) {
        return temporaryRolePenaltyUntil > nowEpochMs;
    }
}
