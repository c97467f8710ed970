/*
 * Server-wide admin limits, fees, durations, dimension filters, ranking display and number-format
 * choices. Money amounts are in spur and durations are in seconds. Instances are immutable: the
 * compact constructor freezes both dimension sets. Changes are made by building a new record, as
 * withRankingControls does.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public record AdminSettings(
    int adminPermissionLevel,
    long expensiveConfirmationThresholdSpur,
    long maxTransactionSpur,
    long defaultListingDurationSeconds,
    long defaultOrderDurationSeconds,
    long maxListingDurationSeconds,
    long maxOrderDurationSeconds,
    long listingCreationFeeSpur,
    int listingSaleTaxPercent,
    long orderCreationFeeSpur,
    int orderFulfillmentTaxPercent,
    int maxActiveListingsPerPlayer,
    int maxActiveOrdersPerPlayer,
    boolean dimensionWhitelistMode,
    Set<String> bannedDimensionIds,
    Set<String> allowedDimensionIds,
    boolean showPlayerRankings,
    AdminPlayerRankingMetric playerRankingMetric,
    long balanceRefreshIntervalSeconds,
    boolean compactNumberFormat,
    boolean adminCompactNumberFormat,
    boolean useThousandsSeparators,
    boolean newPlayerBankBonusEnabled,
    long newPlayerBankBonusSpur
) {
    /**
     * Copies each set into a LinkedHashSet, keeping the caller's order, and wraps it read-only, so
     * later changes to the caller's set are not seen. A null set fails here with a
     * NullPointerException.
     */
    public AdminSettings {
        bannedDimensionIds = Collections.unmodifiableSet(new LinkedHashSet<>(bannedDimensionIds));
        allowedDimensionIds = Collections.unmodifiableSet(new LinkedHashSet<>(allowedDimensionIds));
    }

    /**
     * Returns a copy that differs only in the two ranking fields; every other field is carried
     * over unchanged.
     */
    public AdminSettings withRankingControls(boolean showPlayerRankings, AdminPlayerRankingMetric playerRankingMetric) {
        return new AdminSettings(
            adminPermissionLevel,
            expensiveConfirmationThresholdSpur,
            maxTransactionSpur,
            defaultListingDurationSeconds,
            defaultOrderDurationSeconds,
            maxListingDurationSeconds,
            maxOrderDurationSeconds,
            listingCreationFeeSpur,
            listingSaleTaxPercent,
            orderCreationFeeSpur,
            orderFulfillmentTaxPercent,
            maxActiveListingsPerPlayer,
            maxActiveOrdersPerPlayer,
            dimensionWhitelistMode,
            bannedDimensionIds,
            allowedDimensionIds,
            showPlayerRankings,
            playerRankingMetric,
            balanceRefreshIntervalSeconds,
            compactNumberFormat,
            adminCompactNumberFormat,
            useThousandsSeparators,
            newPlayerBankBonusEnabled,
            newPlayerBankBonusSpur
        );
    }

    /**
     * Defaults: permission level 2; listings and orders last one day (86,400 s) by default and
     * seven days (604,800 s) at most; no creation fees; 5 percent tax; 16 active listings and
     * orders per player; blacklist mode with no dimensions listed. The new-player bonus is
     * switched on and set to SpurMoney.MILLS_PER_SPUR.
     */
    public static AdminSettings defaults() {
        return new AdminSettings(
            2,
            50_000L,
            10_000_000L,
            86_400L,
            86_400L,
            604_800L,
            604_800L,
            0L,
            5,
            0L,
            5,
            16,
            16,
            false,
            Set.of(),
            Set.of(),
            true,
            AdminPlayerRankingMetric.BALANCE,
            60L,
            true,
            false,
            true,
            true,
            SpurMoney.MILLS_PER_SPUR
        );
    }
}
