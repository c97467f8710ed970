package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme;

/** UI density modes. */
public enum Density {
  /**
   * Two-level density kept for older callers; GuiDensityProfile.legacyDensity maps onto it.
   */
  COMFORTABLE,
  COMPACT
}
