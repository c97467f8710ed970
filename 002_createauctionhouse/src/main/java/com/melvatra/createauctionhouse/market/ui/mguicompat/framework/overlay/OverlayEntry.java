/*
 * Describes one overlay, meaning its kind, root component, modal and backdrop flags and dismiss
 * callback, and decides whether it blocks the screen beneath.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;

public record OverlayEntry(
        String id,
        OverlayType type,
        GuiComponent root,
        boolean modal,
        boolean dimBackdrop,
        Runnable onDismiss) {

    /**
     * True when the modal flag is set or the type is MODAL, FORM_DIALOG or CONFIRMATION.
     */
    public boolean blocksBackground() {
        return modal || type == OverlayType.MODAL || type == OverlayType.FORM_DIALOG || type == OverlayType.CONFIRMATION;
    }
}
