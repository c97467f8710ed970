// Stand-in for Minecraft's DoubleTag: an immutable double value.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
	private final double value;

	private DoubleTag(double value) {
		this.value = value;
	}

	public static DoubleTag valueOf(double value) {
		return new DoubleTag(value);
	}

	@Override
	public byte getId() {
		return TAG_DOUBLE;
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
		return value + "d";
	}
}
