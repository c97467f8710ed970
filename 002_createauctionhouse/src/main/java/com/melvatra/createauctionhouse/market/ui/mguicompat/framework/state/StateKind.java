/*
 * Status categories a state card uses to pick its accent color.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.state;

public enum StateKind {
    EMPTY,
    LOADING,
    ERROR,
    SUCCESS,
    INFO
}
