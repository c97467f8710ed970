// Stand-in for Minecraft's PlainTextContents: literal text.
package net.minecraft.network.chat.contents;

import java.util.function.BiConsumer;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.Style;

/**
 * Here the literal text is this record itself, while in the game PlainTextContents is an interface
 * whose literal text lives in a nested record.
 */
public record PlainTextContents(String text) implements ComponentContents {
	public static final PlainTextContents EMPTY = new PlainTextContents("");

	public static PlainTextContents create(String text) {
		return text.isEmpty() ? EMPTY : new PlainTextContents(text);
	}

	@Override
	public void visit(Style style, BiConsumer<Style, String> out) {
		if (!text.isEmpty()) {
			out.accept(style, text);
		}
	}
}
