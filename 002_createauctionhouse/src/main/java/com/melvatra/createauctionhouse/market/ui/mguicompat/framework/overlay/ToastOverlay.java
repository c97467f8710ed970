/*
 * Lets OverlayStack drop a toast root once isExpired returns true, and place it at a given bottom
 * offset during layout.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

/** Helper for bottom-anchored toast overlays in {@link OverlayStack}. */
public interface ToastOverlay {
    boolean isExpired();

    void layoutToast(GuiContext ctx, Bounds available, int bottomOffset);
}
