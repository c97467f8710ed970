// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer: the custom renderer of an item.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
