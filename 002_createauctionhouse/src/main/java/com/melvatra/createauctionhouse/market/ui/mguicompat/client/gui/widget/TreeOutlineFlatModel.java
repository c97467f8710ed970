/*
 * Holds a fixed list of rows, copied at construction, and returns that same list whatever node ids
 * are expanded.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import java.util.List;
import java.util.Set;

public final class TreeOutlineFlatModel implements TreeOutlineRows {

	private final List<TreeOutlineRowView> rows;

	public TreeOutlineFlatModel(List<TreeOutlineRowView> rows) {
		this.rows = List.copyOf(rows);
	}

	@Override
	public List<TreeOutlineRowView> visibleRows(Set<String> expandedIds) {
		return rows;
	}
}
