/*
 * Builds table cells that show item stacks, text labels and Spur amounts. Item ids become stacks
 * through a stored NBT payload when one decodes, then through catalog keys with the "cah|" prefix,
 * then through the item registry; any step that yields nothing falls through to an empty stack.
 * Cells with an empty stack show text only. Labels follow the same order: stack name, then catalog
 * label, then formatted id or display name.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.platform.CatalogItemKeys;
import com.melvatra.createauctionhouse.market.platform.ItemStackCodec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableCell;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Table cell factory for the composed market UI. */
public final class MarketUiCells {
    private MarketUiCells() {
    }

    public static TableCell text(Component label) {
        return TableCell.text(label);
    }

    public static TableCell item(String itemId) {
        return item(itemId, null, null);
    }

    public static TableCell item(String itemId, String displayName) {
        return item(itemId, displayName, null);
    }

    public static TableCell item(String itemId, CompoundTag displayStack) {
        return item(itemId, null, displayStack);
    }

    /**
     * A missing id or air gives a dash text cell; otherwise the cell shows an icon only when a
     * stack resolves.
     */
    public static TableCell item(String itemId, String displayName, CompoundTag displayStack) {
        if (itemId == null || itemId.isBlank() || "minecraft:air".equals(itemId)) {
            return TableCell.text(Component.literal("—"));
        }
        ItemStack stack = stackFromPayload(itemId, displayStack);
        String label = itemDisplayLabel(itemId, displayName, stack);
        if (stack.isEmpty()) {
            return TableCell.text(Component.literal(label));
        }
        return TableCell.item(stack, Component.literal(label));
    }

    public static ItemStack stackForId(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        Minecraft mc = Minecraft.getInstance();
        // Catalog keys need a loaded client level to reach registries; without one, or when
        // resolving fails, the result is empty and the registry lookup is never tried.
        if (itemId.startsWith("cah|")) {
            if (mc != null && mc.level != null) {
                ItemStack stack = CatalogItemKeys.resolveStack(mc.level.registryAccess(), itemId);
                if (!stack.isEmpty()) {
                    return stack;
                }
            }
            return ItemStack.EMPTY;
        }
        // Unknown ids map to air and become EMPTY, and ids that fail to parse are caught, so
        // callers always get a stack and never an exception.
        try {
            ResourceLocation id = ResourceLocation.parse(itemId);
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
            ItemStack stack = new ItemStack(item);
            return stack.is(Items.AIR) ? ItemStack.EMPTY : stack;
        } catch (Exception ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * A non-empty stack's hover name comes first, so a stack decoded from a payload with a custom
     * name shows that name.
     */
    public static String itemDisplayLabel(String itemId, String displayName, ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            return stack.getHoverName().getString();
        }
        if (itemId.startsWith("cah|")) {
            String catalogLabel = CatalogItemKeys.labelForKey(itemId);
            if (!catalogLabel.isBlank()) {
                return catalogLabel;
            }
        }
        return MarketUiFormatters.itemLabel(itemId, displayName);
    }

    /**
     * The stored stack wins only when it is non-empty and decodes to a non-empty stack in a loaded
     * level; otherwise the plain id is resolved.
     */
    public static ItemStack stackFromPayload(String itemId, CompoundTag displayStack) {
        if (displayStack != null && !displayStack.isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) {
                var parsed = ItemStackCodec.toStack(mc.level.registryAccess(), ItemStackCodec.decodeStoredItem(displayStack));
                if (!parsed.isEmpty()) {
                    return parsed;
                }
            }
        }
        return stackForId(itemId);
    }

    public static ItemStack spurStack() {
        return stackForId("numismatics:spur");
    }

    /** Item cell with Spur stack icon and formatted amount. */
    public static TableCell spurAmount(long mills) {
        return TableCell.item(spurStack(), Component.literal(MarketUiFormatters.formatSpur(mills)));
    }

    /** Same, but when only pre-formatted text is available. */
    public static TableCell spurAmount(String amountText) {
        // A null amount text becomes an empty label, so a missing value still renders the icon.
        return TableCell.item(spurStack(), Component.literal(amountText == null ? "" : amountText));
    }

    public static TableCell spurAmount(Component label) {
        return TableCell.item(spurStack(), label == null ? Component.empty() : label);
    }
}
