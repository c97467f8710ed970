package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Showcase navigation / grouped examples. */
public record ShowcaseSectionDescriptor(
        String id,
        Component title,
        Component subtitle,
        String iconKey,
        List<ComponentExampleDescriptor> examples
) implements Descriptor {}
