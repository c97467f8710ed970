/*
 * Keeps the quantities typed into market screen rows, one map per row kind, keyed by row id;
 * listing and order ids are turned into decimal strings. Shop, sell, listing-buy and order-fill
 * quantities are parsed when set and read back as at least 1, using a per-kind default for rows
 * never set. Exchange quantities are stored as trimmed text and parsed only when read, giving 0
 * when empty or invalid. Sell rows also carry a max toggle.
 */
package com.melvatra.createauctionhouse.market.ui;

import java.util.HashMap;
import java.util.Map;

/** Per-row quantities for shop, sell, listing, order and exchange rows. */
public final class MarketRowQuantityState {
    private final Map<String, Long> shopQty = new HashMap<>();
    private final Map<String, Long> sellQty = new HashMap<>();
    private final Map<String, Long> listingBuyQty = new HashMap<>();
    private final Map<String, Long> orderFillQty = new HashMap<>();
    private final Map<String, String> exchangeQtyText = new HashMap<>();
    private final Map<String, Boolean> sellMaxByRow = new HashMap<>();
    /**
     * Defaults start at 1, and setters clamp them to at least 1. A row set earlier keeps its
     * stored value when a default changes later.
     */
    private long shopDefault = 1L;
    private long sellDefault = 1L;
    private long listingBuyDefault = 1L;
    private long orderFillDefault = 1L;

    public long shopQty(String rowId) {
        return Math.max(1L, shopQty.getOrDefault(rowId, shopDefault));
    }

    public String shopQtyText(String rowId) {
        return Long.toString(shopQty(rowId));
    }

    public void setShopQtyText(String rowId, String text) {
        // Bad text stores the current default instead of keeping the old value: "abc" stores the
        // default, while "0" or "-5" store 1.
        shopQty.put(rowId, parsePositive(text, shopDefault));
    }

    public void setShopDefault(long qty) {
        shopDefault = Math.max(1L, qty);
    }

    public long sellQty(String rowId) {
        return Math.max(1L, sellQty.getOrDefault(rowId, sellDefault));
    }

    public String sellQtyText(String rowId) {
        // parsePositive treats the dash shown for a max row as blank, so writing that text back
        // stores the default.
        if (sellMax(rowId)) return "—";
        return Long.toString(sellQty(rowId));
    }

    public void setSellQtyText(String rowId, String text) {
        sellQty.put(rowId, parsePositive(text, sellDefault));
    }

    public void setSellDefault(long qty) {
        sellDefault = Math.max(1L, qty);
    }

    public long listingBuyQty(long listingId) {
        return Math.max(1L, listingBuyQty.getOrDefault(Long.toString(listingId), listingBuyDefault));
    }

    public String listingBuyQtyText(long listingId) {
        return Long.toString(listingBuyQty(listingId));
    }

    public void setListingBuyQtyText(long listingId, String text) {
        listingBuyQty.put(Long.toString(listingId), parsePositive(text, listingBuyDefault));
    }

    public void setListingBuyDefault(long qty) {
        listingBuyDefault = Math.max(1L, qty);
    }

    public long orderFillQty(long orderId) {
        return Math.max(1L, orderFillQty.getOrDefault(Long.toString(orderId), orderFillDefault));
    }

    public String orderFillQtyText(long orderId) {
        return Long.toString(orderFillQty(orderId));
    }

    public void setOrderFillQtyText(long orderId, String text) {
        orderFillQty.put(Long.toString(orderId), parsePositive(text, orderFillDefault));
    }

    public void setOrderFillDefault(long qty) {
        orderFillDefault = Math.max(1L, qty);
    }

    public String exchangeQtyText(String rowId) {
        return exchangeQtyText.getOrDefault(rowId, "");
    }

    /**
     * Text " 12 " is trimmed when set and reads as 12; "-3" or "x" read as 0.
     */
    public long exchangeQty(String rowId) {
        return parseExchangeQty(exchangeQtyText.getOrDefault(rowId, ""));
    }

    public void setExchangeQtyText(String rowId, String text) {
        exchangeQtyText.put(rowId, text == null ? "" : text.trim());
    }

    public void clearExchangeQty(String rowId) {
        exchangeQtyText.remove(rowId);
    }

    public boolean sellMax(String rowId) {
        return sellMaxByRow.getOrDefault(rowId, false);
    }

    public void toggleSellMax(String rowId) {
        // A row never toggled counts as off, so its first toggle turns max on.
        sellMaxByRow.put(rowId, !sellMax(rowId));
    }

    private static long parsePositive(String text, long fallback) {
        // Numbers too large for a long make parseLong throw NumberFormatException, so they also
        // fall back to the default.
        if (text == null || text.isBlank() || "—".equals(text)) return Math.max(1L, fallback);
        try {
            return Math.max(1L, Long.parseLong(text.trim()));
        } catch (NumberFormatException ignored) {
            return Math.max(1L, fallback);
        }
    }

    private static long parseExchangeQty(String text) {
        if (text == null || text.isBlank()) return 0L;
        try {
            return Math.max(0L, Long.parseLong(text.trim()));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }
}
