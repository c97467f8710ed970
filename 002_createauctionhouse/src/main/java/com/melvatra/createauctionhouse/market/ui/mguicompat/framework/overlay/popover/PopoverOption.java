package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover;

import net.minecraft.world.item.ItemStack;

/**
 * Single popover option row. A blank label falls back to {@code value}; {@code icon} may be empty.
 */
public record PopoverOption(String value, String label, ItemStack icon) {

    /**
     * Null value becomes an empty string, and a null or blank label falls back to the value.
     */
    public PopoverOption {
        value = value == null ? "" : value;
        label = (label == null || label.isBlank()) ? value : label;
        icon = icon == null ? ItemStack.EMPTY : icon;
    }

    public static PopoverOption text(String label) {
        return new PopoverOption(label, label, ItemStack.EMPTY);
    }

    /**
     * The constructor never stores a null icon, so the null check is redundant.
     */
    public boolean hasIcon() {
        return icon != null && !icon.isEmpty();
    }
}
