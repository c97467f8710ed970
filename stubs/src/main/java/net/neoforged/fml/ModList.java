// Stand-in for NeoForge's ModList: which mods the stand-in loader has started.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ModList {
	private static final ModList INSTANCE = new ModList();
	final Map<String, ModContainer> mods = new LinkedHashMap<>();
	/** Libraries the stand-ins serve count as installed, as they would be in a game with them. */
	private static final Set<String> HOST_MODS = Set.of("minecraft", "neoforge", "create", "numismatics", "geckolib");

	public static ModList get() {
		return INSTANCE;
	}

	public boolean isLoaded(String modId) {
		return mods.containsKey(modId) || HOST_MODS.contains(modId);
	}

	public Optional<? extends ModContainer> getModContainerById(String modId) {
		// Empty for host mods, though isLoaded is true; NeoForge gives every loaded mod a
		// container.
		return Optional.ofNullable(mods.get(modId));
	}
}
