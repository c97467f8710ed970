package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import net.minecraft.network.chat.Component;

/** Compact KPI tile, optionally with change indicator. */
public record MetricDescriptor(
        String id,
        Component title,
        Component value,
        Component delta,
        boolean positiveGood
) implements Descriptor {}
