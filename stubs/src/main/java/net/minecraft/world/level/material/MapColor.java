// Stand-in for Minecraft's MapColor: the colour a block shows on maps.
package net.minecraft.world.level.material;

public class MapColor {
	public static final MapColor STONE = new MapColor(0x707070);
	public static final MapColor METAL = new MapColor(0xA7A7A7);
	public static final MapColor COLOR_PURPLE = new MapColor(0x7F3FB2);

	public final int col;

	public MapColor(int col) {
		this.col = col;
	}
}
