// Stand-in for Minecraft's Items: the vanilla items the mods name or trade, and a block item for
// each stand-in vanilla block.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
	public static final Item AIR = register("air", new AirItem());
	public static final Item TORCH = blockItem(Blocks.TORCH);
	/**
	 * Pickaxes and the sword are plain items with only durability here; Minecraft gives them tool
	 * classes with a tier, mining speed and attack damage.
	 */
	public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", tool(59));
	public static final Item STONE_PICKAXE = register("stone_pickaxe", tool(131));
	public static final Item IRON_PICKAXE = register("iron_pickaxe", tool(250));
	public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", tool(32));
	public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", tool(1561));
	public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", tool(2031));
	public static final Item DIAMOND = register("diamond");
	public static final Item EMERALD = register("emerald");
	public static final Item COAL = register("coal");
	public static final Item RAW_IRON = register("raw_iron");
	public static final Item RAW_GOLD = register("raw_gold");
	public static final Item RAW_COPPER = register("raw_copper");
	public static final Item IRON_INGOT = register("iron_ingot");
	public static final Item GOLD_INGOT = register("gold_ingot");
	public static final Item COPPER_INGOT = register("copper_ingot");
	public static final Item NETHERITE_SCRAP = register("netherite_scrap");
	public static final Item REDSTONE = register("redstone");
	public static final Item LAPIS_LAZULI = register("lapis_lazuli");
	/**
	 * Meats, bread and apple carry no food component here, unlike in Minecraft.
	 */
	public static final Item BEEF = register("beef");
	public static final Item COOKED_BEEF = register("cooked_beef");
	public static final Item PORKCHOP = register("porkchop");
	public static final Item COOKED_PORKCHOP = register("cooked_porkchop");
	public static final Item CHICKEN = register("chicken");
	public static final Item COOKED_CHICKEN = register("cooked_chicken");
	public static final Item MUTTON = register("mutton");
	public static final Item COOKED_MUTTON = register("cooked_mutton");
	public static final Item LEATHER = register("leather");
	public static final Item FEATHER = register("feather");
	public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
	public static final Item WHITE_WOOL = register("white_wool");
	public static final Item ROTTEN_FLESH = register("rotten_flesh");
	public static final Item BONE = register("bone");
	public static final Item ARROW = register("arrow");
	public static final Item STRING = register("string");
	public static final Item SPIDER_EYE = register("spider_eye");
	public static final Item GUNPOWDER = register("gunpowder");
	public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
	public static final Item BLAZE_ROD = register("blaze_rod");
	public static final Item SLIME_BALL = register("slime_ball");
	public static final Item WHEAT = register("wheat");
	public static final Item BREAD = register("bread");
	public static final Item APPLE = register("apple");
	public static final Item STICK = register("stick");
	public static final Item BOOK = register("book");
	public static final Item PAPER = register("paper");
	public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
	public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.WATER, new Item.Properties().stacksTo(1)));
	public static final Item DIAMOND_SWORD = register("diamond_sword", tool(1561));

	static {
		for (Block block : BuiltInRegistries.BLOCK) {
			if (Item.BY_BLOCK.get(block) == null && block != Blocks.AIR && block != Blocks.FIRE && block != Blocks.SOUL_FIRE
					&& block != Blocks.WATER && block != Blocks.LAVA) {
				blockItem(block);
			}
		}
	}

	private Items() {
	}

	private static Item tool(int durability) {
		return new Item(new Item.Properties().durability(durability));
	}

	private static Item register(String name) {
		return register(name, new Item(new Item.Properties()));
	}

	private static Item register(String name, Item item) {
		return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
	}

	private static Item blockItem(Block block) {
		return BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
	}

	private static final class AirItem extends Item {
		AirItem() {
			super(new Item.Properties());
		}
	}
}
