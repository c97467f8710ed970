/*
 * Prices a block or an item/block id per unit by stripping the namespace and matching the rest
 * against a fixed ladder of exact names and substrings, each rung giving a flat base price.
 */
package com.talrafen.economy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockValuationService {
    public long valueOf(Block block, int mineTier) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return valueOf(id.toString(), mineTier);
    }

    public long valueOf(String itemOrBlockId, int mineTier) {
        // Null or blank ids are worth 0, and every other id is worth at least 1.
        if (itemOrBlockId == null || itemOrBlockId.isBlank()) {
            return 0L;
        }
        String key = itemOrBlockId;
        // Only the text after the first colon is matched, so minecraft:stone and stone from any
        // other namespace both price at 2.
        int idx = key.indexOf(':');
        if (idx >= 0) {
            key = key.substring(idx + 1);
        }

        // Base prices.
        long base;
        // The checks run in order and the first match wins: deepslate_iron_ore fails the exact
        // deepslate test and the coal and copper substrings, then contains iron, giving 14.
        if (key.equals("cobblestone") || key.equals("cobbled_deepslate")) {
            base = 1L;
        } else if (key.equals("stone") || key.equals("deepslate") || key.equals("smooth_stone")) {
            base = 2L;
        } else if (key.contains("coal")) {
            base = 4L;
        } else if (key.contains("copper") || key.equals("raw_copper")) {
            base = 6L;
        } else if (key.contains("iron") || key.equals("raw_iron")) {
            base = 14L;
        } else if (key.contains("lapis")) {
            base = 10L;
        } else if (key.contains("redstone")) {
            base = 12L;
        } else if (key.contains("gold") || key.equals("raw_gold")) {
            base = 28L;
        } else if (key.contains("emerald")) {
            base = 45L;
        } else if (key.contains("diamond")) {
            base = 80L;
        } else if (key.contains("ancient_debris") || key.contains("netherite")) {
            base = 200L;
        } else {
            // Ids that match nothing still price at 1.
            base = 1L;
        }

        return Math.max(1L, base);
    }
}
