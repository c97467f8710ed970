package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover;

/** Popover position relative to its anchor. */
public enum PopoverPlacement {
    /**
     * START aligns the panel with the anchor's left edge and END with its right edge.
     */
    BELOW_START,
    ABOVE_START,
    BELOW_END,
    ABOVE_END
}
