package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table;

/**
 * Semantic render intent for table cells.
 */
public enum ColumnCellKind {
    TEXT,
    ITEM_LABEL,
    INLINE_TEXT,
    CHECK_TOGGLE
}
