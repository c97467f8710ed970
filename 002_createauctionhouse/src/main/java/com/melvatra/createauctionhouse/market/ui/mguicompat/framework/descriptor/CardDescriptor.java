/*
 * Describes a card: its id, title, subtitle and which kind of list, if any, fills its body.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import net.minecraft.network.chat.Component;

public record CardDescriptor(String id, Component title, Component subtitle, CardDescriptor.ListContent listContent)
		implements Descriptor {
	public enum ListContent {
		NONE, METRICS, ACTIONS
	}
}
