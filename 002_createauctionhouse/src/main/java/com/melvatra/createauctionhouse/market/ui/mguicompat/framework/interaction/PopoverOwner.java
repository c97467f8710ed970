/*
 * A component that opens a popover. It supplies an id, the bounds the popover is anchored to, its
 * open state and a close callback.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;

public interface PopoverOwner {
    String popoverOwnerId();

    Bounds popoverAnchorBounds();

    boolean isPopoverOpen();

    void onPopoverClosed();

    /** 弹层关闭时是否保留 owner 焦点（默认 false）。 */
    default boolean retainFocusAfterClose() {
        return false;
    }
}
