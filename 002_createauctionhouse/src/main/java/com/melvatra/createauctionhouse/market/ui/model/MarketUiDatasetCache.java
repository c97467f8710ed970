/*
 * Keeps the latest raw market snapshot tag and the decoded row lists built from it through
 * MarketUiRowCodec. prepare and update both replace the snapshot and then run refreshAll. prepare
 * rebuilds every list, while update rebuilds a list only when its signature differs from the
 * stored one. A signature is a hash folded over a few fields of each row, or an explicit
 * leaderboard revision. Decoded lists are stored with List.copyOf, and casino histories and the
 * bank ledger are kept as deep-copied ListTags. The getters just return whatever the last refresh
 * stored.
 */
package com.melvatra.createauctionhouse.market.ui.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Caches decoded Market dataset lists.
 * Signatures are O(n) field scans and each list is rebuilt only when its signature changes.
 */
public final class MarketUiDatasetCache {
    /**
     * A null snapshot is replaced with an empty tag, so raw is never null after construction or a
     * refresh.
     */
    private CompoundTag raw = new CompoundTag();

    /**
     * Long.MIN_VALUE is only a starting value. A forced refresh overwrites every signature
     * regardless of what it held.
     */
    private long marketListingsSig = Long.MIN_VALUE;
    private List<MarketListingRow> marketListings = List.of();
    private long myListingsSig = Long.MIN_VALUE;
    private List<MarketListingRow> myListings = List.of();
    private long adminListingsSig = Long.MIN_VALUE;
    private List<MarketListingRow> adminListings = List.of();

    private long marketOrdersSig = Long.MIN_VALUE;
    private List<MarketOrderRow> marketOrders = List.of();
    private long myOrdersSig = Long.MIN_VALUE;
    private List<MarketOrderRow> myOrders = List.of();
    private long adminOrdersSig = Long.MIN_VALUE;
    private List<MarketOrderRow> adminOrders = List.of();

    private long shopSig = Long.MIN_VALUE;
    private List<MarketShopRow> shop = List.of();
    private long sellSig = Long.MIN_VALUE;
    private List<MarketSellRow> sell = List.of();
    private long leaderboardSig = Long.MIN_VALUE;
    private List<MarketPlayerLeaderboardRow> leaderboard = List.of();
    private long companiesSig = Long.MIN_VALUE;
    private List<CompanyStockRow> companies = List.of();
    private long historySig = Long.MIN_VALUE;
    private List<MarketHistoryRow> history = List.of();
    private long mailboxSig = Long.MIN_VALUE;
    private List<MarketMailboxRow> mailbox = List.of();
    private long playersSig = Long.MIN_VALUE;
    private List<MarketPlayerRow> players = List.of();
    private long exchangeSig = Long.MIN_VALUE;
    private List<ExchangeMarketRow> exchange = List.of();

    /**
     * Keyed by gambling list name. Entries are added or replaced by refreshCasinoHistories and are
     * never removed here.
     */
    private final Map<String, Long> casinoHistorySig = new HashMap<>();
    private final Map<String, ListTag> casinoHistoryRows = new HashMap<>();
    private long bankLedgerSig = Long.MIN_VALUE;
    private ListTag bankLedgerRows = new ListTag();

    public void prepare(CompoundTag nextRaw) {
        this.raw = nextRaw == null ? new CompoundTag() : nextRaw;
        refreshAll(true);
    }

    public void update(CompoundTag nextRaw) {
        this.raw = nextRaw == null ? new CompoundTag() : nextRaw;
        refreshAll(false);
    }

    public CompoundTag raw() {
        return raw;
    }

    /**
     * Prefers the server-sent revision and falls back to the computed leaderboard signature,
     * matching the value refreshAll compares against.
     */
    public long leaderboardRevision() {
        return raw.contains("leaderboard_revision") ? raw.getLong("leaderboard_revision") : leaderboardSig;
    }

    /**
     * Callers can compare this value between refreshes to tell whether the shop list was rebuilt.
     */
    public long shopRevision() {
        return shopSig;
    }

    public long sellRevision() {
        return sellSig;
    }

    public List<MarketListingRow> listings(String key) {
        // Any other key, including null, falls back to the public market list.
        return switch (key == null ? "" : key) {
            case "my_listings" -> myListings;
            case "admin_listings" -> adminListings;
            default -> marketListings;
        };
    }

    public List<MarketOrderRow> orders(String key) {
        return switch (key == null ? "" : key) {
            case "my_orders" -> myOrders;
            case "admin_orders" -> adminOrders;
            default -> marketOrders;
        };
    }

    public List<MarketShopRow> shop() {
        return shop;
    }

    public List<MarketSellRow> sell() {
        return sell;
    }

    public List<MarketPlayerLeaderboardRow> leaderboard() {
        return leaderboard;
    }

    public List<CompanyStockRow> companies() {
        return companies;
    }

    public List<MarketHistoryRow> history() {
        return history;
    }

    public List<MarketMailboxRow> mailbox() {
        return mailbox;
    }

    public List<MarketPlayerRow> players() {
        return players;
    }

    public List<ExchangeMarketRow> exchange() {
        return exchange;
    }

    public ListTag casinoHistory(String listKey) {
        // Returns null for a key that has never appeared in a snapshot, and a list (possibly
        // empty) once it has, so callers can tell an unknown history from an empty one.
        if (listKey == null || listKey.isBlank() || !casinoHistorySig.containsKey(listKey)) return null;
        ListTag cached = casinoHistoryRows.get(listKey);
        return cached == null ? new ListTag() : cached;
    }

    public ListTag bankLedgerRows() {
        return bankLedgerRows;
    }

    private void refreshAll(boolean force) {
        marketListings = refreshListings("market_listings", force, marketListingsSig, marketListings, v -> marketListingsSig = v);
        myListings = refreshListings("my_listings", force, myListingsSig, myListings, v -> myListingsSig = v);
        adminListings = refreshListings("admin_listings", force, adminListingsSig, adminListings, v -> adminListingsSig = v);

        marketOrders = refreshOrders("market_orders", force, marketOrdersSig, marketOrders, v -> marketOrdersSig = v);
        myOrders = refreshOrders("my_orders", force, myOrdersSig, myOrders, v -> myOrdersSig = v);
        adminOrders = refreshOrders("admin_orders", force, adminOrdersSig, adminOrders, v -> adminOrdersSig = v);

        // Two field passes are combined so that changes to price, category or enabled state all
        // alter the signature. The first pass is scaled by 31 to keep the two passes from
        // cancelling out.
        long shopSigNext = listSig(raw.getList("shop_rows", Tag.TAG_COMPOUND), "id", "item", "unit_price") * 31L
                + listSig(raw.getList("shop_rows", Tag.TAG_COMPOUND), "category", "enabled", "id");
        if (force || shopSigNext != shopSig) {
            shopSig = shopSigNext;
            shop = List.copyOf(MarketUiRowCodec.shop(raw));
        }

        long sellSigNext = listSig(raw.getList("sell_rows", Tag.TAG_COMPOUND), "id", "item", "unit_payout") * 31L
                + listSig(raw.getList("sell_rows", Tag.TAG_COMPOUND), "category", "enabled", "id");
        if (force || sellSigNext != sellSig) {
            sellSig = sellSigNext;
            sell = List.copyOf(MarketUiRowCodec.sell(raw));
        }

        // An explicit leaderboard_revision wins, so a new leaderboard is decoded only when that
        // number changes, whatever the row contents.
        long lbSig = raw.contains("leaderboard_revision")
                ? raw.getLong("leaderboard_revision")
                : listSig(leaderboardList(raw), "rank", "player", "balance");
        if (force || lbSig != leaderboardSig) {
            leaderboardSig = lbSig;
            leaderboard = List.copyOf(MarketUiRowCodec.playerLeaderboard(raw));
        }

        // company_rows takes precedence, and company_stock_rows is read only when company_rows is
        // absent.
        ListTag companyList = raw.contains("company_rows") ? raw.getList("company_rows", Tag.TAG_COMPOUND)
                : raw.getList("company_stock_rows", Tag.TAG_COMPOUND);
        long companySigNext = listSig(companyList, "team", "display_name", "price");
        if (force || companySigNext != companiesSig) {
            companiesSig = companySigNext;
            companies = List.copyOf(MarketUiRowCodec.companyStocks(raw));
        }

        long histSig = listSig(raw.getList("history_rows", Tag.TAG_COMPOUND), "id", "time", "spur");
        if (force || histSig != historySig) {
            historySig = histSig;
            history = List.copyOf(MarketUiRowCodec.history(raw));
        }

        long mailSig = listSig(raw.getList("mailbox_rows", Tag.TAG_COMPOUND), "id", "created_at", "status");
        if (force || mailSig != mailboxSig) {
            mailboxSig = mailSig;
            mailbox = List.copyOf(MarketUiRowCodec.mailbox(raw));
        }

        long playerSig = listSig(raw.getList("player_rows", Tag.TAG_COMPOUND), "id", "name", "balance");
        if (force || playerSig != playersSig) {
            playersSig = playerSig;
            players = List.copyOf(MarketUiRowCodec.players(raw));
        }

        long exchangeSigNext = listSig(raw.getList("exchange_rows", Tag.TAG_COMPOUND), "item", "current_price_mills", "signed_qty");
        if (force || exchangeSigNext != exchangeSig) {
            exchangeSig = exchangeSigNext;
            exchange = List.copyOf(MarketUiRowCodec.exchange(raw));
        }

        refreshCasinoHistories(force);
        refreshBankLedger(force);
    }

    private List<MarketListingRow> refreshListings(String key, boolean force, long prevSig, List<MarketListingRow> prev, SigSink setSig) {
        // The whole ListTag hashCode is added on top of the three-field pass, so an edit to any
        // field of a listing changes the signature. The SigSink lambda writes the matching
        // signature field, since the long parameter is only a copy.
        long next = listSig(raw.getList(key, Tag.TAG_COMPOUND), "id", "item", "unit_price") * 31L
                + raw.getList(key, Tag.TAG_COMPOUND).hashCode();
        if (!force && next == prevSig) return prev;
        setSig.accept(next);
        return List.copyOf(MarketUiRowCodec.decodeListingsPublic(raw.getList(key, Tag.TAG_COMPOUND)));
    }

    private List<MarketOrderRow> refreshOrders(String key, boolean force, long prevSig, List<MarketOrderRow> prev, SigSink setSig) {
        // Same scheme as refreshListings, with unit_offer as the price field.
        long next = listSig(raw.getList(key, Tag.TAG_COMPOUND), "id", "item", "unit_offer") * 31L
                + raw.getList(key, Tag.TAG_COMPOUND).hashCode();
        if (!force && next == prevSig) return prev;
        setSig.accept(next);
        return List.copyOf(MarketUiRowCodec.decodeOrdersPublic(raw.getList(key, Tag.TAG_COMPOUND)));
    }

    private void refreshCasinoHistories(boolean force) {
        CompoundTag gambling = raw.getCompound("gambling");
        for (String key : gambling.getAllKeys()) {
            // Only list-typed entries whose keys start with history_ or public_ are cached;
            // anything else under gambling is ignored.
            if (!key.startsWith("history_") && !key.startsWith("public_")) continue;
            if (!gambling.contains(key, Tag.TAG_LIST)) continue;
            ListTag list = gambling.getList(key, Tag.TAG_COMPOUND);
            long sig = listSig(list, "at_ms", "name", "net");
            Long prev = casinoHistorySig.get(key);
            // prev == sig unboxes the Long, so this compares values rather than references; prev
            // is null-checked first to avoid a NullPointerException.
            if (!force && prev != null && prev == sig) continue;
            casinoHistorySig.put(key, sig);
            casinoHistoryRows.put(key, copyList(list));
        }
    }

    private void refreshBankLedger(boolean force) {
        CompoundTag bank = raw.getCompound("savings_bank");
        ListTag list = bank.getList("bank_ledger_rows", Tag.TAG_COMPOUND);
        long sig = listSig(list, "at_ms", "type", "amount");
        if (force || sig != bankLedgerSig) {
            bankLedgerSig = sig;
            bankLedgerRows = copyList(list);
        }
    }

    private static ListTag leaderboardList(CompoundTag raw) {
        if (raw.contains("player_leaderboard_rows", Tag.TAG_LIST)) return raw.getList("player_leaderboard_rows", Tag.TAG_COMPOUND);
        return new ListTag();
    }

    /**
     * Deep copies each element, so the cached rows do not share tag objects with the snapshot.
     */
    private static ListTag copyList(ListTag src) {
        ListTag copy = new ListTag();
        for (Tag tag : src) copy.add(tag.copy());
        return copy;
    }

    /**
     * The sum starts from the row count and then folds three field hashes per row with multiplier
     * 31, letting long arithmetic wrap. For one row whose fields hash to 1, 2 and 3, the result is
     * 1 → 1*31+1=32 → 32*31+2=994 → 994*31+3=30817. Row order matters, so reordering rows changes
     * the signature.
     */
    static long listSig(ListTag list, String firstKey, String secondKey, String thirdKey) {
        long sig = list.size();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            sig = sig * 31L + fieldHash(row, firstKey);
            sig = sig * 31L + fieldHash(row, secondKey);
            sig = sig * 31L + fieldHash(row, thirdKey);
        }
        return sig;
    }

    private static long fieldHash(CompoundTag row, String key) {
        // A missing field hashes to 0, the same as a numeric field holding zero.
        if (!row.contains(key)) return 0L;
        if (row.contains(key, Tag.TAG_STRING)) return row.getString(key).hashCode();
        if (row.contains(key, Tag.TAG_LONG)) return row.getLong(key);
        if (row.contains(key, Tag.TAG_INT)) return row.getInt(key);
        // Raw bit patterns are used for floating values, so 0.0 and -0.0 give different hashes.
        if (row.contains(key, Tag.TAG_DOUBLE)) return Double.doubleToLongBits(row.getDouble(key));
        if (row.contains(key, Tag.TAG_FLOAT)) return Float.floatToIntBits(row.getFloat(key));
        if (row.contains(key, Tag.TAG_SHORT)) return row.getShort(key);
        if (row.contains(key, Tag.TAG_BYTE)) return row.getByte(key);
        // Any other tag type falls back to the tag's own hashCode.
        Tag tag = row.get(key);
        return tag == null ? 0L : tag.hashCode();
    }

    /**
     * Lets refreshListings and refreshOrders store a new signature into the caller's field without
     * an array or holder object.
     */
    @FunctionalInterface
    private interface SigSink {
        void accept(long value);
    }
}
