/*
 * Cell content made of a label and an item icon, neither of which is ever null: the compact
 * constructor swaps a null label for an empty component and a null icon for ItemStack.EMPTY. The
 * factories build text-only cells or icon cells on top of that.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Neutral cell content: optional item icon + text label.
 */
public record TableCell(Component label, ItemStack icon) {
    public TableCell {
        label = label == null ? Component.empty() : label;
        icon = icon == null ? ItemStack.EMPTY : icon;
    }

    public static TableCell text(Component label) {
        return new TableCell(label, ItemStack.EMPTY);
    }

    public static TableCell text(String plain) {
        return text(Component.literal(plain == null ? "" : plain));
    }

    /** Same as {@link #text(Component)}. */
    public static TableCell of(Component label) {
        return text(label);
    }

    public static TableCell item(ItemStack stack, Component label) {
        return new TableCell(label, stack == null ? ItemStack.EMPTY : stack);
    }

    /**
     * An empty stack counts as no icon, so text cells report false.
     */
    public boolean hasIcon() {
        return icon != null && !icon.isEmpty();
    }
}
