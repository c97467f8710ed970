/*
 * Runs an action when the same row and column are clicked twice within 250 ms. For example, clicks
 * at 1000 and 1200 ms fire the action and clear the state, so a third click at 1300 ms only starts
 * a new pair.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import net.minecraft.Util;

/** Detects a second click on the same table cell within a short window. */
public final class MarketTableDoubleClick {
    private static final long WINDOW_MS = 250L;

    private String lastRowKey = "";
    private String lastColumnId = "";
    private long lastClickMs;

    public void onClick(String rowKey, String columnId, Runnable action) {
        // Blank keys or a missing action are ignored and do not change the stored click.
        if (rowKey == null || rowKey.isBlank() || columnId == null || columnId.isBlank() || action == null) {
            return;
        }
        long now = Util.getMillis();
        if (rowKey.equals(lastRowKey) && columnId.equals(lastColumnId) && now - lastClickMs < WINDOW_MS) {
            lastRowKey = "";
            lastColumnId = "";
            lastClickMs = 0L;
            action.run();
            return;
        }
        lastRowKey = rowKey;
        lastColumnId = columnId;
        lastClickMs = now;
    }
}
