/*
 * Describes one table column: id, title, relative width weight, right alignment, sortability and
 * cell kind.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.ColumnCellKind;

import net.minecraft.network.chat.Component;

public record ColumnDescriptor(String id, Component title, int widthWeight, boolean rightAlign, boolean sortable,
		ColumnCellKind cellKind) implements Descriptor {
	/**
	 * This shorter constructor derives the cell kind from the id. "item" gets ITEM_LABEL, and any
	 * other id, including null, gets TEXT.
	 */
	public ColumnDescriptor(String id, Component title, int widthWeight, boolean rightAlign, boolean sortable) {
		this(id, title, widthWeight, rightAlign, sortable, defaultCellKind(id));
	}

	private static ColumnCellKind defaultCellKind(String id) {
		return "item".equals(id) ? ColumnCellKind.ITEM_LABEL : ColumnCellKind.TEXT;
	}
}
