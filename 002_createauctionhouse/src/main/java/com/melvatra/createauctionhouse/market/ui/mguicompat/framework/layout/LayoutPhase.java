/*
 * Layout progress marker; LayoutPass sets LAID_OUT after layout.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

public enum LayoutPhase {
    UNINITIALIZED,
    MEASURED,
    LAID_OUT
}
