package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme;

/** Corner radius hints derived from theme tokens. */
public record RadiusScale(int none, int small, int medium, int large) {
  public static RadiusScale from(ThemeTokens theme) {
    // Large is medium plus 4, so a theme with medium 6 gets large 10.
    return new RadiusScale(0, theme.radiusSmall(), theme.radiusMedium(), theme.radiusMedium() + 4);
  }
}
