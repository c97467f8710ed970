// Stand-in for the launcher blackboard NeoForge's loader lends Mixin: a plain map of global properties.
package net.neoforged.fml.loading.mixin;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public class FMLGlobalPropertyService implements IGlobalPropertyService {
	private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();

	private record Key(String name) implements IPropertyKey {
	}

	@Override
	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key) {
		synchronized (PROPERTIES) {
			return (T) PROPERTIES.get(key);
		}
	}

	@Override
	public void setProperty(IPropertyKey key, Object value) {
		synchronized (PROPERTIES) {
			PROPERTIES.put(key, value);
		}
	}

	@Override
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		T value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = getProperty(key);
		return value != null ? value.toString() : defaultValue;
	}
}
