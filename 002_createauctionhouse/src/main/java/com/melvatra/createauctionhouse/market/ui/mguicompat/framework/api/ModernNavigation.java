/*
 * Contract for a screen's navigation: a side nav list and a top tab list, each with a selection
 * that callers set and read back by index.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.NavDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.TabDescriptor;

import java.util.List;

public interface ModernNavigation {
    List<NavDescriptor> sideNav();

    List<TabDescriptor> topTabs();

    void selectNav(int index);

    void selectTab(int index);

    int selectedNav();

    int selectedTab();
}
