package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover;

/** How wide a popover is relative to its anchor. */
public enum PopoverWidthPolicy {
    /** Exactly the anchor's width. */
    MATCH_ANCHOR,
    /** The content width, but never narrower than the anchor. */
    CONTENT
}
