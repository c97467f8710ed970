// Stand-in for Minecraft's FormattedCharSequence: text handed out one styled code point at a time.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
	FormattedCharSequence EMPTY = sink -> true;

	/** Receives one code point; return false to stop. (Minecraft's FormattedCharSink.) */
	@FunctionalInterface
	interface Sink {
		boolean accept(int index, Style style, int codePoint);
	}

	/** Feeds every code point to sink in order; false if the sink stopped early. */
	boolean accept(Sink sink);

	static FormattedCharSequence forward(String text, Style style) {
		return sink -> {
			for (int i = 0; i < text.length(); ) {
				// Lone surrogates reach the sink unchanged; Minecraft's forward turns them into
				// U+FFFD.
				int cp = text.codePointAt(i);
				if (!sink.accept(i, style, cp)) {
					return false;
				}
				i += Character.charCount(cp);
			}
			return true;
		};
	}

	static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
		return sink -> {
			for (FormattedCharSequence part : parts) {
				if (!part.accept(sink)) {
					return false;
				}
			}
			return true;
		};
	}

	/** The component's resolved text with each piece's effective style, fixed at the time of the call. */
	static FormattedCharSequence of(Component component) {
		List<FormattedCharSequence> parts = new ArrayList<>();
		component.visit(Style.EMPTY, (style, text) -> parts.add(forward(text, style)));
		return parts.isEmpty() ? EMPTY : composite(List.copyOf(parts));
	}

	/** The code points as a plain string, for hosts that measure or print the text. */
	default String plainText() {
		StringBuilder sb = new StringBuilder();
		accept((index, style, cp) -> {
			sb.appendCodePoint(cp);
			return true;
		});
		return sb.toString();
	}
}
