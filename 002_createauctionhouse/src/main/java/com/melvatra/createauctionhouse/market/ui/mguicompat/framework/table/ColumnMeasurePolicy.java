package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table;

/**
 * How a column's width is decided when the table lays out its columns.
 */
public enum ColumnMeasurePolicy {
    FIXED,
    WEIGHTED,
    /** Width derived from sampled cell text. */
    CONTENT_SAMPLE,
    /** Cached column metrics. */
    CONTENT_CACHED
}
