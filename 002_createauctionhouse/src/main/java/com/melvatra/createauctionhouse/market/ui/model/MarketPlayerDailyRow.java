/*
 * Immutable per-day tally of a player's spend, revenue, profit and count.
 */
package com.melvatra.createauctionhouse.market.ui.model;

public record MarketPlayerDailyRow(String day, long spend, long revenue, long profit, int count) {}
