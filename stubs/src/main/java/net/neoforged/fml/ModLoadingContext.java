// Stand-in for NeoForge's ModLoadingContext: the mod whose @Mod class the loader is constructing.
package net.neoforged.fml;

public final class ModLoadingContext {
	private static final ModLoadingContext INSTANCE = new ModLoadingContext();
	private ModContainer activeContainer;

	private ModLoadingContext() {
	}

	public static ModLoadingContext get() {
		return INSTANCE;
	}

	public ModContainer getActiveContainer() {
		if (activeContainer == null) {
			throw new IllegalStateException("No mod is being loaded");
		}
		return activeContainer;
	}

	void setActiveContainer(ModContainer container) {
		this.activeContainer = container;
	}
}
