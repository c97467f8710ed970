package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.input;

public enum InputResult {
    PASS(false),
    CONSUMED(true);

    private final boolean consumed;

    InputResult(boolean consumed) {
        this.consumed = consumed;
    }

    /**
     * True only for CONSUMED.
     */
    public boolean consumed() {
        return consumed;
    }
}
