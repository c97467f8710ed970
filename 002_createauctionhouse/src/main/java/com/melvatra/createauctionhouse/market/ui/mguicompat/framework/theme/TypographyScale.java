package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme;

/** Semantic font scale multipliers applied over the GUI font scale. */
public record TypographyScale(
    float display,
    float title,
    float section,
    float card,
    float body,
    float small,
    float meta) {
  /**
   * Multipliers over the base GUI font scale; card and body stay at 1.0.
   */
  public static final TypographyScale DEFAULT =
      new TypographyScale(1.35f, 1.15f, 1.05f, 1.0f, 1.0f, 0.9f, 0.8f);
}
