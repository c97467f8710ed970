/*
 * Describes one table column: id, header, layout weight, alignment, sortability, render kind and a
 * function that maps a row to its cell. text builds a right-alignable TEXT column, while item
 * always fixes left alignment, sortable true and ITEM_LABEL.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

public record TableColumn<T>(
    String id,
    Component header,
    int weight,
    boolean rightAlign,
    boolean sortable,
    ColumnCellKind cellKind,
    Function<T, TableCell> cell
) {
    /** Plain text column. */
    public static <T> TableColumn<T> text(String id, Component header, int weight, boolean rightAlign, boolean sortable,
        Function<T, Component> textCell) {
        // textCell is applied to the row each time the cell function runs; nothing is precomputed.
        return new TableColumn<>(id, header, weight, rightAlign, sortable, ColumnCellKind.TEXT,
            row -> TableCell.text(textCell.apply(row)));
    }

    public static <T> TableColumn<T> item(String id, Component header, int weight,
        Function<T, TableCell> cell) {
        return new TableColumn<>(id, header, weight, false, true, ColumnCellKind.ITEM_LABEL, cell);
    }
}
