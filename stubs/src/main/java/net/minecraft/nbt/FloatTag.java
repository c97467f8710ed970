// Stand-in for Minecraft's FloatTag: an immutable float value.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
	private final float value;

	private FloatTag(float value) {
		this.value = value;
	}

	public static FloatTag valueOf(float value) {
		return new FloatTag(value);
	}

	@Override
	public byte getId() {
		return TAG_FLOAT;
	}

	@Override
	public Number getAsNumber() {
		return value;
	}

	/** Whole-number reads round down, as the game does. */
	@Override
	public long getAsLong() {
		return (long) Math.floor(value);
	}

	@Override
	public int getAsInt() {
		return (int) Math.floor(value);
	}

	@Override
	public String toString() {
		return value + "f";
	}
}
