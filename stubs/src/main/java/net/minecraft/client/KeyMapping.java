// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses until consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
	private static final List<KeyMapping> ALL = new ArrayList<>();
	private final String name;
	private final String category;
	private InputConstants.Key key;
	private int clickCount;
	private boolean down;

	public KeyMapping(String name, int keyCode, String category) {
		this(name, InputConstants.Type.KEYSYM, keyCode, category);
	}

	/**
	 * Unlike the game's constructor, this one does not bind the key; only register does.
	 */
	public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
		this.name = name;
		this.category = category;
		this.key = type.getOrCreate(keyCode);
	}

	/** Binds the mapping (the registration event calls this). */
	public static void register(KeyMapping mapping) {
		ALL.add(mapping);
	}

	/** A key press from the host: every mapping bound to that key counts a click. */
	public static void click(InputConstants.Key key) {
		for (KeyMapping mapping : ALL) {
			if (mapping.key.equals(key)) {
				mapping.clickCount++;
			}
		}
	}

	public static void set(InputConstants.Key key, boolean down) {
		for (KeyMapping mapping : ALL) {
			if (mapping.key.equals(key)) {
				mapping.down = down;
			}
		}
	}

	public boolean consumeClick() {
		if (clickCount == 0) {
			return false;
		}
		clickCount--;
		return true;
	}

	public String getName() {
		return name;
	}

	public InputConstants.Key getKey() {
		return key;
	}
}
