// Stand-in for Minecraft's CompoundTag: a map of named tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
	private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
	/**
	 * Keeps insertion order, unlike the game's hash map, so keys iterate and print in the order
	 * they were put.
	 */
	private final Map<String, Tag> tags = new LinkedHashMap<>();

	@Override
	public byte getId() {
		return TAG_COMPOUND;
	}

	/** Stores the tag under key and returns the one it replaced, if any. */
	public Tag put(String key, Tag value) {
		// A null value throws NullPointerException here, where the game throws
		// IllegalArgumentException.
		return tags.put(key, Objects.requireNonNull(value, () -> "Invalid null NBT value with key " + key));
	}

	public void putInt(String key, int value) {
		tags.put(key, IntTag.valueOf(value));
	}

	public void putLong(String key, long value) {
		tags.put(key, LongTag.valueOf(value));
	}

	public void putFloat(String key, float value) {
		tags.put(key, FloatTag.valueOf(value));
	}

	public void putDouble(String key, double value) {
		tags.put(key, DoubleTag.valueOf(value));
	}

	public void putString(String key, String value) {
		tags.put(key, StringTag.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		tags.put(key, ByteTag.valueOf(value));
	}

	/** Stored as an int array of four, most significant int first, as the game does. */
	public void putUUID(String key, UUID id) {
		long hi = id.getMostSignificantBits();
		long lo = id.getLeastSignificantBits();
		tags.put(key, new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
	}

	public Tag get(String key) {
		return tags.get(key);
	}

	/** The type id stored under key, or TAG_END when absent. */
	public byte getTagType(String key) {
		Tag tag = tags.get(key);
		return tag == null ? TAG_END : tag.getId();
	}

	public boolean contains(String key) {
		return tags.containsKey(key);
	}

	/** True if key holds that type; TAG_ANY_NUMERIC matches any number type. */
	public boolean contains(String key, int type) {
		int actual = getTagType(key);
		if (actual == type) {
			return true;
		}
		return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
	}

	public boolean hasUUID(String key) {
		return tags.get(key) instanceof IntArrayTag a && a.size() == 4;
	}

	public UUID getUUID(String key) {
		if (!(tags.get(key) instanceof IntArrayTag a) || a.size() != 4) {
			throw new IllegalArgumentException("Expected UUID-Array to be of length 4, key " + key);
		}
		int[] v = a.getAsIntArray();
		return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
	}

	private NumericTag number(String key) {
		return tags.get(key) instanceof NumericTag n ? n : null;
	}

	public byte getByte(String key) {
		NumericTag n = number(key);
		return n == null ? 0 : n.getAsByte();
	}

	public short getShort(String key) {
		NumericTag n = number(key);
		return n == null ? 0 : n.getAsShort();
	}

	public int getInt(String key) {
		NumericTag n = number(key);
		return n == null ? 0 : n.getAsInt();
	}

	public long getLong(String key) {
		NumericTag n = number(key);
		return n == null ? 0L : n.getAsLong();
	}

	public float getFloat(String key) {
		NumericTag n = number(key);
		return n == null ? 0.0F : n.getAsFloat();
	}

	public double getDouble(String key) {
		NumericTag n = number(key);
		return n == null ? 0.0 : n.getAsDouble();
	}

	public boolean getBoolean(String key) {
		return getByte(key) != 0;
	}

	/** The text under key, or "" when absent or not a string. */
	public String getString(String key) {
		return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
	}

	/** The stored compound (live, not a copy), or a new empty one when absent. */
	public CompoundTag getCompound(String key) {
		return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
	}

	/** The stored list if empty or of that element type, else a new empty list. */
	public ListTag getList(String key, int type) {
		if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) {
			return l;
		}
		return new ListTag();
	}

	public void remove(String key) {
		tags.remove(key);
	}

	/** A live view of the keys. */
	public Set<String> getAllKeys() {
		return tags.keySet();
	}

	public int size() {
		return tags.size();
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}

	/** Copies every entry of other into this one, merging nested compounds. */
	public CompoundTag merge(CompoundTag other) {
		for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
			if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
				mine.merge(c);
			} else {
				tags.put(e.getKey(), e.getValue().copy());
			}
		}
		return this;
	}

	@Override
	public CompoundTag copy() {
		CompoundTag out = new CompoundTag();
		tags.forEach((k, v) -> out.tags.put(k, v.copy()));
		return out;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof CompoundTag other && other.tags.equals(tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Tag> e : tags.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			String k = e.getKey();
			sb.append(PLAIN_KEY.matcher(k).matches() ? k : StringTag.quote(k)).append(':').append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
