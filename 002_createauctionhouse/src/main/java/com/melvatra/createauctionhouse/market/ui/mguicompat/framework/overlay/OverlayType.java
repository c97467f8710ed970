/*
 * Lists the ten overlay kinds; OverlayEntry treats MODAL, FORM_DIALOG and CONFIRMATION as
 * blocking.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay;

public enum OverlayType {
    MODAL,
    POPUP,
    CONTEXT_MENU,
    DRAWER,
    DETAILS_PANEL,
    ITEM_SELECTOR,
    FORM_DIALOG,
    CONFIRMATION,
    TOAST,
    TOOLTIP
}
