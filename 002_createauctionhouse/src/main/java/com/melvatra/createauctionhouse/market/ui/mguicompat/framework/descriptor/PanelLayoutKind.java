/*
 * Layout variants for PanelDescriptor; each of its factories picks one.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

public enum PanelLayoutKind {
    STANDARD,
    DENSE_ADMIN,
    CATALOG,
    DASHBOARD,
    ANALYTICS,
    MASTER_DETAIL
}
