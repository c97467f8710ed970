// Stand-in for Minecraft's LevelReader: read access to a level.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
}
