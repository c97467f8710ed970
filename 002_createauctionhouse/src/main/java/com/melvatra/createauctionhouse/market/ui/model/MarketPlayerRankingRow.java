/*
 * Immutable ranking row pairing a rank and a player with one value and its label.
 */
package com.melvatra.createauctionhouse.market.ui.model;

public record MarketPlayerRankingRow(int rank, String playerId, String playerName, long value, String valueLabel) {}
