package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import net.minecraft.network.chat.Component;

/** Structured chip filter for toolbars or advanced sections. */
public record FilterDescriptor(String id, Component title, String bindingKey, String callbackKey) implements Descriptor {}
