/*
 * Subsystem tags used in log prefixes and rate-limit keys.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics;

public enum GuiSystem {
    ROOT,
    LAYOUT,
    DESCRIPTOR,
    TABLE,
    CHART,
    INPUT,
    ACTION,
    OVERLAY
}
