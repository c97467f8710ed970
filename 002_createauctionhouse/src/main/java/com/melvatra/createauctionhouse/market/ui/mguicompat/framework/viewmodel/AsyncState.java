/*
 * Loading phases a view can be in, from idle through error.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel;

public enum AsyncState {
    IDLE,
    LOADING,
    READY,
    EMPTY,
    ERROR
}
