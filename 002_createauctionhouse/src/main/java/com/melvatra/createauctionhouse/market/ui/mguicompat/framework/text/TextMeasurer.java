/*
 * Measures component widths, remembering each result by the component's plain string, and trims
 * strings to a pixel width with "..." appended. TextMeasureService uses it for its single-line
 * widths and all ellipsizing.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Component-level measurement cache keyed by plain string.
 */
public final class TextMeasurer {
    private final Font font;
    private final Map<String, Integer> cache = new HashMap<>();

    public TextMeasurer(Font font) {
        this.font = font;
    }

    public int width(Component text) {
        String key = text.getString();
        return cache.computeIfAbsent(key, k -> font.width(text));
    }

    public String ellipsize(Component text, int maxWidth) {
        String s = text.getString();
        if (font.width(s) <= maxWidth) {
            return s;
        }
        String ell = UiGlyphs.ELLIPSIS;
        int ellW = font.width(ell);
        int end = s.length();
        // Characters are removed from the end until prefix plus "..." fits, all measured uncached.
        // If nothing fits, end reaches 0 and "..." alone is returned, even if it is wider than
        // maxWidth.
        while (end > 0 && font.width(s.substring(0, end)) + ellW > maxWidth) {
            end--;
        }
        return end <= 0 ? ell : s.substring(0, end) + ell;
    }
}
