/*
 * Holds immutable tooltip content: a header and rows, each with a swatch colour, label, value and
 * emphasis flag. A null header becomes empty, and isEmpty is true only when both the header and
 * the rows are empty.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.List;

public final class ChartTooltipModel {
    private final String header;
    private final List<Row> rows;

    public record Row(int swatchColor, String label, String value, boolean emphasized) {
    }

    public ChartTooltipModel(String header, List<Row> rows) {
        this.header = header == null ? "" : header;
        // List.copyOf rejects a null list or null rows and protects against later changes by the
        // caller.
        this.rows = List.copyOf(rows);
    }

    public String header() {
        return header;
    }

    public List<Row> rows() {
        return rows;
    }

    public boolean isEmpty() {
        return header.isEmpty() && rows.isEmpty();
    }
}
