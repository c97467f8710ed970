// Stand-in for Minecraft's Blocks: the vanilla blocks the mods name, each with its block item.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Every entry is a plain Block set only by strength, with no state properties or block entity;
 * unlike Minecraft, the spawner gets no block entity from setBlock, water and lava do not flow and
 * fire does not burn out.
 */
public final class Blocks {
	public static final Block AIR = register("air", 0);
	public static final Block STONE = register("stone", 1.5f);
	public static final Block DEEPSLATE = register("deepslate", 3);
	public static final Block COBBLESTONE = register("cobblestone", 2);
	public static final Block DIRT = register("dirt", 0.5f);
	public static final Block GRASS_BLOCK = register("grass_block", 0.6f);
	public static final Block BEDROCK = register("bedrock", -1);
	public static final Block GLASS = register("glass", 0.3f);
	public static final Block OAK_PLANKS = register("oak_planks", 2);
	public static final Block SPRUCE_PLANKS = register("spruce_planks", 2);
	public static final Block BIRCH_PLANKS = register("birch_planks", 2);
	public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", 2);
	public static final Block WHITE_CONCRETE = register("white_concrete", 1.8f);
	public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", 1.8f);
	public static final Block GRAY_CONCRETE = register("gray_concrete", 1.8f);
	public static final Block BLACK_CONCRETE = register("black_concrete", 1.8f);
	public static final Block BROWN_CONCRETE = register("brown_concrete", 1.8f);
	public static final Block RED_CONCRETE = register("red_concrete", 1.8f);
	public static final Block ORANGE_CONCRETE = register("orange_concrete", 1.8f);
	public static final Block MAGMA_BLOCK = register("magma_block", 0.5f);
	public static final Block COAL_ORE = register("coal_ore", 3);
	public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", 4.5f);
	public static final Block COPPER_ORE = register("copper_ore", 3);
	public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", 4.5f);
	public static final Block IRON_ORE = register("iron_ore", 3);
	public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", 4.5f);
	public static final Block GOLD_ORE = register("gold_ore", 3);
	public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", 4.5f);
	public static final Block REDSTONE_ORE = register("redstone_ore", 3);
	public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", 4.5f);
	public static final Block LAPIS_ORE = register("lapis_ore", 3);
	public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", 4.5f);
	public static final Block DIAMOND_ORE = register("diamond_ore", 3);
	public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", 4.5f);
	public static final Block EMERALD_ORE = register("emerald_ore", 3);
	public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", 4.5f);
	public static final Block ANCIENT_DEBRIS = register("ancient_debris", 30);
	public static final Block SPAWNER = register("spawner", 5);
	public static final Block TORCH = register("torch", 0);
	public static final Block FIRE = register("fire", 0);
	public static final Block SOUL_FIRE = register("soul_fire", 0);
	public static final Block CAMPFIRE = register("campfire", 2);
	public static final Block SOUL_CAMPFIRE = register("soul_campfire", 2);
	public static final Block WATER = register("water", 100);
	public static final Block LAVA = register("lava", 100);

	private Blocks() {
	}

	private static Block register(String name, float strength) {
		Block block = new Block(BlockBehaviour.Properties.of().strength(strength));
		return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
	}
}
