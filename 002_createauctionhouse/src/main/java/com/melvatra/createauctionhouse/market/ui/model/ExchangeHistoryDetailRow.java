/*
 * Immutable row of one item's traded quantity, with its total and average price in spur.
 */
package com.melvatra.createauctionhouse.market.ui.model;

public record ExchangeHistoryDetailRow(String itemId, long quantity, long totalSpur, long avgSpur) {}
