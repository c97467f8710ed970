/*
 * Immutable leaderboard row with balance and daily and weekly revenue in mills, plus their
 * percentages. Both shorter constructors set the team name to an empty string.
 */
package com.melvatra.createauctionhouse.market.ui.model;

public record MarketPlayerLeaderboardRow(
    int rank,
    String playerId,
    String playerName,
    String teamName,
    long balanceMills,
    long dailyRevenueMills,
    long weeklyRevenueMills,
    double dailyRevenuePercent,
    double weeklyRevenuePercent) {

  /**
   * No percentages given, so both are set to 0.0.
   */
  public MarketPlayerLeaderboardRow(
      int rank,
      String playerId,
      String playerName,
      long balanceMills,
      long dailyRevenueMills,
      long weeklyRevenueMills) {
    this(
        rank,
        playerId,
        playerName,
        "",
        balanceMills,
        dailyRevenueMills,
        weeklyRevenueMills,
        0.0D,
        0.0D);
  }

  /**
   * Same as the canonical form, with only the team name left out.
   */
  public MarketPlayerLeaderboardRow(
      int rank,
      String playerId,
      String playerName,
      long balanceMills,
      long dailyRevenueMills,
      long weeklyRevenueMills,
      double dailyRevenuePercent,
      double weeklyRevenuePercent) {
    this(
        rank,
        playerId,
        playerName,
        "",
        balanceMills,
        dailyRevenueMills,
        weeklyRevenueMills,
        dailyRevenuePercent,
        weeklyRevenuePercent);
  }
}
