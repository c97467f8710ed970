// Stand-in for Minecraft's NarrationElementOutput: where a widget puts its narration (unused here).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
