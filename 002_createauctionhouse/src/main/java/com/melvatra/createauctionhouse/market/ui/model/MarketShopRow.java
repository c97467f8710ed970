/*
 * Immutable row for one shop entry, with unit price, enable flag, role requirement, purchase limit
 * and running purchase and revenue totals.
 */
package com.melvatra.createauctionhouse.market.ui.model;

public record MarketShopRow(
    String id,
    String item,
    String displayName,
    String category,
    long unitPriceSpur,
    boolean enabled,
    String roleRequirement,
    long purchaseLimit,
    long purchased,
    long revenue) {}
