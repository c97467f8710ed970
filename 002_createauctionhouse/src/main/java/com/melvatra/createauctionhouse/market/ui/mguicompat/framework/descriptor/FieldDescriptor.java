/*
 * Describes one input field by its id, title, input type and binding key.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

public record FieldDescriptor(
        String id,
        net.minecraft.network.chat.Component title,
        FieldDescriptor.FieldType type,
        String bindingKey) implements Descriptor {

    public enum FieldType {
        TEXT, NUMBER, DROPDOWN, CHECKBOX, TOGGLE, SLIDER, ITEM, QUANTITY
    }
}
