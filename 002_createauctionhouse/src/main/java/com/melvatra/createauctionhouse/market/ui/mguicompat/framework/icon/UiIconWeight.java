package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.icon;

/**
 * Icon stroke weights, each with a grid thickness (REGULAR 1, BOLD 2) readable only within this
 * package.
 */
public enum UiIconWeight {
    REGULAR(1),
    BOLD(2);

    private final int gridThickness;

    UiIconWeight(int gridThickness) {
        this.gridThickness = gridThickness;
    }

    int gridThickness() {
        return gridThickness;
    }
}
