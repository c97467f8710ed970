package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Modal dialog. */
public record ModalDescriptor(
        String id,
        Component title,
        List<FieldDescriptor> fields,
        List<ActionDescriptor> actions,
        boolean dismissOnBackdrop
) implements Descriptor {}
