// Stand-in for NeoForge's ModContainer: one loaded mod, its bus and its registered configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
	/** Class names found beside each mod's neoforge.mods.toml, by mod id. */
	static final java.util.Map<String, List<String>> OWNED = new java.util.HashMap<>();
	final java.util.Set<String> ownedClasses = new java.util.HashSet<>();
	private final String modId;
	private final IEventBus eventBus;
	private final List<ModConfig> configs = new ArrayList<>();

	public ModContainer(String modId, IEventBus eventBus) {
		this.modId = modId;
		this.eventBus = eventBus;
		this.ownedClasses.addAll(OWNED.getOrDefault(modId, List.of()));
	}

	public String getModId() {
		return modId;
	}

	public IEventBus getEventBus() {
		return eventBus;
	}

	public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
		registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
	}

	public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
		configs.add(new ModConfig(type, spec, fileName));
	}

	public List<ModConfig> getConfigs() {
		return configs;
	}
}
