// Stand-in for Minecraft's SoundType: the sounds of a block (sounds play nothing here).
package net.minecraft.world.level.block;

public class SoundType {
	public static final SoundType STONE = new SoundType();
	public static final SoundType METAL = new SoundType();
	public static final SoundType DEEPSLATE_TILES = new SoundType();
}
