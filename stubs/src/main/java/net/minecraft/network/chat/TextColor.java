// Stand-in for Minecraft's TextColor: an RGB text color, named when it is a legacy color.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public final class TextColor {
	private final int value;
	private final String name;

	private TextColor(int value, String name) {
		this.value = value & 0xFFFFFF;
		this.name = name;
	}

	/** The color of a legacy color format, or null for a non-color format. */
	public static TextColor fromLegacyFormat(ChatFormatting format) {
		return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
	}

	/** The color of that RGB; alpha bits are dropped. */
	public static TextColor fromRgb(int rgb) {
		return new TextColor(rgb, null);
	}

	public int getValue() {
		return value;
	}

	/** The legacy name, or "#RRGGBB". */
	public String serialize() {
		return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextColor other && other.value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return serialize();
	}
}
