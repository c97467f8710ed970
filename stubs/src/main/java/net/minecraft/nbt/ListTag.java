// Stand-in for Minecraft's ListTag: an ordered list of tags that all share one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list = new ArrayList<>();
	private byte type = TAG_END;

	/** The id of the elements' type, or TAG_END while the list is empty. */
	public byte getElementType() {
		return type;
	}

	@Override
	public byte getId() {
		return TAG_LIST;
	}

	@Override
	public Tag get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public void add(int index, Tag tag) {
		checkType(tag);
		list.add(index, tag);
		type = tag.getId();
	}

	@Override
	public Tag set(int index, Tag tag) {
		checkType(tag);
		return list.set(index, tag);
	}

	@Override
	public Tag remove(int index) {
		Tag old = list.remove(index);
		if (list.isEmpty()) {
			type = TAG_END;
		}
		return old;
	}

	@Override
	public void clear() {
		list.clear();
		type = TAG_END;
	}

	private void checkType(Tag tag) {
		if (tag.getId() == TAG_END) {
			throw new UnsupportedOperationException("Can't add an end tag to a list");
		}
		if (type != TAG_END && tag.getId() != type) {
			throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
		}
	}

	public CompoundTag getCompound(int index) {
		return inRange(index) && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
	}

	public ListTag getList(int index) {
		return inRange(index) && list.get(index) instanceof ListTag l ? l : new ListTag();
	}

	/** The text of a string element, the SNBT of any other element, "" out of range. */
	public String getString(int index) {
		return inRange(index) ? list.get(index).getAsString() : "";
	}

	public int getInt(int index) {
		return inRange(index) && list.get(index) instanceof IntTag t ? t.getAsInt() : 0;
	}

	public short getShort(int index) {
		return inRange(index) && list.get(index) instanceof ShortTag t ? t.getAsShort() : 0;
	}

	public double getDouble(int index) {
		return inRange(index) && list.get(index) instanceof DoubleTag t ? t.getAsDouble() : 0.0;
	}

	public float getFloat(int index) {
		return inRange(index) && list.get(index) instanceof FloatTag t ? t.getAsFloat() : 0.0F;
	}

	private boolean inRange(int index) {
		return index >= 0 && index < list.size();
	}

	@Override
	public ListTag copy() {
		ListTag out = new ListTag();
		for (Tag t : list) {
			out.add(t.copy());
		}
		return out;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(list.get(i));
		}
		return sb.append(']').toString();
	}
}
