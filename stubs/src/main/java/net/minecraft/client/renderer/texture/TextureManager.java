// Stand-in for Minecraft's TextureManager: textures by id (registered ones only; no files).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
	private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

	public void register(ResourceLocation id, AbstractTexture texture) {
		AbstractTexture old = textures.put(id, texture);
		if (old != null && old != texture) {
			old.close();
		}
	}

	/** The registered texture, or null. */
	public AbstractTexture getTexture(ResourceLocation id) {
		// Null if unregistered; Minecraft loads the texture from resources instead.
		return textures.get(id);
	}

	public void release(ResourceLocation id) {
		AbstractTexture old = textures.remove(id);
		if (old != null) {
			old.close();
		}
	}
}
