package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Top-level dev showcase hub. */
public record ShowcaseDescriptor(
        String id,
        Component title,
        List<ShowcaseSectionDescriptor> sections
) implements Descriptor {}
