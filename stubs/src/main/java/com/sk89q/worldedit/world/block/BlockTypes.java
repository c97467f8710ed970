// Stand-in for WorldEdit's BlockTypes: the block types by id, mirroring the game's block registry.
package com.sk89q.worldedit.world.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class BlockTypes {
	private static final Map<String, BlockType> BY_ID = new ConcurrentHashMap<>();

	/**
	 * Only these few constants exist in this stub, whereas WorldEdit's BlockTypes declares one for
	 * each vanilla block; any other block is reached through get.
	 */
	public static final BlockType AIR = get("minecraft:air");
	public static final BlockType STONE = get("minecraft:stone");
	public static final BlockType BEDROCK = get("minecraft:bedrock");
	public static final BlockType OAK_PLANKS = get("minecraft:oak_planks");
	public static final BlockType COAL_ORE = get("minecraft:coal_ore");
	public static final BlockType COPPER_ORE = get("minecraft:copper_ore");
	public static final BlockType IRON_ORE = get("minecraft:iron_ore");
	public static final BlockType GOLD_ORE = get("minecraft:gold_ore");
	public static final BlockType REDSTONE_ORE = get("minecraft:redstone_ore");
	public static final BlockType LAPIS_ORE = get("minecraft:lapis_ore");
	public static final BlockType DIAMOND_ORE = get("minecraft:diamond_ore");
	public static final BlockType EMERALD_ORE = get("minecraft:emerald_ore");
	public static final BlockType ANCIENT_DEBRIS = get("minecraft:ancient_debris");

	private BlockTypes() {
	}

	/** The type for a block id ("minecraft:stone"), or null when the game has no such block. */
	public static BlockType get(String id) {
		ResourceLocation key = ResourceLocation.tryParse(id);
		if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) {
			return null;
		}
		return BY_ID.computeIfAbsent(key.toString(), BlockType::new);
	}
}
