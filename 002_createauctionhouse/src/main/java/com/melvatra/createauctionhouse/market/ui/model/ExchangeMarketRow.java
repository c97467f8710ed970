/*
 * Immutable UI row for one exchange item, carrying prices, 24-hour statistics, chart data, stock
 * quantities and flow quantities. The price formatters prefer the exact mills fields. When a mills
 * field is zero or negative, they fall back to converting the matching spur field. The change and
 * delta predicates treat values within ±0.0001 percent as flat.
 */
package com.melvatra.createauctionhouse.market.ui.model;

import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.OhlcBar;

import java.util.List;

public record ExchangeMarketRow(
    String itemId,
    String displayName,
    String industry,
    String priceLabel,
    long currentPriceSpur,
    long currentPriceMills,
    double change24hPercent,
    long avg24hPriceSpur,
    long high24hPriceSpur,
    long low24hPriceSpur,
    long high24hPriceMills,
    long low24hPriceMills,
    float[] chartPrices,
    List<OhlcBar> ohlcBars,
    long signedStockQty,
    long physicalStockQty,
    boolean showStockQty,
    boolean canSupply,
    boolean canDemand,
    long supply24hQty,
    long demand24hQty,
    long playerSupply24hQty,
    long playerDemand24hQty,
    long syntheticDemand24hQty,
    long syntheticSupply24hQty,
    long netStockDelta24h,
    long netFlowDelta24h,
    long delta24hValueMills,
    double delta24hPercent,
    String catalogKind) {

  /**
   * Shorter constructor: the price label is "Price" and the high/low mills are 0, so the
   * formatters fall back to the spur values. Candles are an empty list, physical stock is copied
   * from signed stock, all 24-hour flow and delta figures are 0, and the catalog kind is "ITEM".
   */
  public ExchangeMarketRow(
      String itemId,
      String displayName,
      String industry,
      long currentPriceSpur,
      long currentPriceMills,
      double change24hPercent,
      long avg24hPriceSpur,
      long high24hPriceSpur,
      long low24hPriceSpur,
      float[] chartPrices,
      long signedStockQty,
      boolean showStockQty,
      boolean canSupply,
      boolean canDemand) {
    this(
        itemId,
        displayName,
        industry,
        "Price",
        currentPriceSpur,
        currentPriceMills,
        change24hPercent,
        avg24hPriceSpur,
        high24hPriceSpur,
        low24hPriceSpur,
        0L,
        0L,
        chartPrices,
        List.of(),
        signedStockQty,
        signedStockQty,
        showStockQty,
        canSupply,
        canDemand,
        0L,
        0L,
        0L,
        0L,
        0L,
        0L,
        0L,
        0L,
        0L,
        0.0D,
        "ITEM");
  }

  /**
   * Returns the player-only supply figure whatever adminView is.
   */
  public long displaySupply24hQty(boolean adminView) {
    return playerSupply24hQty;
  }

  /**
   * Returns the player-only demand figure whatever adminView is.
   */
  public long displayDemand24hQty(boolean adminView) {
    return playerDemand24hQty;
  }

  public String formattedCurrentPrice() {
    return MarketUiFormatters.formatSpur(resolveCurrentPriceMills());
  }

  public String formattedHigh24h() {
    return MarketUiFormatters.formatSpur(resolveHigh24hMills());
  }

  public String formattedLow24h() {
    return MarketUiFormatters.formatSpur(resolveLow24hMills());
  }

  /**
   * Positive mills win. Otherwise the spur price, clamped to at least 0, is converted by
   * SpurMoney.exchangePriceMills. For example, currentPriceMills 0 with currentPriceSpur -5 yields
   * exchangePriceMills(0).
   */
  private long resolveCurrentPriceMills() {
    if (currentPriceMills > 0L) {
      return currentPriceMills;
    }
    return SpurMoney.exchangePriceMills(Math.max(0L, currentPriceSpur));
  }

  /**
   * Same fallback as for the current price, applied to the 24-hour high.
   */
  private long resolveHigh24hMills() {
    if (high24hPriceMills > 0L) {
      return high24hPriceMills;
    }
    return SpurMoney.exchangePriceMills(Math.max(0L, high24hPriceSpur));
  }

  /**
   * Same fallback again, applied to the 24-hour low.
   */
  private long resolveLow24hMills() {
    if (low24hPriceMills > 0L) {
      return low24hPriceMills;
    }
    return SpurMoney.exchangePriceMills(Math.max(0L, low24hPriceSpur));
  }

  public boolean hasOhlcBars() {
    return ohlcBars != null && !ohlcBars.isEmpty();
  }

  /**
   * The 0.0001 threshold keeps floating-point noise from showing as a move. A change of 0.00005 is
   * neither positive nor negative.
   */
  public boolean changePositive() {
    return change24hPercent > 0.0001D;
  }

  public boolean changeNegative() {
    return change24hPercent < -0.0001D;
  }

  /**
   * Same ±0.0001 band, applied to delta24hPercent.
   */
  public boolean deltaPositive() {
    return delta24hPercent > 0.0001D;
  }

  public boolean deltaNegative() {
    return delta24hPercent < -0.0001D;
  }
}
