// Stand-in for NeoForge's IConfigSpec: a config spec the loader loads from its file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
	void load(Path file);

	boolean isLoaded();
}
