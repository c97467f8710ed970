package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import net.minecraft.network.chat.Component;

/**
 * Sidebar / navigation item. {@link #page()} optionally supplies the page content shown
 * when the item is picked.
 */
public record NavDescriptor(String id, Component title, String iconKey, Runnable onSelect, PanelDescriptor page)
        implements Descriptor {

    /**
     * Leaves page null, so the item supplies no page content of its own when picked.
     */
    public NavDescriptor(String id, Component title, String iconKey, Runnable onSelect) {
        this(id, title, iconKey, onSelect, null);
    }
}
