/*
 * Describes a component example by id and title, plus a component-kind string and a binding key.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import net.minecraft.network.chat.Component;

public record ComponentExampleDescriptor(String id, Component title, String componentKind, String bindingKey)
		implements Descriptor {
}
