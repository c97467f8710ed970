// Stand-in for NeoForge's IConfigSpec: a config spec the loader can load with its defaults.
package net.neoforged.fml.config;

public interface IConfigSpec {
	void load();

	boolean isLoaded();
}
