/*
 * Immutable screen description pairing an id and title with an app shell and panels.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ScreenDescriptor(
        String id,
        Component title,
        AppShellDescriptor shell,
        List<PanelDescriptor> panels
) implements Descriptor {}
