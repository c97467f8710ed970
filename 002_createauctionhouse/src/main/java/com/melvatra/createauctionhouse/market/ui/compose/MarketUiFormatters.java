/*
 * Turns ids, timestamps, amounts and status messages into text for the market UI. Ids become
 * title-cased words after any namespace is removed. Spur, balance and quantity formatting goes to
 * a shared static display format, which bindDisplayFormat replaces from admin settings, so the
 * output depends on the last binding and uses defaults before the first one. Spur input formatting
 * and parsing go to the domain formatter and parser.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.MarketDisplayFormat;
import com.melvatra.createauctionhouse.market.domain.SpurInputFormatter;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurParseResult;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Player-facing formatting helpers for the composed market UI. */
public final class MarketUiFormatters {
    /**
     * Uses the system default time zone, so the same timestamp shows different times on clients in
     * different zones.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MMM d HH:mm").withZone(ZoneId.systemDefault());
    private static final Pattern TOKEN_SPLIT = Pattern.compile("[_\\-\\s]+");
    /**
     * Shared by every caller without synchronization; reads in between bindings see the last bound
     * format.
     */
    private static MarketDisplayFormat displayFormat = MarketDisplayFormat.defaults();

    private MarketUiFormatters() {
    }

    /** Applies display rules from the admin settings snapshot. */
    public static void bindDisplayFormat(CompoundTag adminSettings, boolean adminView) {
        displayFormat = MarketDisplayFormat.fromNbt(adminSettings, adminView);
    }

    public static MarketDisplayFormat displayFormat() {
        return displayFormat;
    }

    /** Hide debug/internal strings from the live market UI. */
    public static boolean isUserFacingMessage(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        // Matching is done on the lowercased text, so "Draft Updated" and "draft updated" are both
        // hidden, as is any text starting with "applied " or containing "dirty=".
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.startsWith("applied ")) {
            return false;
        }
        return switch (lower) {
            case "tab selected",
                    "draft updated",
                    "listing selected",
                    "order selected",
                    "exchange item selected",
                    "selected" -> false;
            default -> !lower.contains("dirty=");
        };
    }

    public static Component userMessage(String message) {
        if (!isUserFacingMessage(message)) {
            return Component.empty();
        }
        return Component.literal(message);
    }

    /**
     * Drops everything up to the first colon, splits on underscores, hyphens and whitespace, and
     * title-cases each token. For example, "minecraft:oak_planks" becomes "Oak Planks". Input that
     * leaves no tokens, or air, becomes a dash.
     */
    public static String words(String text) {
        if (text == null || text.isBlank() || "minecraft:air".equals(text)) {
            return "—";
        }
        String s = text.trim();
        if (s.contains(":")) {
            s = s.substring(s.indexOf(':') + 1);
        }
        String[] tokens = TOKEN_SPLIT.split(s);
        StringBuilder out = new StringBuilder();
        for (String token : tokens) {
            if (token.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(titleCaseToken(token));
        }
        return out.isEmpty() ? "—" : out.toString();
    }

    /** Human-readable item label from a registry id or snapshot name. */
    public static String itemLabel(String itemId) {
        if (itemId == null || itemId.isBlank() || "minecraft:air".equals(itemId)) {
            return "—";
        }
        // A "daily reward:" prefix, in any case, is returned unchanged, because words() would
        // otherwise cut off everything before the colon.
        if (itemId.toLowerCase(Locale.ROOT).startsWith("daily reward:")) {
            return itemId;
        }
        return words(itemId);
    }

    /**
     * Prefer explicit table labels over raw technical ids such as
     * {@code admin_daily_reward}.
     */
    public static String itemLabel(String itemId, String displayName) {
        // Display names with a colon or an "admin_" prefix look like ids, so the label falls back
        // to the item id.
        if (displayName != null
                && !displayName.isBlank()
                && !displayName.startsWith("admin_")
                && !displayName.contains(":")) {
            return words(displayName);
        }
        return itemLabel(itemId);
    }

    /**
     * Returns the largest whole unit below its cutoff. 90 minutes left gives "90m", 150 minutes
     * gives "2h" and 50 hours gives "2d". A non-positive expiry gives a dash, and a past time
     * without the expired flag gives "<1m".
     */
    public static String formatExpiry(long expiresAt, boolean expired) {
        if (expiresAt <= 0) {
            return "—";
        }
        if (expired) {
            return "Expired";
        }
        long remaining = expiresAt - System.currentTimeMillis();
        if (remaining < 60_000L) {
            return "<1m";
        }
        long minutes = remaining / 60_000L;
        if (minutes < 120) {
            return minutes + "m";
        }
        long hours = minutes / 60;
        if (hours < 48) {
            return hours + "h";
        }
        long days = hours / 24;
        return days + "d";
    }

    public static String formatTime(long timestamp) {
        if (timestamp <= 0) {
            return "—";
        }
        return TIME.format(Instant.ofEpochMilli(timestamp));
    }

    /** Amount cell label only (pair with an explicit Spur icon cell in tables). */
    public static String formatSpur(long mills) {
        return displayFormat.formatSpurAmount(mills);
    }

    public static String formatBalance(long mills) {
        return displayFormat.formatBalance(mills);
    }

    public static String formatQuantity(long quantity) {
        return displayFormat.formatQuantity(quantity);
    }

    public static String formatSpurInput(long mills) {
        return SpurInputFormatter.formatMillsForEditableSpurInput(mills);
    }

    public static String formatSpurInputNonNegative(long mills) {
        return SpurInputFormatter.formatMillsForEditableNonNegativeSpurInput(mills);
    }

    public static SpurParseResult parseSpurInput(String raw) {
        return SpurInputParser.parseUserSpurToMills(raw);
    }

    public static SpurParseResult parseRequiredPositiveSpurInput(String raw) {
        return SpurInputParser.parseRequiredPositiveUserSpurToMills(raw);
    }

    /** Parses a required positive Spur amount, returning the fallback when it does not parse. */
    @Deprecated
    public static long parseSpurMills(String raw, long fallbackMills) {
        SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(raw);
        return parsed.ok() ? parsed.mills() : fallbackMills;
    }

    /**
     * Tokens in mixed case, such as "iPad", are kept as they are; tokens all in one case are
     * title-cased, so "TNT" becomes "Tnt", and one-letter tokens are uppercased.
     */
    private static String titleCaseToken(String token) {
        if (token.length() == 1) {
            return token.toUpperCase(Locale.ROOT);
        }
        if (!token.equals(token.toLowerCase(Locale.ROOT)) && !token.equals(token.toUpperCase(Locale.ROOT))) {
            return token;
        }
        return Character.toUpperCase(token.charAt(0)) + token.substring(1).toLowerCase(Locale.ROOT);
    }
}
