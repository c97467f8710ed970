// Stand-in for Minecraft's Font: fixed metrics (6 units a character, 9 a line), word splitting.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	/**
	 * Every code point is 6 wide here; Minecraft's font gives each glyph its own width.
	 */
	public static final int CHAR_WIDTH = 6;
	public final int lineHeight = 9;

	public int width(String text) {
		return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
	}

	public int width(Component text) {
		return width(text.getString());
	}

	public int width(FormattedCharSequence text) {
		return width(text.plainText());
	}

	/** The longest prefix of the text that fits the width. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		int chars = Math.max(0, maxWidth / CHAR_WIDTH);
		return text.length() <= chars ? text : text.substring(0, chars);
	}

	/** Splits at spaces into lines no wider than the width (a longer word is cut). */
	public List<FormattedCharSequence> split(Component text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String line : splitPlain(text.getString(), maxWidth)) {
			lines.add(Component.literal(line).withStyle(text.getStyle()).getVisualOrderText());
		}
		return lines;
	}

	static List<String> splitPlain(String text, int maxWidth) {
		int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
		List<String> lines = new ArrayList<>();
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				while (word.length() > perLine) {
					if (line.length() > 0) {
						lines.add(line.toString());
						line.setLength(0);
					}
					lines.add(word.substring(0, perLine));
					word = word.substring(perLine);
				}
				if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
					lines.add(line.toString());
					line.setLength(0);
				}
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
			}
			lines.add(line.toString());
		}
		return lines;
	}
}
