/*
 * Viewer tiers ranked by minimum permission level 0, 2 and 4; atLeast compares those levels.
 */
package com.rensalin.analytics;

public enum AnalyticsTier {
    PUBLIC(0),
    MODERATOR(2),
    ADMIN(4);

    private final int minPermission;

    AnalyticsTier(int minPermission) {
        this.minPermission = minPermission;
    }

    public int minPermission() {
        return minPermission;
    }

    public boolean atLeast(AnalyticsTier other) {
        return this.minPermission >= other.minPermission;
    }
}
