package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import java.util.List;
import java.util.Set;

public interface TreeOutlineRows {

	/** Rows currently visible for the given set of expanded node ids. */
	List<TreeOutlineRowView> visibleRows(Set<String> expandedIds);
}
