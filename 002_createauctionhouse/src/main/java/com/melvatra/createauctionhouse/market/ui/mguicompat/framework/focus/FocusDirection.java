/*
 * Eight focus-move directions: sequential NEXT/PREVIOUS, four spatial ones, and FIRST/LAST.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.focus;

public enum FocusDirection {
    NEXT,
    PREVIOUS,
    UP,
    DOWN,
    LEFT,
    RIGHT,
    FIRST,
    LAST
}
