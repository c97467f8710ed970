/*
 * Four alignment modes: start, center, end, or stretch to fill.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

public enum Align {
    START,
    CENTER,
    END,
    STRETCH
}
