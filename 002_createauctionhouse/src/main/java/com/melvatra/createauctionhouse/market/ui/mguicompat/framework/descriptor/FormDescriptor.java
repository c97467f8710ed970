package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Settings / create forms with labeled fields and footer actions. */
public record FormDescriptor(
        String id,
        Component title,
        List<FieldDescriptor> fields,
        List<ActionDescriptor> actions,
        String bindingKey
) implements Descriptor {}
