/*
 * Builds the pickaxe stack a player holds from their PrisonProfile and keeps the inventory to a
 * fixed layout. create makes a fresh stack, and applyPresentation writes the name, lore, custom
 * marker data, vanilla enchantments and damage onto it. syncToPlayer reuses the stack in hotbar
 * slot 0 only when it matches the profile's current pickaxe id and item type; otherwise it puts a
 * new one there. It then selects slot 0, empties every other main and armor slot, puts a torch in
 * the offhand and broadcasts the changes.
 */
package com.talrafen.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class PickaxeItemService {
    /**
     * TAG_KEY flags a stack as this service's pickaxe, and TAG_ID stores the profile's pickaxe id
     * so a stale tier can be detected.
     */
    public static final String TAG_KEY = "talrafen_pickaxe";
    public static final String TAG_ID = "talrafen_pickaxe_id";

    private PickaxeItemService() {
    }

    public static boolean isTycoonPickaxe(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack with no custom data, or whose tag lacks the key, reads as false.
        return data != null && data.copyTag().getBoolean(TAG_KEY);
    }

    public static ItemStack create(ServerPlayer player, PrisonProfile profile) {
        ItemStack stack = new ItemStack(itemForProfile(profile));
        applyPresentation(stack, player, profile);
        return stack;
    }

    /**
     * A matching stack is updated in place, so slot 0 keeps the same stack object; a missing or
     * outdated one is replaced.
     */
    public static void syncToPlayer(ServerPlayer player, PrisonProfile profile) {
        ItemStack current = player.getInventory().getItem(0);
        if (isMatchingPickaxe(current, profile)) {
            applyPresentation(current, player, profile);
        } else {
            player.getInventory().setItem(0, create(player, profile));
        }
        player.getInventory().selected = 0;
        // Setting selected changes only the server's record, so the packet moves the client's
        // hotbar selection to slot 0 as well.
        player.connection.send(new ClientboundSetCarriedItemPacket(0));

        // Starts at 1 so the pickaxe in slot 0 survives while every other main slot is emptied.
        for (int i = 1; i < player.getInventory().items.size(); i++) {
            if (!player.getInventory().items.get(i).isEmpty()) {
                player.getInventory().items.set(i, ItemStack.EMPTY);
            }
        }
        for (int i = 0; i < player.getInventory().armor.size(); i++) {
            if (!player.getInventory().armor.get(i).isEmpty()) {
                player.getInventory().armor.set(i, ItemStack.EMPTY);
            }
        }

        ensureOffhandTorch(player);
        // Sends the slot edits above to the client through the open menu.
        player.containerMenu.broadcastChanges();
    }

    public static boolean ensureOffhandTorch(ServerPlayer player) {
        var offhand = player.getInventory().offhand.get(0);
        // Only exactly one torch counts as correct; e.g. a stack of two torches is replaced by a
        // single torch and the method returns true.
        if (offhand.is(Items.TORCH) && offhand.getCount() == 1) {
            return false;
        }
        player.getInventory().offhand.set(0, new ItemStack(Items.TORCH));
        return true;
    }

    private static boolean isMatchingPickaxe(ItemStack stack, PrisonProfile profile) {
        // After a tier upgrade, e.g. from stone to iron, the item type no longer matches, so
        // syncToPlayer builds a new stack.
        if (!isTycoonPickaxe(stack) || stack.getItem() != itemForProfile(profile)) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return false;
        }
        return profile.pickaxe().pickaxeId().equals(data.copyTag().getString(TAG_ID));
    }

    private static Item itemForProfile(PrisonProfile profile) {
        return switch (profile.pickaxe().pickaxeId()) {
            case "talrafen:stone_pickaxe" -> Items.STONE_PICKAXE;
            case "talrafen:iron_pickaxe" -> Items.IRON_PICKAXE;
            case "talrafen:gold_pickaxe" -> Items.GOLDEN_PICKAXE;
            case "talrafen:diamond_pickaxe" -> Items.DIAMOND_PICKAXE;
            case "talrafen:netherite_pickaxe" -> Items.NETHERITE_PICKAXE;
            default -> Items.WOODEN_PICKAXE;
        };
    }

    private static void applyPresentation(ItemStack stack, ServerPlayer player, PrisonProfile profile) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(profile.pickaxe().displayName()).withStyle(s -> s.withItalic(false).withColor(0xFFECECEC)));

        long xpNext = profile.pickaxe().xpToNextLevel();
        // An enchant that is not active on the current pickaxe counts as level 0, so no vanilla
        // enchantment is added for it below.
        int efficiencyMicro = profile.pickaxe().isEnchantActiveOnCurrentPickaxe("talrafen:enchant_efficiency")
                ? profile.pickaxe().enchantLevel("talrafen:enchant_efficiency")
                : 0;
        int fortuneMicro = profile.pickaxe().isEnchantActiveOnCurrentPickaxe("talrafen:enchant_fortune")
                ? profile.pickaxe().enchantLevel("talrafen:enchant_fortune")
                : 0;

        List<Component> lore = new ArrayList<>();
        lore.add(neutralLore(profile.pickaxe().materialLabel() + " · Level " + profile.pickaxe().level()));
        lore.add(neutralLore("XP " + profile.pickaxe().xp() + " / " + xpNext));
        lore.add(neutralLore("Upgrade Slots " + profile.pickaxe().equippedModules().size() + " / " + profile.pickaxe().upgradeSlots()));
        lore.add(neutralLore("Durability " + profile.pickaxe().durabilityRemaining() + " / " + profile.pickaxe().maxDurability()));
        lore.add(neutralLore("Enchant Slots " + profile.pickaxe().enchantSlotsForCurrentPickaxe()));
        // Lists every id from enchantIds in its short form, or "none" when the list is empty.
        String activeSummary = profile.pickaxe().enchantIds().isEmpty()
                ? "none"
                : String.join(", ", profile.pickaxe().enchantIds().stream().map(PickaxeItemService::readableEnchantId).toList());
        lore.add(neutralLore("Active Enchants: " + activeSummary));
        stack.set(DataComponents.LORE, new ItemLore(lore));

        // A new tag replaces the whole custom data component, so nothing else stored there
        // survives.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(TAG_KEY, true);
        tag.putString(TAG_ID, profile.pickaxe().pickaxeId());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // Clears enchantments first so levels from an earlier sync don't linger on a reused stack.
        stack.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        HolderLookup.RegistryLookup<Enchantment> ench = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        if (efficiencyMicro > 0) {
            int vanillaLevel = scaledMicroLevel(efficiencyMicro, 5);
            // If the registry lacks the enchantment, it is skipped without error.
            ench.get(Enchantments.EFFICIENCY).ifPresent(h -> stack.enchant(h, vanillaLevel));
        }
        if (fortuneMicro > 0) {
            int vanillaLevel = scaledMicroLevel(fortuneMicro, 3);
            ench.get(Enchantments.FORTUNE).ifPresent(h -> stack.enchant(h, vanillaLevel));
        }

        // Damage comes straight from the profile, so the bar on the item mirrors the profile's
        // durability.
        stack.setDamageValue(profile.pickaxe().durabilityDamage());
    }

    /**
     * Scales a level from 0 to 20 onto 1..vanillaMax, rounding up; e.g. level 7 with max 5 gives
     * 7/20 × 5 = 1.75, so 2, and anything above 20 gives the max.
     */
    private static int scaledMicroLevel(int microLevel, int vanillaMax) {
        int clamped = Math.max(0, Math.min(20, microLevel));
        return Math.max(1, (int) Math.ceil((clamped / 20.0) * vanillaMax));
    }

    private static Component neutralLore(String text) {
        return Component.literal(text).withStyle(s -> s.withItalic(false).withColor(0xFFD4D4D4));
    }

    private static String readableEnchantId(String raw) {
        // A null id becomes empty and yields an empty label.
        String id = raw == null ? "" : raw;
        int idx = id.indexOf(':');
        // Drops the namespace and an "enchant_" prefix; e.g. "talrafen:enchant_vein_miner"
        // becomes "vein miner".
        String tail = idx >= 0 ? id.substring(idx + 1) : id;
        String stripped = tail.startsWith("enchant_") ? tail.substring("enchant_".length()) : tail;
        // Only underscores are swapped for spaces; the letters keep their case.
        return stripped.replace('_', ' ');
    }
}
