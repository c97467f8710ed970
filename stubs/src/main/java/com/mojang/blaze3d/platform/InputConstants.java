// Stand-in for blaze3d's InputConstants: key and mouse codes as GLFW numbers them.
package com.mojang.blaze3d.platform;

public final class InputConstants {
	public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

	private InputConstants() {
	}

	public static Key getKey(int keyCode, int scanCode) {
		// For keyCode -1 this stub ignores scanCode and gives UNKNOWN, whereas the game builds a
		// SCANCODE key from it.
		return keyCode == -1 ? UNKNOWN : Type.KEYSYM.getOrCreate(keyCode);
	}

	public enum Type {
		KEYSYM, SCANCODE, MOUSE;

		public Key getOrCreate(int value) {
			return new Key(this, value);
		}
	}

	public record Key(Type type, int value) {
		public int getValue() {
			return value;
		}

		public Type getType() {
			return type;
		}

		/** A readable key name: the letter or digit itself, else "key.<code>". */
		public String getName() {
			boolean printable = type == Type.KEYSYM && ((value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9'));
			return printable ? String.valueOf((char) value) : "key." + value;
		}
	}
}
