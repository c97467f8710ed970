package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import org.jetbrains.annotations.Nullable;

/** Optional inline rename for tree rows. */
public interface TreeOutlineRename {

	/** Value shown when inline edit opens, or null to skip editor. */
	@Nullable
	String renameSeed(String nodeId);

	/** Applies the new name for the given node. */
	void commitRename(String nodeId, String newValue);
}
