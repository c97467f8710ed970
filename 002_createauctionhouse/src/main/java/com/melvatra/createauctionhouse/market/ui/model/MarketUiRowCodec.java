/*
 * Turns the NBT compound held by a market UI state into typed row records and single values for
 * listings, orders, mailbox, history, players, leaderboards, exchange items and company stocks.
 * Each overload that takes a MarketUiState reads state.raw() and passes it to the CompoundTag
 * overload, which picks a list key and hands it to a private decode loop that casts every element
 * to CompoundTag and reads fixed field names. Optional fields fall back to defaults, to values
 * derived from other fields, or to sentinels. A few results chain through fallbacks: daily
 * balances are rebuilt from history when none are encoded, and leaderboard rows come from stored
 * rows, then from text lines, then from the viewer's own ranking fields. All methods are static
 * and nothing is kept between calls.
 */
package com.melvatra.createauctionhouse.market.ui.model;

import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.OhlcBar;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.OhlcNbtCodec;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

public final class MarketUiRowCodec {
    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private MarketUiRowCodec() {
    }
    public static List<MarketListingRow> listings(MarketUiState state, String key) {
        return listings(state.raw(), key);
    }
    public static List<MarketOrderRow> orders(MarketUiState state, String key) {
        return orders(state.raw(), key);
    }
    public static List<MarketMailboxRow> mailbox(MarketUiState state) {
        return mailbox(state.raw());
    }
    public static List<MarketHistoryRow> history(MarketUiState state) {
        return history(state.raw());
    }
    public static List<MarketPlayerRow> players(MarketUiState state) {
        return players(state.raw());
    }
    public static List<ExchangeMarketRow> exchange(MarketUiState state) {
        return exchange(state.raw());
    }
    public static List<ExchangeMarketRow> exchange(CompoundTag raw) {
        // getList with TAG_COMPOUND yields an empty list when the key is missing or holds another
        // element type, so this returns an empty row list rather than failing.
        return decodeExchange(raw.getList("exchange_rows", Tag.TAG_COMPOUND));
    }
    public static List<CompanyStockRow> companyStocks(MarketUiState state) {
        return companyStocks(state.raw());
    }
    public static List<CompanyStockRow> companyStocks(CompoundTag raw) {
        // When both keys exist, company_rows wins, even if it is empty; company_stock_rows is read
        // only when company_rows is absent.
        if (raw.contains("company_rows")) {
            return decodeCompanyStocks(raw.getList("company_rows", Tag.TAG_COMPOUND));
        }
        return decodeCompanyStocks(raw.getList("company_stock_rows", Tag.TAG_COMPOUND));
    }
    public static Optional<MarketPlayerDetail> playerDetail(MarketUiState state) {
        return playerDetail(state.raw());
    }
    public static List<MarketHistoryRow> playerLedger(MarketUiState state) {
        return decodeHistory(state.raw().getList("player_ledger_rows", Tag.TAG_COMPOUND));
    }
    public static List<MarketPlayerDailyRow> playerDaily(MarketUiState state) {
        return decodePlayerDaily(state.raw().getList("player_daily_rows", Tag.TAG_COMPOUND));
    }
    public static long[] playerBalanceValues(CompoundTag raw) {
        // The instanceof test accepts a list of any element type, so int, long or double lists all
        // decode; a list of non-numeric tags yields zeros, and a missing or non-list key yields an
        // empty array.
        ListTag tag = raw.get("player_balance_values") instanceof ListTag list ? list : new ListTag();
        long[] values = new long[tag.size()];
        for (int i = 0; i < tag.size(); i++) {
            Tag entry = tag.get(i);
            values[i] = entry instanceof NumericTag numeric ? numeric.getAsLong() : 0L;
        }
        return values;
    }
    public static String[] playerBalanceLabels(CompoundTag raw) {
        // Labels are read from their own key and are not length-checked against
        // playerBalanceValues, so the two arrays can differ in size.
        ListTag tag = raw.getList("player_balance_labels", Tag.TAG_STRING);
        String[] labels = new String[tag.size()];
        for (int i = 0; i < tag.size(); i++) {
            labels[i] = tag.getString(i);
        }
        return labels;
    }
    public static long[] historyDailyValues(CompoundTag raw) {
        // An encoded series is used as is; only when it is missing or empty is the series rebuilt
        // from history_rows and the viewer's current total balance.
        long[] encoded = readNumericList(raw, "history_daily_values");
        if (encoded.length > 0) {
            return encoded;
        }
        return deriveDailyEndingBalances(history(raw), playerTotalBalanceMills(raw));
    }
    private static long playerTotalBalanceMills(CompoundTag raw) {
        // The total is the whole-spur amount converted with SpurMoney.toMills plus the bank
        // amount, which is already stored in mills; missing keys read as 0.
        return SpurMoney.toMills(raw.getLong("player_spur_whole")) + raw.getLong("player_bank_mills");
    }
    private static long[] readNumericList(CompoundTag raw, String key) {
        // The contains check with TAG_LIST makes the cast below succeed, because the key is known
        // to hold a list.
        if (!raw.contains(key, Tag.TAG_LIST)) {
            return new long[0];
        }
        // getList with TAG_LONG returns an empty list when the stored elements are ints or
        // doubles, so the raw list is fetched again and read through NumericTag, which accepts any
        // numeric element type.
        ListTag tag = raw.getList(key, Tag.TAG_LONG);
        if (tag.isEmpty()) {
            tag = (ListTag) raw.get(key);
        }
        if (tag.isEmpty()) {
            return new long[0];
        }
        long[] values = new long[tag.size()];
        for (int i = 0; i < tag.size(); i++) {
            Tag entry = tag.get(i);
            values[i] = entry instanceof NumericTag numeric ? numeric.getAsLong() : 0L;
        }
        return values;
    }

    // Builds one end-of-day balance per calendar day (at most the last 90), ending with today's balance.
    static long[] deriveDailyEndingBalances(List<MarketHistoryRow> rows, long currentBalanceMills) {
        // With no history there is nothing to trace: a zero balance gives an empty series, and any
        // other balance gives a one-point series.
        if (rows.isEmpty()) {
            return currentBalanceMills == 0L ? new long[0] : new long[]{currentBalanceMills};
        }
        // Day keys use the system default time zone, so which calendar day a timestamp falls on
        // depends on where the code runs. Only days that have a counted row, plus today, get an
        // entry; days without rows are not filled in.
        DateTimeFormatter dayFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
        // LinkedHashMap keeps first-insertion order, and the rows are visited in ascending time,
        // so keys come out in day order; a later put for the same day replaces the value but keeps
        // its position, so the last row of each day sets that day's ending balance.
        Map<String, Long> endingByDay = new LinkedHashMap<>();
        // The rows are copied before sorting, so the caller's list keeps its order.
        List<MarketHistoryRow> ascending = new ArrayList<>(rows);
        ascending.sort(Comparator.comparingLong(MarketHistoryRow::timestamp));
        // If even one row carries balance_after, only those rows are used and rows without it are
        // skipped; otherwise the balance is reconstructed from the spur deltas.
        boolean traceBalance = rows.stream().anyMatch(MarketHistoryRow::hasBalanceAfter);
        if (traceBalance) {
            for (MarketHistoryRow row : ascending) {
                if (row.hasBalanceAfter()) {
                    String day = dayFmt.format(Instant.ofEpochMilli(row.timestamp()));
                    endingByDay.put(day, row.balanceAfter());
                }
            }
        } else {
            // Subtracting every delta from the current balance gives the balance before the first
            // row, and the second pass replays the deltas forward. Example: current 1000, day 1
            // has +300 and day 2 has -100; the start is 1000-300+100=800, day 1 ends at 1100 and
            // day 2 ends at 1000.
            long running = currentBalanceMills;
            for (MarketHistoryRow row : ascending) {
                running -= row.spur();
            }
            for (MarketHistoryRow row : ascending) {
                running += row.spur();
                String day = dayFmt.format(Instant.ofEpochMilli(row.timestamp()));
                endingByDay.put(day, running);
            }
        }
        // Today's entry is always set to the current balance; if history already had a key for
        // today its value is replaced in place, otherwise today is appended as the last point.
        String today = dayFmt.format(Instant.now());
        endingByDay.put(today, currentBalanceMills);
        List<Long> values = new ArrayList<>(endingByDay.values());
        // Only the newest 90 day entries are kept. Example: 120 entries give start 30 and a
        // 90-element series holding entries 30 to 119.
        int start = Math.max(0, values.size() - 90);
        long[] series = new long[values.size() - start];
        for (int i = start; i < values.size(); i++) {
            series[i - start] = values.get(i);
        }
        return series;
    }
    public static String[] historyDailyLabels(CompoundTag raw) {
        // These labels are read only from the encoded list; nothing here builds labels when the
        // values were derived, so the labels can be empty while the values are not.
        ListTag tag = raw.getList("history_daily_labels", Tag.TAG_STRING);
        String[] labels = new String[tag.size()];
        for (int i = 0; i < tag.size(); i++) {
            labels[i] = tag.getString(i);
        }
        return labels;
    }
    public static List<MarketShopRow> shop(MarketUiState state) {
        return decodeShop(state.raw().getList("shop_rows", Tag.TAG_COMPOUND));
    }
    public static List<MarketSellRow> sell(MarketUiState state) {
        return decodeSell(state.raw().getList("sell_rows", Tag.TAG_COMPOUND));
    }
    public static List<MarketListingRow> listings(CompoundTag raw, String key) {
        return decodeListings(raw.getList(key, Tag.TAG_COMPOUND));
    }
    public static List<MarketOrderRow> orders(CompoundTag raw, String key) {
        return decodeOrders(raw.getList(key, Tag.TAG_COMPOUND));
    }
    public static List<MarketMailboxRow> mailbox(CompoundTag raw) {
        return decodeMailbox(raw.getList("mailbox_rows", Tag.TAG_COMPOUND));
    }
    public static List<MarketMailboxRow> adminMailbox(CompoundTag raw) {
        return decodeMailbox(raw.getList("admin_mailbox_rows", Tag.TAG_COMPOUND));
    }
    public static List<MarketHistoryRow> history(CompoundTag raw) {
        return decodeHistory(raw.getList("history_rows", Tag.TAG_COMPOUND));
    }
    public static List<MarketPlayerRow> players(CompoundTag raw) {
        return decodePlayers(raw.getList("player_rows", Tag.TAG_COMPOUND));
    }
    public static List<MarketPlayerRankingRow> playerRankings(CompoundTag raw) {
        return decodePlayerRankings(raw.getList("player_ranking_rows", Tag.TAG_COMPOUND));
    }
    public static List<MarketPlayerLeaderboardRow> playerLeaderboard(CompoundTag raw) {
        // Rows stored by the server come first; the text-line and viewer-only fallback is used
        // only when no stored rows decode. Otherwise the viewer is merged into the stored rows if
        // missing.
        List<MarketPlayerLeaderboardRow> rows = readLeaderboardRows(raw);
        if (rows.isEmpty()) {
            // The copy makes the result a mutable list even when the fallback returns an immutable
            // List.of.
            rows = new ArrayList<>(playerLeaderboardFallback(raw));
        } else {
            rows = ensureViewerInLeaderboard(raw, rows);
        }
        return rows;
    }

    /**
     * Adds the viewer's own ranking row when the stored leaderboard lacks it, so the viewer can
     * see their position even outside the rows that were sent.
     */
    private static List<MarketPlayerLeaderboardRow> ensureViewerInLeaderboard(CompoundTag raw, List<MarketPlayerLeaderboardRow> rows) {
        int rank = raw.getInt("viewer_ranking_rank");
        String name = raw.getString("viewer_ranking_name");
        // A non-positive rank or a blank name means there is no viewer ranking, and the rows are
        // returned untouched.
        if (rank <= 0 || name.isBlank()) {
            return rows;
        }
        String viewerId = raw.getString("viewer_player_id");
        if (viewerId.isBlank()) {
            // A blank viewer id is replaced by the literal "viewer", so the merged row still has a
            // non-empty id to match on.
            viewerId = "viewer";
        }
        for (MarketPlayerLeaderboardRow row : rows) {
            // The viewer counts as present when either the id matches exactly or the name matches
            // ignoring case; in that case the original list is returned unchanged.
            if (viewerId.equals(row.playerId()) || name.equalsIgnoreCase(row.playerName())) {
                return rows;
            }
        }
        List<MarketPlayerLeaderboardRow> merged = new ArrayList<>(rows);
        merged.add(new MarketPlayerLeaderboardRow(
                rank,
                viewerId,
                name,
                raw.getLong("viewer_balance_mills"),
                raw.getLong("viewer_daily_revenue_mills"),
                raw.getLong("viewer_weekly_revenue_mills")
        ));
        // Sorting by rank places the appended viewer at its rank rather than at the end. The sort
        // is stable, so rows with equal ranks keep their order. Example: stored ranks 1 to 10 plus
        // a viewer at rank 37 put the viewer last, while a viewer at rank 4 lands after the stored
        // rank 4.
        merged.sort(Comparator.comparingInt(MarketPlayerLeaderboardRow::rank));
        return merged;
    }

    /**
     * Used when no structured leaderboard rows exist: parsed text lines come first, then a single
     * row built from the viewer's ranking fields, otherwise an empty immutable list.
     */
    public static List<MarketPlayerLeaderboardRow> playerLeaderboardFallback(CompoundTag raw) {
        List<MarketPlayerLeaderboardRow> fromLines = parseLeaderboardLines(raw);
        if (!fromLines.isEmpty()) {
            return fromLines;
        }
        int rank = raw.getInt("viewer_ranking_rank");
        String name = raw.getString("viewer_ranking_name");
        // Same viewer check as ensureViewerInLeaderboard: a non-positive rank or a blank name
        // gives no row at all.
        if (rank <= 0 || name.isBlank()) {
            return List.of();
        }
        String id = raw.getString("viewer_player_id");
        if (id.isBlank()) {
            id = "viewer";
        }
        return List.of(new MarketPlayerLeaderboardRow(
                rank,
                id,
                name,
                raw.getLong("viewer_balance_mills"),
                raw.getLong("viewer_daily_revenue_mills"),
                raw.getLong("viewer_weekly_revenue_mills")
        ));
    }

    /**
     * player_leaderboard_rows takes priority over player_ranking_rows, and both are decoded by the
     * same leaderboard decoder, which handles either row shape.
     */
    private static List<MarketPlayerLeaderboardRow> readLeaderboardRows(CompoundTag raw) {
        if (raw.contains("player_leaderboard_rows")) {
            Tag stored = raw.get("player_leaderboard_rows");
            // Any ListTag is passed through whatever its element type; decodePlayerLeaderboard
            // casts every element to CompoundTag, so the list must hold compounds.
            if (stored instanceof ListTag list) {
                return decodePlayerLeaderboard(list);
            }
            // Reached when the key holds something other than a list; getList then returns an
            // empty list, so the result is empty.
            return decodePlayerLeaderboard(raw.getList("player_leaderboard_rows", Tag.TAG_COMPOUND));
        }
        if (raw.contains("player_ranking_rows")) {
            Tag stored = raw.get("player_ranking_rows");
            if (stored instanceof ListTag list) {
                return decodePlayerLeaderboard(list);
            }
            return decodePlayerLeaderboard(raw.getList("player_ranking_rows", Tag.TAG_COMPOUND));
        }
        return List.of();
    }

    /**
     * Reads text lines shaped like "#<rank> <name>" with an optional "=value" suffix. Example: "#3
     * Steve = 1200" gives rank 3 and name "Steve"; the value after "=" is dropped.
     */
    private static List<MarketPlayerLeaderboardRow> parseLeaderboardLines(CompoundTag raw) {
        if (!raw.contains("lines")) {
            return List.of();
        }
        List<MarketPlayerLeaderboardRow> rows = new ArrayList<>();
        for (Tag tag : raw.getList("lines", Tag.TAG_STRING)) {
            String line = tag.getAsString().trim();
            // Lines without a leading "#" are headers or other text and are skipped.
            if (!line.startsWith("#")) {
                continue;
            }
            String rest = line.substring(1).trim();
            int space = rest.indexOf(' ');
            // A rest with no space has no name part, so the line is skipped.
            if (space <= 0) {
                continue;
            }
            try {
                // A rank that is not an integer throws NumberFormatException, which the catch
                // below swallows, so the line is simply skipped.
                int rank = Integer.parseInt(rest.substring(0, space));
                String player = rest.substring(space + 1).trim();
                int eq = player.indexOf('=');
                if (eq >= 0) {
                    player = player.substring(0, eq).trim();
                }
                if (player.isBlank()) {
                    continue;
                }
                // Text lines carry no id or amounts, so the name doubles as the id, and balance,
                // daily and weekly revenue are zero.
                rows.add(new MarketPlayerLeaderboardRow(rank, player, player, 0L, 0L, 0L));
            } catch (NumberFormatException ignored) {
            }
        }
        return rows;
    }
    public static boolean showPlayerRankings(CompoundTag raw) {
        // A true top-level flag wins; a false or missing one still lets the admin_settings flag
        // turn rankings on.
        if (raw.getBoolean("show_player_rankings")) {
            return true;
        }
        if (raw.contains("admin_settings")) {
            return raw.getCompound("admin_settings").getBoolean("showPlayerRankings");
        }
        return false;
    }
    public static int viewerRankingRank(CompoundTag raw) {
        return raw.getInt("viewer_ranking_rank");
    }
    public static long viewerRankingValue(CompoundTag raw) {
        return raw.getLong("viewer_ranking_value");
    }

    public static long viewerDailyRevenueMills(CompoundTag raw) {
        return raw.getLong("viewer_daily_revenue_mills");
    }

    public static long viewerWeeklyRevenueMills(CompoundTag raw) {
        return raw.getLong("viewer_weekly_revenue_mills");
    }

    public static double viewerDailyRevenuePercent(CompoundTag raw) {
        // A missing percentage reads as 0.0.
        return raw.contains("viewer_daily_revenue_pct") ? raw.getDouble("viewer_daily_revenue_pct") : 0.0D;
    }

    public static double viewerWeeklyRevenuePercent(CompoundTag raw) {
        return raw.contains("viewer_weekly_revenue_pct") ? raw.getDouble("viewer_weekly_revenue_pct") : 0.0D;
    }
    public static String viewerRankingName(CompoundTag raw) {
        return raw.getString("viewer_ranking_name");
    }
    public static String viewerBalanceLabel(CompoundTag raw) {
        // A viewer-specific label is used only when present and non-blank; otherwise the general
        // player label is returned, which is "" when that key is missing too.
        if (raw.contains("viewer_balance_label") && !raw.getString("viewer_balance_label").isBlank()) {
            return raw.getString("viewer_balance_label");
        }
        return raw.getString("player_balance_label");
    }
    public static String playerRankingMetric(CompoundTag raw) {
        // The top-level metric wins when non-blank; otherwise the admin_settings value is used,
        // and "" is returned when neither exists.
        if (raw.contains("player_ranking_metric") && !raw.getString("player_ranking_metric").isBlank()) {
            return raw.getString("player_ranking_metric");
        }
        if (raw.contains("admin_settings")) {
            return raw.getCompound("admin_settings").getString("playerRankingMetric");
        }
        return "";
    }
    public static List<MarketValidationRow> validation(MarketUiState state) {
        return validation(state.raw());
    }
    public static List<MarketValidationRow> validation(CompoundTag raw) {
        return decodeValidation(raw.getList("validation_rows", Tag.TAG_COMPOUND));
    }
    public static CompoundTag selectedDetail(MarketUiState state, String key) {
        return selectedDetail(state.raw(), key);
    }
    public static CompoundTag selectedDetail(CompoundTag raw, String key) {
        // A missing key yields a fresh empty compound, so callers can read fields from the result
        // without a null check.
        return raw.contains(key) ? raw.getCompound(key) : new CompoundTag();
    }
    public static String selectedTarget(MarketUiState state) {
        return selectedTarget(state.raw());
    }
    public static String selectedTarget(CompoundTag raw) {
        // Returns "" when no target is selected.
        return raw.getString("selected_target");
    }
    private static List<MarketListingRow> decodeListings(ListTag tag) {
        List<MarketListingRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            // The cast holds because the callers fetch the list with TAG_COMPOUND, which only
            // returns compound elements. Missing fields read as 0, "", false or an empty compound.
            CompoundTag row = (CompoundTag) raw;
            rows.add(new MarketListingRow(
                    row.getLong("id"),
                    row.getString("item"),
                    row.getLong("qty"),
                    row.getLong("unit_price"),
                    row.getString("seller"),
                    row.getBoolean("own"),
                    row.getString("status"),
                    row.getLong("expires_at"),
                    row.getBoolean("expired"),
                    row.getCompound("display_stack")
            ));
        }
        return rows;
    }
    private static List<MarketOrderRow> decodeOrders(ListTag tag) {
        List<MarketOrderRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            rows.add(new MarketOrderRow(
                    row.getLong("id"),
                    row.getString("item"),
                    row.getLong("qty"),
                    row.getLong("unit_offer"),
                    row.getString("buyer"),
                    row.getBoolean("own"),
                    row.getString("status"),
                    row.getLong("expires_at"),
                    row.getBoolean("expired"),
                    row.getLong("escrow"),
                    row.getCompound("display_stack")
            ));
        }
        return rows;
    }
    private static List<MarketMailboxRow> decodeMailbox(ListTag tag) {
        List<MarketMailboxRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            String playerId = row.getString("player");
            // The display name falls back to the player id when it is missing or blank, so each
            // row has a non-empty name whenever it has an id.
            String playerName = row.contains("player_name") ? row.getString("player_name") : "";
            if (playerName.isBlank()) playerName = playerId;
            rows.add(new MarketMailboxRow(
                    row.getLong("id"),
                    row.getString("type"),
                    row.getString("item"),
                    row.getLong("qty"),
                    row.getLong("money"),
                    row.getString("source"),
                    row.getString("status"),
                    row.getLong("created_at"),
                    row.getBoolean("claimable"),
                    playerId,
                    playerName,
                    row.getCompound("display_stack")
            ));
        }
        return rows;
    }
    private static List<MarketShopRow> decodeShop(ListTag tag) {
        List<MarketShopRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            rows.add(new MarketShopRow(
                    row.getString("id"),
                    row.getString("item"),
                    row.getString("display_name"),
                    row.getString("category"),
                    row.getLong("unit_price"),
                    row.getBoolean("enabled"),
                    row.getString("role_requirement"),
                    row.getLong("purchase_limit"),
                    row.getLong("purchased"),
                    row.getLong("revenue")
            ));
        }
        return rows;
    }
    private static List<MarketSellRow> decodeSell(ListTag tag) {
        List<MarketSellRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            rows.add(new MarketSellRow(
                    row.getString("id"),
                    row.getString("item"),
                    row.getString("display_name"),
                    row.getString("category"),
                    row.getLong("unit_payout"),
                    row.getBoolean("enabled"),
                    row.getString("role_requirement"),
                    row.getLong("sell_limit"),
                    row.getLong("accepted"),
                    row.getLong("total_payout")
            ));
        }
        return rows;
    }
    private static List<MarketHistoryRow> decodeHistory(ListTag tag) {
        List<MarketHistoryRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            // Missing unit and balance_after become Long.MIN_VALUE, which keeps a missing value
            // apart from a real stored zero; a missing system becomes "". The time field is the
            // timestamp that deriveDailyEndingBalances sorts on and buckets by day.
            rows.add(new MarketHistoryRow(
                    row.getLong("id"),
                    row.getLong("time"),
                    row.getString("type"),
                    row.contains("system") ? row.getString("system") : "",
                    row.getString("item"),
                    row.getLong("qty"),
                    row.contains("unit") ? row.getLong("unit") : Long.MIN_VALUE,
                    row.getLong("spur"),
                    row.getString("other"),
                    row.getString("status"),
                    row.contains("balance_after") ? row.getLong("balance_after") : Long.MIN_VALUE
            ));
        }
        return rows;
    }
    public static Optional<MarketPlayerDetail> playerDetail(CompoundTag raw) {
        if (!raw.contains("player_detail")) {
            return Optional.empty();
        }
        CompoundTag row = raw.getCompound("player_detail");
        // When wallet is absent it is spur minus bank, clamped at zero. Example: spur 500 and bank
        // 200 give 300, while bank 700 gives 0. A missing bank reads as 0, and live_wallet falls
        // back to spur.
        return Optional.of(new MarketPlayerDetail(
                row.getString("id"),
                row.getString("name"),
                row.getString("role"),
                row.getLong("spur"),
                row.contains("wallet") ? row.getLong("wallet") : Math.max(0L, row.getLong("spur") - (row.contains("bank") ? row.getLong("bank") : 0L)),
                row.contains("bank") ? row.getLong("bank") : 0L,
                row.contains("live_wallet") ? row.getLong("live_wallet") : row.getLong("spur"),
                row.getBoolean("wallet_stale"),
                row.getLong("listings"),
                row.getLong("orders"),
                row.getLong("mailbox"),
                row.getLong("bought"),
                row.getLong("sold"),
                row.getLong("supplied"),
                row.getLong("demanded"),
                row.getLong("tax"),
                row.getLong("last_tx"),
                row.getInt("progression"),
                row.getString("warnings")
        ));
    }
    private static List<MarketPlayerDailyRow> decodePlayerDaily(ListTag tag) {
        List<MarketPlayerDailyRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            rows.add(new MarketPlayerDailyRow(
                    row.getString("day"),
                    row.getLong("spend"),
                    row.getLong("revenue"),
                    row.getLong("profit"),
                    row.getInt("count")
            ));
        }
        return rows;
    }
    private static List<ExchangeMarketRow> decodeExchange(ListTag tag) {
        List<ExchangeMarketRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            // chart_prices is accepted as a list of any numeric type and read as floats;
            // non-numeric entries become 0 and a missing key gives an empty array.
            ListTag pricesTag = row.get("chart_prices") instanceof ListTag list ? list : new ListTag();
            float[] prices = new float[pricesTag.size()];
            for (int i = 0; i < pricesTag.size(); i++) {
                Tag entry = pricesTag.get(i);
                prices[i] = entry instanceof NumericTag numeric ? numeric.getAsFloat() : 0.0F;
            }
            // Missing optional fields get defaults: price_label becomes "Price", the 24h high and
            // low in mills and the flows and deltas become 0, and catalog_kind becomes "ITEM".
            // signed_qty fills two consecutive constructor arguments. The player supply and demand
            // fall back to the overall 24h supply and demand.
            rows.add(new ExchangeMarketRow(
                    row.getString("item"),
                    row.getString("display_name"),
                    row.getString("industry"),
                    row.contains("price_label") ? row.getString("price_label") : "Price",
                    row.getLong("current_price"),
                    row.getLong("current_price_mills"),
                    row.getDouble("change_24h"),
                    row.getLong("avg_24h"),
                    row.getLong("high_24h"),
                    row.getLong("low_24h"),
                    row.contains("high_24h_mills") ? row.getLong("high_24h_mills") : 0L,
                    row.contains("low_24h_mills") ? row.getLong("low_24h_mills") : 0L,
                    prices,
                    decodeOhlcBars(row.getList("ohlc_bars", Tag.TAG_COMPOUND)),
                    row.getLong("signed_qty"),
                    row.getLong("signed_qty"),
                    row.getBoolean("show_stock"),
                    row.getBoolean("can_supply"),
                    row.getBoolean("can_demand"),
                    row.contains("supply_24h") ? row.getLong("supply_24h") : 0L,
                    row.contains("demand_24h") ? row.getLong("demand_24h") : 0L,
                    row.contains("player_supply_24h") ? row.getLong("player_supply_24h") : (row.contains("supply_24h") ? row.getLong("supply_24h") : 0L),
                    row.contains("player_demand_24h") ? row.getLong("player_demand_24h") : (row.contains("demand_24h") ? row.getLong("demand_24h") : 0L),
                    row.contains("synthetic_demand_24h") ? row.getLong("synthetic_demand_24h") : 0L,
                    row.contains("synthetic_supply_24h") ? row.getLong("synthetic_supply_24h") : 0L,
                    row.contains("delta_24h_net_stock") ? row.getLong("delta_24h_net_stock") : 0L,
                    row.contains("delta_24h_net_flow") ? row.getLong("delta_24h_net_flow") : 0L,
                    row.contains("delta_24h_mills") ? row.getLong("delta_24h_mills") : 0L,
                    row.contains("delta_24h_pct") ? row.getDouble("delta_24h_pct") : 0.0D,
                    row.contains("catalog_kind") ? row.getString("catalog_kind") : "ITEM"
            ));
        }
        return rows;
    }

    private static List<OhlcBar> decodeOhlcBars(ListTag tag) {
        // The bars are stored as fixed-point integers and scaled back using
        // SpurMoney.MILLS_PER_SPUR as the divisor.
        return OhlcNbtCodec.decodeFixedPoint(tag, SpurMoney.MILLS_PER_SPUR);
    }

    private static List<CompanyStockRow> decodeCompanyStocks(ListTag tag) {
        List<CompanyStockRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            // Same numeric chart decoding as the exchange rows: any numeric list is read as
            // floats, and a missing key gives an empty array.
            ListTag pricesTag = row.get("chart_prices") instanceof ListTag list ? list : new ListTag();
            float[] prices = new float[pricesTag.size()];
            for (int i = 0; i < pricesTag.size(); i++) {
                Tag entry = pricesTag.get(i);
                prices[i] = entry instanceof NumericTag numeric ? numeric.getAsFloat() : 0.0F;
            }
            // A missing change_7d reads as 0.0, and a missing team_color takes the constant below
            // in place of 0.
            rows.add(new CompanyStockRow(
                    row.getString("team"),
                    row.getString("display_name"),
                    row.getLong("price"),
                    row.getDouble("ptr"),
                    row.getLong("company_value"),
                    row.getDouble("change_24h"),
                    row.contains("change_7d") ? row.getDouble("change_7d") : 0.0D,
                    row.contains("team_color") ? row.getInt("team_color") : 0xFFAAAAAA,
                    prices,
                    decodeOhlcBars(row.getList("ohlc_bars", Tag.TAG_COMPOUND))
            ));
        }
        return rows;
    }
    private static List<MarketPlayerRow> decodePlayers(ListTag tag) {
        List<MarketPlayerRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            rows.add(new MarketPlayerRow(
                    row.getString("id"),
                    row.getString("player"),
                    row.getString("role"),
                    row.getLong("spur"),
                    row.contains("wallet") ? row.getLong("wallet") : Math.max(0L, row.getLong("spur") - (row.contains("bank") ? row.getLong("bank") : 0L)),
                    row.contains("bank") ? row.getLong("bank") : 0L,
                    row.getLong("listings"),
                    row.getLong("orders"),
                    row.getLong("mailbox"),
                    row.getString("warnings")
            ));
        }
        return rows;
    }
    private static List<MarketPlayerRankingRow> decodePlayerRankings(ListTag tag) {
        List<MarketPlayerRankingRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            rows.add(new MarketPlayerRankingRow(
                    row.getInt("rank"),
                    row.getString("id"),
                    row.getString("player"),
                    row.getLong("value"),
                    row.getString("value_label")
            ));
        }
        return rows;
    }
    private static List<MarketPlayerLeaderboardRow> decodePlayerLeaderboard(ListTag tag) {
        List<MarketPlayerLeaderboardRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            String team = row.contains("team") ? row.getString("team") : "";
            // Rows carrying a balance field use the full leaderboard shape. Rows without it are
            // treated as ranking rows, whose value becomes the balance while the revenue amounts
            // and percentages are zero, which lets player_ranking_rows feed the leaderboard.
            if (row.contains("balance")) {
                rows.add(new MarketPlayerLeaderboardRow(
                        row.getInt("rank"),
                        row.getString("id"),
                        row.getString("player"),
                        team,
                        row.getLong("balance"),
                        row.getLong("daily"),
                        row.getLong("weekly"),
                        row.contains("daily_pct") ? row.getDouble("daily_pct") : 0.0D,
                        row.contains("weekly_pct") ? row.getDouble("weekly_pct") : 0.0D
                ));
                continue;
            }
            rows.add(new MarketPlayerLeaderboardRow(
                    row.getInt("rank"),
                    row.getString("id"),
                    row.getString("player"),
                    team,
                    row.getLong("value"),
                    0L,
                    0L,
                    0.0D,
                    0.0D
            ));
        }
        return rows;
    }
    private static List<MarketValidationRow> decodeValidation(ListTag tag) {
        List<MarketValidationRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            // Each row is decoded as is; missing fields read as "".
            rows.add(new MarketValidationRow(
                    row.getString("severity"),
                    row.getString("field"),
                    row.getString("message")
            ));
        }
        return rows;
    }
}
