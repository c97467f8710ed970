// Stand-in for Minecraft's DataFixTypes: which data fixer a saved file goes through (none here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
	LEVEL, PLAYER, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_RAIDS, SAVED_DATA_MAP_DATA
}
