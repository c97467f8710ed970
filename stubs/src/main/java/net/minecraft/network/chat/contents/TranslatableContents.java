// Stand-in for Minecraft's TranslatableContents: a translation key plus %s arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
	private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
	private final String key;
	private final String fallback;
	private final Object[] args;

	public TranslatableContents(String key, String fallback, Object[] args) {
		this.key = key;
		this.fallback = fallback;
		this.args = args;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Looks the key up (unknown keys show the fallback, else the key) and fills in %s, %N$s and %%.
	 * A malformed pattern or a missing argument shows the translated text as is, as the game does.
	 */
	@Override
	public void visit(Style style, BiConsumer<Style, String> out) {
		String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
		// The pattern is split again on every visit, while Minecraft caches the split per
		// language.
		List<Object> parts = split(format);
		if (parts == null) {
			out.accept(style, format);
			return;
		}
		for (Object part : parts) {
			if (part instanceof Component c) {
				c.visit(style, out);
			} else if (!((String) part).isEmpty()) {
				out.accept(style, (String) part);
			}
		}
	}

	/** The text pieces and argument components in order, or null if the pattern does not fit the args. */
	private List<Object> split(String format) {
		List<Object> parts = new ArrayList<>();
		Matcher m = FORMAT.matcher(format);
		int last = 0;
		int next = 0;
		while (m.find()) {
			parts.add(format.substring(last, m.start()));
			last = m.end();
			String conversion = m.group(2);
			if (conversion.equals("%") && m.group(1) == null) {
				parts.add("%");
				continue;
			}
			if (!conversion.equals("s")) {
				return null;
			}
			int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
			if (index < 0 || index >= args.length) {
				return null;
			}
			Object arg = args[index];
			parts.add(arg instanceof Component c ? c : String.valueOf(arg));
		}
		parts.add(format.substring(last));
		return parts;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, fallback) * 31 + Arrays.hashCode(args);
	}

	@Override
	public String toString() {
		return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
	}
}
