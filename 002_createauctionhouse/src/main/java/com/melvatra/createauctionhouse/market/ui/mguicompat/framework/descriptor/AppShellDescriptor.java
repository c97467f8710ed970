/*
 * Describes an application shell: id, title, side-navigation entries, top tabs and a toolbar
 * title.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import java.util.List;

import net.minecraft.network.chat.Component;

public record AppShellDescriptor(String id, Component title, List<NavDescriptor> sideNav, List<TabDescriptor> topTabs,
		Component toolbarTitle) implements Descriptor {
}
