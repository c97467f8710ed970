package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import net.minecraft.network.chat.Component;

/** One visible row in a tree outline (expand state applied). */
public record TreeOutlineRowView(
		String id,
		int depth,
		boolean expandable,
		boolean expanded,
		Component treeLabel,
		Object[] dataCells) {}
