/*
 * Converts admin settings to and from a flat NBT compound, one key per field. Decoding starts from
 * AdminSettings.defaults() and checks each key, so an absent or out-of-range value takes the
 * default. Durations, counts and the refresh interval must be positive, and tax percents must lie
 * from 0 to 100. Dimension lists are stored as comma-joined strings.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.AdminPlayerRankingMetric;
import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;

import java.util.LinkedHashSet;

import net.minecraft.nbt.CompoundTag;

/**
 * Codec for {@link AdminSettings}.
 *
 * <p>The Spur amounts stored under {@code threshold}, {@code max_tx}, {@code listing_fee},
 * {@code order_fee} and {@code new_player_bank_bonus_spur} are passed through
 * {@link SpurInputParser#parseLegacyWholeSpurSetting(long)} when decoded.
 */
public final class AdminSettingsCodec {
    private AdminSettingsCodec() {
    }

    public static CompoundTag encode(AdminSettings value) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("perm", value.adminPermissionLevel());
        tag.putLong("threshold", value.expensiveConfirmationThresholdSpur());
        tag.putLong("max_tx", value.maxTransactionSpur());
        tag.putLong("listing_default", value.defaultListingDurationSeconds());
        tag.putLong("order_default", value.defaultOrderDurationSeconds());
        tag.putLong("listing_max", value.maxListingDurationSeconds());
        tag.putLong("order_max", value.maxOrderDurationSeconds());
        tag.putLong("listing_fee", value.listingCreationFeeSpur());
        tag.putInt("listing_tax", value.listingSaleTaxPercent());
        tag.putLong("order_fee", value.orderCreationFeeSpur());
        tag.putInt("order_tax", value.orderFulfillmentTaxPercent());
        tag.putInt("max_listings", value.maxActiveListingsPerPlayer());
        tag.putInt("max_orders", value.maxActiveOrdersPerPlayer());
        tag.putBoolean("dim_whitelist", value.dimensionWhitelistMode());
        // Dimension ids must not contain commas, since decodeDimensionCsv splits on them; set
        // order is preserved in the string.
        tag.putString("dim_banned", String.join(",", value.bannedDimensionIds()));
        tag.putString("dim_allowed", String.join(",", value.allowedDimensionIds()));
        tag.putBoolean("show_rankings", value.showPlayerRankings());
        // The metric is stored by enum name and read back through fromId, which receives no
        // default from here.
        tag.putString("ranking_metric", value.playerRankingMetric().name());
        tag.putLong("balance_refresh_sec", value.balanceRefreshIntervalSeconds());
        tag.putBoolean("compact_number_format", value.compactNumberFormat());
        tag.putBoolean("admin_compact_number_format", value.adminCompactNumberFormat());
        tag.putBoolean("use_thousands_separators", value.useThousandsSeparators());
        tag.putBoolean("new_player_bank_bonus_enabled", value.newPlayerBankBonusEnabled());
        tag.putLong("new_player_bank_bonus_spur", value.newPlayerBankBonusSpur());
        return tag;
    }

    public static AdminSettings decode(CompoundTag tag) {
        AdminSettings d = AdminSettings.defaults();
        // Arguments must follow the AdminSettings constructor order. Most booleans read true when
        // their key is absent, so an older tag without show_rankings decodes with rankings shown,
        // while admin_compact_number_format reads false. A missing dimension key gives an empty
        // string and hence an empty set.
        return new AdminSettings(
            intValue(tag, "perm", d.adminPermissionLevel()),
            legacySpurMills(tag, "threshold", d.expensiveConfirmationThresholdSpur()),
            legacySpurMills(tag, "max_tx", d.maxTransactionSpur()),
            positiveLong(tag, "listing_default", d.defaultListingDurationSeconds()),
            positiveLong(tag, "order_default", d.defaultOrderDurationSeconds()),
            positiveLong(tag, "listing_max", d.maxListingDurationSeconds()),
            positiveLong(tag, "order_max", d.maxOrderDurationSeconds()),
            legacySpurMills(tag, "listing_fee", d.listingCreationFeeSpur()),
            clampPercent(intValue(tag, "listing_tax", d.listingSaleTaxPercent()), d.listingSaleTaxPercent()),
            legacySpurMills(tag, "order_fee", d.orderCreationFeeSpur()),
            clampPercent(intValue(tag, "order_tax", d.orderFulfillmentTaxPercent()), d.orderFulfillmentTaxPercent()),
            positiveInt(tag, "max_listings", d.maxActiveListingsPerPlayer()),
            positiveInt(tag, "max_orders", d.maxActiveOrdersPerPlayer()),
            tag.contains("dim_whitelist") ? tag.getBoolean("dim_whitelist") : d.dimensionWhitelistMode(),
            decodeDimensionCsv(tag.getString("dim_banned")),
            decodeDimensionCsv(tag.getString("dim_allowed")),
            !tag.contains("show_rankings") || tag.getBoolean("show_rankings"),
            AdminPlayerRankingMetric.fromId(tag.getString("ranking_metric")),
            positiveLong(tag, "balance_refresh_sec", d.balanceRefreshIntervalSeconds()),
            !tag.contains("compact_number_format") || tag.getBoolean("compact_number_format"),
            tag.contains("admin_compact_number_format") && tag.getBoolean("admin_compact_number_format"),
            !tag.contains("use_thousands_separators") || tag.getBoolean("use_thousands_separators"),
            !tag.contains("new_player_bank_bonus_enabled") || tag.getBoolean("new_player_bank_bonus_enabled"),
            legacySpurMills(tag, "new_player_bank_bonus_spur", d.newPlayerBankBonusSpur())
        );
    }

    /**
     * Splits on commas, skips blank pieces, trims the rest and lets the set drop repeats while
     * keeping first order; for example " a, ,b,a" decodes to [a, b].
     */
    private static LinkedHashSet<String> decodeDimensionCsv(String csv) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (csv == null || csv.isBlank()) {
            return out;
        }
        for (String part : csv.split(",")) {
            if (part.isBlank()) {
                continue;
            }
            out.add(part.trim());
        }
        return out;
    }

    /**
     * A missing key sends the default through the legacy parser too. A negative stored value
     * returns the default as is, without parsing.
     */
    private static long legacySpurMills(CompoundTag tag, String key, long fallback) {
        long value = tag.contains(key) ? tag.getLong(key) : fallback;
        return value >= 0L ? SpurInputParser.parseLegacyWholeSpurSetting(value) : fallback;
    }

    /**
     * Zero counts as invalid; for example a stored listing_default of 0 decodes to the default
     * duration.
     */
    private static long positiveLong(CompoundTag tag, String key, long fallback) {
        long value = tag.contains(key) ? tag.getLong(key) : fallback;
        return value > 0L ? value : fallback;
    }

    private static long nonNegativeLong(CompoundTag tag, String key, long fallback) {
        long value = tag.contains(key) ? tag.getLong(key) : fallback;
        return value >= 0L ? value : fallback;
    }

    private static int positiveInt(CompoundTag tag, String key, int fallback) {
        int value = tag.contains(key) ? tag.getInt(key) : fallback;
        return value > 0 ? value : fallback;
    }

    /**
     * No range check here: perm is taken exactly as stored, negatives included, and the percent
     * fields are checked afterwards by clampPercent.
     */
    private static int intValue(CompoundTag tag, String key, int fallback) {
        return tag.contains(key) ? tag.getInt(key) : fallback;
    }

    /**
     * Both ends are inclusive: 0 and 100 pass, while 150 or -1 yield the fallback.
     */
    private static int clampPercent(int value, int fallback) {
        return value >= 0 && value <= 100 ? value : fallback;
    }
}
