package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ColumnDescriptor;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Neutral read-model provider for a data table.
 */
public interface TableDataSource<R> {

    /**
     * Revision for cache invalidation; defaults to the row count.
     */
    default long dataRevision() {
        // Row count as revision only changes when rows are added or removed, so edits that keep
        // the count will not invalidate caches unless this is overridden.
        return rows().size();
    }

    /** Column schema revision; bump when column set or cell-kind mapping changes. */
    default long schemaRevision() {
        return 0L;
    }

    /** Stable id for cache/keep-alive of a row (identity hash by default). */
    default String rowKey(R row) {
        // Identity hashes are not unique and change when rows are rebuilt, so keys stay stable
        // only while the same row objects are reused.
        return row == null ? "" : String.valueOf(System.identityHashCode(row));
    }

    /** Rows for the current frame. */
    List<R> rows();

    /** Cell content for a column descriptor. */
    Component cell(ColumnDescriptor column, R row);

    /** Cell with optional item icon. Default wraps {@link #cell}. */
    default TableCell tableCell(ColumnDescriptor column, R row) {
        return TableCell.of(cell(column, row));
    }

    default TableLoadState loadState() {
        return rows().isEmpty() ? TableLoadState.EMPTY : TableLoadState.READY;
    }

    default Component emptyMessage() {
        return Component.literal("No rows");
    }

    default Component loadingMessage() {
        return Component.literal("Loading…");
    }

    default Component errorMessage() {
        return Component.literal("Failed to load data");
    }

    /**
     * Optional sort. Default compares cell text case-insensitively, or parsed numbers for numeric
     * columns, then breaks ties by row key.
     */
    default Comparator<R> comparator(ColumnDescriptor column, boolean ascending) {
        // Default order compares rendered label text ignoring case.
        Comparator<R> base = Comparator.comparing(r -> tableCell(column, r).label().getString(), String.CASE_INSENSITIVE_ORDER);
        // Known numeric column ids replace the text comparison with a long comparison of the
        // parsed label.
        if (isNumericSortColumn(column.id())) {
            base = Comparator.comparingLong(r -> parseSortLong(tableCell(column, r).label().getString()));
        }
        // Ties fall back to the row key, so equal cells still get a repeatable order for the same
        // row objects.
        base = base.thenComparing(r -> rowKey(r), String.CASE_INSENSITIVE_ORDER);
        // Descending reverses the whole chain, including the row-key tie-break.
        return ascending ? base : base.reversed();
    }

    private static boolean isNumericSortColumn(String columnId) {
        return switch (columnId) {
            // Matching is by column id only; a new numeric column must be added here or it sorts
            // as text.
            case "qty", "price", "payout", "offer", "spur", "remaining", "limit", "created", "mailbox" -> true;
            default -> false;
        };
    }

    /**
     * Parses a sortable number from display text; blank, dash-only or unparseable values sort as
     * 0.
     */
    private static long parseSortLong(String raw) {
        if (raw == null || raw.isBlank() || "—".equals(raw)) {
            return 0L;
        }
        // Every character but digits and minus is dropped, so "1,250 c" gives 1250 and "12.5"
        // gives 125.
        String digits = raw.replaceAll("[^0-9\\-]", "");
        if (digits.isEmpty() || "-".equals(digits)) {
            return 0L;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException ex) {
            // Stray minus signs inside the text, or values beyond long range, end up here and sort
            // as 0.
            return 0L;
        }
    }
}
