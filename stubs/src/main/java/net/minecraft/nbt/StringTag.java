// Stand-in for Minecraft's StringTag: an immutable text value.
package net.minecraft.nbt;

public final class StringTag implements Tag {
	private final String value;

	private StringTag(String value) {
		this.value = java.util.Objects.requireNonNull(value, "Null string not allowed");
	}

	public static StringTag valueOf(String value) {
		return new StringTag(value);
	}

	@Override
	public byte getId() {
		return TAG_STRING;
	}

	@Override
	public StringTag copy() {
		return this;
	}

	@Override
	public String getAsString() {
		return value;
	}

	/** SNBT quoting: double quotes, with backslash and quote escaped. */
	static String quote(String s) {
		// Always uses double quotes, unlike the game, which picks single quotes for text holding
		// only double quotes.
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	@Override
	public String toString() {
		return quote(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StringTag other && other.value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
