// Stand-in for Minecraft's Style: an immutable color plus bold/italic/underline/strikethrough/obfuscated flags (null = inherit).
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * Holds only a color and the five flags; the game's Style also carries click and hover events,
 * insertion text and a font, which its applyTo merges as well.
 */
public final class Style {
	public static final Style EMPTY = new Style(null, null, null, null, null, null);

	private final TextColor color;
	private final Boolean bold;
	private final Boolean italic;
	private final Boolean underlined;
	private final Boolean strikethrough;
	private final Boolean obfuscated;

	private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
	}

	public TextColor getColor() {
		return color;
	}

	public boolean isEmpty() {
		return equals(EMPTY);
	}

	public Style withColor(TextColor color) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	public Style withColor(ChatFormatting format) {
		return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
	}

	public Style withColor(int rgb) {
		return withColor(TextColor.fromRgb(rgb));
	}

	public Style withBold(Boolean bold) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	public Style withItalic(Boolean italic) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	public Style withUnderlined(Boolean underlined) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	public Style withStrikethrough(Boolean strikethrough) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	public Style withObfuscated(Boolean obfuscated) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	/** Sets the color for a color format, turns on a text format, clears everything for RESET. */
	public Style applyFormat(ChatFormatting format) {
		return switch (format) {
			case OBFUSCATED -> withObfuscated(true);
			case BOLD -> withBold(true);
			case STRIKETHROUGH -> withStrikethrough(true);
			case UNDERLINE -> withUnderlined(true);
			case ITALIC -> withItalic(true);
			case RESET -> EMPTY;
			default -> withColor(format);
		};
	}

	public Style applyFormats(ChatFormatting... formats) {
		Style out = this;
		for (ChatFormatting f : formats) {
			out = out.applyFormat(f);
		}
		return out;
	}

	/** This style with every unset field taken from parent. */
	public Style applyTo(Style parent) {
		if (this == EMPTY) {
			return parent;
		}
		if (parent == EMPTY) {
			return this;
		}
		return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
				italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
				strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic)
				&& Objects.equals(s.underlined, underlined) && Objects.equals(s.strikethrough, strikethrough) && Objects.equals(s.obfuscated, obfuscated);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	@Override
	public String toString() {
		return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
				+ ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
	}
}
