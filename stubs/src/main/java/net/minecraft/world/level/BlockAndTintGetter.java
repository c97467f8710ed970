// Stand-in for Minecraft's BlockAndTintGetter: a block reader renderers light and tint from.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
