package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

public enum OverflowMode {
    /** Children may exceed bounds. */
    VISIBLE,
    /** Children are expected to stay within bounds. */
    CLIP,
    /** Scroll viewport; children may exceed bounds. */
    SCROLL;

    /**
     * CLIP is the only mode whose children are checked for staying inside the parent.
     */
    public boolean allowsChildOverflow() {
        return this == VISIBLE || this == SCROLL;
    }
}
