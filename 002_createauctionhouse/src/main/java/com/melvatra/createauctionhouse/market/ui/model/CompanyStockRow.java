/*
 * Immutable UI row for one team's company stock, holding price, value, percentage changes, a team
 * colour and chart data, with helpers that format the price, colour the name and test for candle
 * data.
 */
package com.melvatra.createauctionhouse.market.ui.model;

import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.OhlcBar;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public record CompanyStockRow(
    String teamId,
    String displayName,
    long priceSpur,
    double ptr,
    long totalCompanyValue,
    double change24hPercent,
    double change7dPercent,
    int teamColorArgb,
    float[] chartPrices,
    List<OhlcBar> ohlcBars) {

  /**
   * Shorter constructor: sets the 7-day change to 0, the colour to opaque grey 0xFFAAAAAA and the
   * candles to an empty list, so hasOhlcBars returns false.
   */
  public CompanyStockRow(
      String teamId,
      String displayName,
      long priceSpur,
      double ptr,
      long totalCompanyValue,
      double change24hPercent,
      float[] chartPrices) {
    this(
        teamId,
        displayName,
        priceSpur,
        ptr,
        totalCompanyValue,
        change24hPercent,
        0.0D,
        0xFFAAAAAA,
        chartPrices,
        List.of());
  }

  public String formattedPrice() {
    // A negative price is clamped to 0 before conversion to mills and formatting.
    return SpurMoney.format(SpurMoney.toMills(Math.max(0L, priceSpur)));
  }

  public Component coloredDisplayName() {
    // Masking with 0xFFFFFF drops the alpha byte and keeps only the RGB bits for the text colour,
    // so 0xFFAAAAAA becomes 0xAAAAAA.
    return Component.literal(displayName)
        .withStyle(Style.EMPTY.withColor(teamColorArgb & 0xFFFFFF));
  }

  public boolean hasOhlcBars() {
    // The null check is needed because the canonical constructor accepts a null list.
    return ohlcBars != null && !ohlcBars.isEmpty();
  }
}
