/*
 * Describes one tab with its panel content and two flags; the shorter constructors default
 * defaultSelected and hasNotification to false.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import net.minecraft.network.chat.Component;

/** Workspace tab or sub-section with its own panel content. */
public record TabDescriptor(
        String id,
        Component title,
        PanelDescriptor content,
        boolean defaultSelected,
        boolean hasNotification
) implements Descriptor {
    public TabDescriptor(String id, Component title, PanelDescriptor content) {
        this(id, title, content, false, false);
    }

    /**
     * Sets only the selection flag; hasNotification stays false.
     */
    public TabDescriptor(String id, Component title, PanelDescriptor content, boolean defaultSelected) {
        this(id, title, content, defaultSelected, false);
    }
}
