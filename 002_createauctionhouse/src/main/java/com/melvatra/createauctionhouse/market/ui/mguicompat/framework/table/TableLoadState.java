package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table;

/** Neutral table placeholder states (no market domain types). */
public enum TableLoadState {
    LOADING,
    READY,
    EMPTY,
    ERROR
}
