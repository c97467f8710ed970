/*
 * Immutable history entry in which Long.MIN_VALUE marks unitMills and balanceAfter as absent; the
 * has-methods test for that marker.
 */
package com.melvatra.createauctionhouse.market.ui.model;

public record MarketHistoryRow(
    long id,
    long timestamp,
    String type,
    String system,
    String item,
    long qty,
    long unitMills,
    long spur,
    String otherParty,
    String status,
    long balanceAfter) {

  /**
   * No unit price or balance given, so both get the Long.MIN_VALUE marker.
   */
  public MarketHistoryRow(
      long id,
      long timestamp,
      String type,
      String system,
      String item,
      long qty,
      long spur,
      String otherParty,
      String status) {
    this(id, timestamp, type, system, item, qty, Long.MIN_VALUE, spur, otherParty, status, Long.MIN_VALUE);
  }

  /**
   * Balance supplied, but the unit price is left at the Long.MIN_VALUE marker.
   */
  public MarketHistoryRow(
      long id,
      long timestamp,
      String type,
      String system,
      String item,
      long qty,
      long spur,
      String otherParty,
      String status,
      long balanceAfter) {
    this(id, timestamp, type, system, item, qty, Long.MIN_VALUE, spur, otherParty, status, balanceAfter);
  }

  public boolean hasBalanceAfter() {
    return balanceAfter != Long.MIN_VALUE;
  }

  /**
   * Also rejects zero and negative unit prices, so only a positive value counts as present.
   */
  public boolean hasUnitMills() {
    return unitMills != Long.MIN_VALUE && unitMills > 0L;
  }
}
