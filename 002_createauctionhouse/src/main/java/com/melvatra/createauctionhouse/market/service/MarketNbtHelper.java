/*
 * Reads typed values from a client or admin CompoundTag, accepting each number either as a string
 * or as a numeric tag. The strict parsers record a message in an errors map keyed by the field
 * name and return a placeholder, so callers must check the map rather than the value. The optional
 * and fallback variants run a strict parser against a throwaway map and return their fallback on
 * any error. Spur amounts become mills through SpurInputParser: numeric tags are treated as stored
 * or legacy whole-spur values, and text is treated as user input.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.SpurParseResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

final class MarketNbtHelper {
    private MarketNbtHelper() {
    }

    /**
     * A string such as "12" parses directly; if the value read as a string does not parse, getLong
     * reads the tag instead, which covers values stored as numeric tags.
     */
    static long parseLong(CompoundTag data, String key, long fallback) {
        if (!data.contains(key)) {
            return fallback;
        }
        try {
            return Long.parseLong(data.getString(key));
        } catch (NumberFormatException ignored) {
            return data.getLong(key);
        }
    }

    /**
     * Same string-first, then numeric order as parseLong, applied to ints.
     */
    static int parseInt(CompoundTag data, String key, int fallback) {
        if (!data.contains(key)) {
            return fallback;
        }
        try {
            return Integer.parseInt(data.getString(key));
        } catch (NumberFormatException ignored) {
            return data.getInt(key);
        }
    }

    static long parseRequiredPositiveSpurMills(CompoundTag data, String key, Map<String, String> errors) {
        if (!data.contains(key)) {
            errors.put(key, key + " is required");
            return 0L;
        }
        String raw = data.getString(key);
        // Blank text sends the value down the numeric path, where it must be above zero and is
        // converted as stored mills.
        if (raw == null || raw.isBlank()) {
            long stored = parseLong(data, key, 0L);
            if (stored <= 0) {
                errors.put(key, key + " must be positive");
                return 0L;
            }
            return SpurInputParser.parseStoredMills(stored);
        }
        // Non-blank text is treated as user input, and its validation message is passed on
        // unchanged.
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(raw);
        if (!parsed.ok()) {
            errors.put(key, parsed.error());
            return 0L;
        }
        return parsed.mills();
    }

    static long parseNonNegativeSpurMills(CompoundTag data, String key, Map<String, String> errors) {
        if (!data.contains(key)) {
            errors.put(key, key + " is required");
            return 0L;
        }
        String raw = data.getString(key);
        if (raw == null || raw.isBlank()) {
            // Unlike the positive variant, zero passes here, and numeric values go through the
            // legacy whole-spur conversion instead of parseStoredMills.
            long stored = parseLong(data, key, -1L);
            if (stored < 0) {
                errors.put(key, key + " must be zero or greater");
                return 0L;
            }
            return SpurInputParser.parseLegacyWholeSpurSetting(stored);
        }
        SpurParseResult parsed = SpurInputParser.parseUserSpurToMills(raw);
        if (!parsed.ok()) {
            errors.put(key, parsed.error());
            return 0L;
        }
        return parsed.mills();
    }

    static long parseOptionalNonNegativeSpurMills(CompoundTag data, String key, long fallbackMills) {
        if (!data.contains(key)) {
            return fallbackMills;
        }
        Map<String, String> errors = new HashMap<>();
        long mills = parseNonNegativeSpurMills(data, key, errors);
        // Any error, including a negative number or unparseable text, yields the fallback instead
        // of being reported.
        return errors.isEmpty() ? mills : fallbackMills;
    }

    static long parseWholeSpur(CompoundTag data, String key, long fallbackWhole) {
        // Takes a whole-spur fallback and returns whole spur; in between the value is parsed as
        // positive mills, so zero or negative input gives the clamped fallback.
        long mills = parseSpurMills(data, key, SpurMoney.toMills(Math.max(0, fallbackWhole)));
        return SpurMoney.ceilToWholeSpur(mills);
    }

    /**
     * Parses an admin spur amount to mills. A missing or malformed value falls back to the
     * given fallback, converted as a legacy whole-spur setting and clamped at zero.
     */
    static long parseAdminSpurMills(CompoundTag data, String key, long fallbackMills) {
        if (!data.contains(key)) {
            return Math.max(0L, SpurInputParser.parseLegacyWholeSpurSetting(fallbackMills));
        }
        String raw = data.getString(key);
        if (raw == null || raw.isBlank()) {
            long stored = parseLong(data, key, fallbackMills);
            return Math.max(0L, SpurInputParser.parseLegacyWholeSpurSetting(stored));
        }
        SpurParseResult parsed = SpurInputParser.parseUserSpurToMills(raw);
        // Text that fails user parsing falls back exactly as a missing key does; text that parses,
        // zero included, is returned as is.
        return parsed.ok() ? parsed.mills() : Math.max(0L, SpurInputParser.parseLegacyWholeSpurSetting(fallbackMills));
    }

    @Deprecated
    static long parseAdminWholeSpur(CompoundTag data, String key, long fallbackWhole) {
        return parseAdminSpurMills(data, key, SpurInputParser.parseLegacyWholeSpurSetting(fallbackWhole));
    }

    static long parseSpurMills(CompoundTag data, String key, long fallbackMills) {
        if (!data.contains(key)) {
            return fallbackMills;
        }
        Map<String, String> errors = new HashMap<>();
        // Reuses the strict positive parser, so zero also produces the fallback here.
        long mills = parseRequiredPositiveSpurMills(data, key, errors);
        return errors.isEmpty() ? mills : fallbackMills;
    }

    static long parseRequiredPositiveLong(CompoundTag data, String key, Map<String, String> errors) {
        if (!data.contains(key)) {
            errors.put(key, key + " is required");
            return 0L;
        }
        String raw = data.getString(key);
        if (raw == null || raw.isBlank()) {
            // On the numeric path the value is returned even when an error is recorded, so a zero
            // or negative number comes back unchanged, and the cap at Long.MAX_VALUE / 2 is
            // checked only on this path.
            long value = parseLong(data, key, 0L);
            if (value <= 0) {
                errors.put(key, key + " must be positive");
            } else if (value > Long.MAX_VALUE / 2) {
                errors.put(key, key + " is out of range");
            }
            return value;
        }
        try {
            // Text is trimmed before parsing, so " 5 " gives 5, while "abc" or a value beyond long
            // range is reported as not a valid number.
            long parsed = Long.parseLong(raw.trim());
            if (parsed <= 0) {
                errors.put(key, key + " must be positive");
                return 0L;
            }
            return parsed;
        } catch (NumberFormatException ex) {
            errors.put(key, key + " must be a valid number");
            return 0L;
        }
    }

    static void validateDurationRange(
            long duration,
            String key,
            long minDurationSeconds,
            long maxDurationSeconds,
            Map<String, String> errors
    ) {
        // An earlier parse error for the same key is kept rather than replaced by a range message;
        // both bounds are inclusive, so a duration equal to the minimum or maximum passes.
        if (errors.containsKey(key)) {
            return;
        }
        if (duration < minDurationSeconds) {
            errors.put(key, key + " is below minimum");
        } else if (duration > maxDurationSeconds) {
            errors.put(key, key + " exceeds maximum");
        }
    }

    static long parseRequiredNonNegativeLong(CompoundTag data, String key, Map<String, String> errors) {
        if (!data.contains(key)) {
            errors.put(key, key + " is required");
            return 0L;
        }
        // As on parseRequiredPositiveLong's numeric path, a negative value is returned together
        // with its error.
        long value = parseLong(data, key, -1L);
        if (value < 0) {
            errors.put(key, key + " must be zero or greater");
        }
        return value;
    }

    static String parseRequiredItemId(CompoundTag data, String key, Map<String, String> errors) {
        String value = blankTo(data.getString(key), "");
        // Only checks for a namespace separator, so "minecraft:stone" passes and "stone" fails;
        // the value is neither trimmed nor lowercased here.
        if (value.isBlank() || !value.contains(":")) {
            errors.put(key, "Valid item id required");
            return "";
        }
        return value;
    }

    static List<String> decodeCsv(String csv) {
        if (csv == null || csv.isBlank()) {
            return List.of();
        }
        // For example, " a, ,b," yields [a, b]; the list that comes back is unmodifiable.
        return Arrays.stream(csv.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .toList();
    }

    static String defaultIfBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    static String blankTo(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Uses Locale.ROOT so the lowercased ID does not depend on the server's default locale.
     */
    static String normalizeItemId(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return "";
        }
        return itemId.toLowerCase(Locale.ROOT);
    }
}
