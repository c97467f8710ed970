// Stand-in for Minecraft's CommandBuildContext: registry access for argument types.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public class CommandBuildContext {
	private final HolderLookup.Provider registries;

	public CommandBuildContext(HolderLookup.Provider registries) {
		this.registries = registries;
	}

	public HolderLookup.Provider registries() {
		return registries;
	}
}
