/*
 * Immutable row for one sell offer, with unit payout, enable flag, role requirement, sell limit
 * and running accepted and payout totals.
 */
package com.melvatra.createauctionhouse.market.ui.model;

public record MarketSellRow(
    String id,
    String item,
    String displayName,
    String category,
    long unitPayoutSpur,
    boolean enabled,
    String roleRequirement,
    long sellLimit,
    long accepted,
    long totalPayout) {}
