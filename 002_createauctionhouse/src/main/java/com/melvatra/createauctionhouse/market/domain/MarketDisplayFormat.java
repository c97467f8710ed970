package com.melvatra.createauctionhouse.market.domain;

import net.minecraft.nbt.CompoundTag;

/**
 * Display-only number formatting for the market UI and NBT snapshots.
 * Internal spur amounts stay in mills; never mutate stored values for notation.
 */
public record MarketDisplayFormat(boolean compactNotation, boolean thousandsSeparators) {
    public static MarketDisplayFormat defaults() {
        return new MarketDisplayFormat(true, true);
    }

    /**
     * Compact notation is always on; only the separator option comes from the settings.
     */
    public static MarketDisplayFormat from(AdminSettings settings, boolean adminView) {
        // A null settings object yields defaults(): compact notation with separators.
        if (settings == null) {
            return defaults();
        }
        // The adminView argument has no effect on the result.
        return new MarketDisplayFormat(true, settings.useThousandsSeparators());
    }

    public static MarketDisplayFormat fromNbt(CompoundTag tag, boolean adminView) {
        if (tag == null || tag.isEmpty()) {
            return defaults();
        }
        // A missing key means separators are on, so snapshots without that key behave like
        // defaults.
        return new MarketDisplayFormat(true, !tag.contains("useThousandsSeparators") || tag.getBoolean("useThousandsSeparators"));
    }

    /**
     * Compact output, for example 1.5k, shows a rounded value and must not be parsed back into a
     * stored amount.
     */
    public String formatSpurAmount(long mills) {
        return SpurDisplayFormat.formatAmount(mills, compactNotation, thousandsSeparators);
    }

    /**
     * Full balance text, without compact notation.
     */
    public String formatBalance(long mills) {
        return SpurDisplayFormat.formatRaw(mills, thousandsSeparators);
    }

    public String formatQuantity(long quantity) {
        return MarketNumberFormat.formatLong(quantity, compactNotation, thousandsSeparators);
    }

    /**
     * Formats mills as editable spur input text.
     * User-visible balance values go through {@link #formatBalance(long)} instead.
     */
    @Deprecated
    public String formatSpurInput(long mills) {
        return SpurInputFormatter.formatMillsForEditableSpurInput(mills);
    }
}
