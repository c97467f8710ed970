/*
 * Builds and resolves catalog keys for potion variants, so that one string names a carrier item
 * together with its potion. A cached list, built on first use, holds every registered potion on
 * each of four carrier items. That list feeds search suggestions, label lookup and
 * searchableVariants. resolveStack turns either such a key or a plain item id back into an
 * ItemStack.
 */
package com.melvatra.createauctionhouse.market.platform;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionRanker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;

public final class CatalogItemKeys {
    /**
     * Marks a catalog key; keys look like cah|minecraft:potion|potion:minecraft:swiftness, the
     * carrier item id followed by the potion id.
     */
    public static final String PREFIX = "cah|";

    private static final ResourceLocation[] POTION_CARRIER_IDS = {
            ResourceLocation.withDefaultNamespace("potion"),
            ResourceLocation.withDefaultNamespace("splash_potion"),
            ResourceLocation.withDefaultNamespace("lingering_potion"),
            ResourceLocation.withDefaultNamespace("tipped_arrow")
    };

    /**
     * Built on first use and then shared; volatile so the double-checked read in potionVariants
     * sees a fully built list.
     */
    private static volatile List<VariantEntry> potionVariants;

    private CatalogItemKeys() {
    }

    public record VariantEntry(String key, String label, ItemStack prototype) {
    }

    public static boolean isCatalogKey(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static List<VariantEntry> searchableVariants() {
        return potionVariants();
    }

    /**
     * Scores every variant against the trimmed, lowercased query. With an empty query nothing is
     * dropped; otherwise only positive scores stay. Results are ordered best score first, with
     * ties broken by key. A maxResults of zero or less still yields up to one result.
     */
    public static List<String> suggest(String query, int maxResults) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        int limit = Math.max(1, maxResults);
        List<SearchSuggestionRanker.Ranked> matches = new ArrayList<>();
        for (VariantEntry entry : potionVariants()) {
            int score = SearchSuggestionRanker.score(entry.label(), entry.key(), q);
            if (!q.isEmpty() && score <= 0) {
                continue;
            }
            matches.add(new SearchSuggestionRanker.Ranked(entry.key(), score));
        }
        matches.sort(Comparator.comparingInt(SearchSuggestionRanker.Ranked::score).reversed()
                .thenComparing(SearchSuggestionRanker.Ranked::value));
        return matches.stream().limit(limit).map(SearchSuggestionRanker.Ranked::value).toList();
    }

    /**
     * Does a linear scan of the cached variants; plain item ids and unknown keys both give an
     * empty label.
     */
    public static String labelForKey(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }
        if (isCatalogKey(key)) {
            for (VariantEntry entry : potionVariants()) {
                if (entry.key().equals(key)) {
                    return entry.label();
                }
            }
        }
        return "";
    }

    /**
     * Keys without the prefix are read as a plain item id. A catalog key is split into at most
     * three parts, so the colons inside the last part survive:
     * cah|minecraft:potion|potion:minecraft:swiftness gives carrier minecraft:potion and variant
     * potion:minecraft:swiftness. A missing item, a missing potion or any other variant kind
     * yields EMPTY.
     */
    public static ItemStack resolveStack(HolderLookup.Provider registries, String key) {
        if (key == null || key.isBlank()) {
            return ItemStack.EMPTY;
        }
        if (!isCatalogKey(key)) {
            return plainItemStack(key);
        }
        String[] parts = key.split("\\|", 3);
        if (parts.length < 3) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(parts[1])).orElse(Items.AIR);
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        String variant = parts[2];
        if (variant.startsWith("potion:")) {
            ResourceLocation potionId = ResourceLocation.parse(variant.substring("potion:".length()));
            var potion = BuiltInRegistries.POTION.getHolder(potionId).orElse(null);
            if (potion == null) {
                return ItemStack.EMPTY;
            }
            return PotionContents.createItemStack(item, potion);
        }
        return ItemStack.EMPTY;
    }

    /**
     * tryParse gives null for a malformed id, which maps to EMPTY, as does an id that is not in
     * the item registry.
     */
    private static ItemStack plainItemStack(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and the second read
     * under the lock stops two threads from both building the list.
     */
    private static List<VariantEntry> potionVariants() {
        List<VariantEntry> cached = potionVariants;
        if (cached != null) {
            return cached;
        }
        synchronized (CatalogItemKeys.class) {
            cached = potionVariants;
            if (cached == null) {
                cached = buildPotionVariants();
                potionVariants = cached;
            }
            return cached;
        }
    }

    /**
     * With no potions registered the result is an empty list, which is then cached like any other
     * result.
     */
    private static List<VariantEntry> buildPotionVariants() {
        if (!BuiltInRegistries.POTION.iterator().hasNext()) {
            return List.of();
        }
        List<VariantEntry> entries = new ArrayList<>();
        for (ResourceLocation carrierId : POTION_CARRIER_IDS) {
            Item carrier = BuiltInRegistries.ITEM.getOptional(carrierId).orElse(Items.AIR);
            if (carrier == Items.AIR) {
                continue;
            }
            // Potions without a registry key are skipped, since the key string needs their id.
            for (Holder<Potion> potion : BuiltInRegistries.POTION.asLookup().listElements().toList()) {
                ResourceLocation potionId = potion.unwrapKey().map(ResourceKey::location).orElse(null);
                if (potionId == null) {
                    continue;
                }
                ItemStack stack = PotionContents.createItemStack(carrier, potion);
                String key = PREFIX + carrierId + "|potion:" + potionId;
                entries.add(new VariantEntry(key, stack.getHoverName().getString(), stack));
            }
        }
        // Sorted case-insensitively by label with ties broken by key, then returned as an
        // unmodifiable copy so callers cannot alter the shared cache.
        entries.sort(Comparator.comparing(VariantEntry::label, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(VariantEntry::key));
        return List.copyOf(entries);
    }
}
