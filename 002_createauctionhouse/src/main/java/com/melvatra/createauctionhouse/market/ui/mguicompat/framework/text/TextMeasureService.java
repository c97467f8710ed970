/*
 * Turns a component plus width, height and line limits into TextLayoutMetrics for one of the
 * TextMode values. Single-line modes use the caching TextMeasurer for the whole-component width
 * and may ellipsize. Multi-line modes wrap by words via wrap and hardBreak, then cut the result to
 * maxLines and to the lines that fit in maxHeight, adding an ellipsis to the last kept line in the
 * ellipsis mode.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Measures a text node under an explicit {@link TextMode} + constraints.
 */
public final class TextMeasureService {
    private final Font font;
    private final TextMeasurer cache;

    public TextMeasureService(Font font) {
        this.font = font;
        this.cache = new TextMeasurer(font);
    }

    public TextLayoutMetrics measure(Component text, int maxWidth, int maxHeight, TextMode mode, int maxLines) {
        // Zero or negative maxWidth means unconstrained: one full-width line whatever the mode,
        // with no wrapping even if the text holds newlines.
        if (maxWidth <= 0) {
            int w = cache.width(text);
            int lh = font.lineHeight;
            return new TextLayoutMetrics(w, lh, lh, 1, List.of(text.getString()), text.getString());
        }
        return switch (mode) {
            case SINGLE_LINE_CLIP -> singleLine(text, maxWidth, false);
            case SINGLE_LINE_ELLIPSIS -> singleLine(text, maxWidth, true);
            case MULTI_LINE_WRAP -> multiLine(text, maxWidth, maxHeight, maxLines, false);
            case MULTI_LINE_MAX_LINES_ELLIPSIS -> multiLine(text, maxWidth, maxHeight, maxLines, true);
        };
    }

    private TextLayoutMetrics singleLine(Component text, int maxWidth, boolean ellipsis) {
        String s = text.getString();
        int w = cache.width(text);
        int lh = font.lineHeight;
        // In clip mode the reported width is clamped to maxWidth, but drawText keeps the full
        // string.
        if (w <= maxWidth || !ellipsis) {
            return new TextLayoutMetrics(Math.min(w, maxWidth), lh, lh, 1, List.of(s),
                    ellipsis && w > maxWidth ? cache.ellipsize(text, maxWidth) : s);
        }
        // The text is trimmed until its prefix plus "..." fits; the reported width is maxWidth,
        // not the width of the trimmed string.
        String draw = cache.ellipsize(text, maxWidth);
        return new TextLayoutMetrics(maxWidth, lh, lh, 1, List.of(draw), draw);
    }

    private TextLayoutMetrics multiLine(Component text, int maxWidth, int maxHeight, int maxLines, boolean ellipsisLast) {
        String raw = text.getString();
        List<String> lines = wrap(raw, maxWidth);
        // Zero or negative maxLines means no line limit.
        int cap = maxLines > 0 ? maxLines : Integer.MAX_VALUE;
        if (lines.size() > cap) {
            lines = new ArrayList<>(lines.subList(0, cap));
            // Both cuts run in order: if the height cut trims further, the new last line is marked
            // as well.
            if (ellipsisLast && !lines.isEmpty()) {
                int last = lines.size() - 1;
                lines.set(last, ellipsizeTruncated(lines.get(last), maxWidth));
            }
        }
        int lh = font.lineHeight;
        int h = lines.size() * lh;
        if (maxHeight > 0) {
            // Keeps at least one line. With lineHeight 9, maxHeight 20 keeps 2 lines and maxHeight
            // 5 still keeps 1. Wrap mode drops the extra lines with no marker.
            int maxL = Math.max(1, maxHeight / lh);
            if (lines.size() > maxL) {
                lines = new ArrayList<>(lines.subList(0, maxL));
                if (ellipsisLast && !lines.isEmpty()) {
                    int last = lines.size() - 1;
                    lines.set(last, ellipsizeTruncated(lines.get(last), maxWidth));
                }
                h = lines.size() * lh;
            }
        }
        // Per-line widths use the font directly. The result is clamped because a single
        // hard-broken character can be wider than maxWidth.
        int w = 0;
        for (String line : lines) {
            w = Math.max(w, font.width(line));
        }
        String draw = String.join("\n", lines);
        return new TextLayoutMetrics(Math.min(w, maxWidth), h, lh, lines.size(), lines, draw);
    }

    /**
     * Marks a kept line as cut off even when it already fits within maxWidth.
     */
    private String ellipsizeTruncated(String line, int maxWidth) {
        // A kept "Iron ingot" becomes "Iron ingot..." if that fits; otherwise characters are
        // trimmed before the "...".
        String marked = line + UiGlyphs.ELLIPSIS;
        return font.width(marked) <= maxWidth ? marked : cache.ellipsize(Component.literal(marked), maxWidth);
    }

    private List<String> wrap(String raw, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "a\n" gives two lines, the second empty.
        for (String paragraph : raw.split("\n", -1)) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            // Runs of spaces yield empty words, which add extra spaces to the current line while
            // it still fits.
            String[] words = paragraph.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                if (line.isEmpty()) {
                    if (font.width(word) <= maxWidth) {
                        line.append(word);
                    } else {
                        // An overlong word is split into its own lines; the builder stays empty,
                        // so the next word starts a fresh line.
                        hardBreak(word, maxWidth, lines);
                    }
                    continue;
                }
                String trial = line + " " + word;
                if (font.width(trial) <= maxWidth) {
                    line.setLength(0);
                    line.append(trial);
                } else {
                    // The current line is flushed once adding the next word would pass maxWidth.
                    lines.add(line.toString());
                    line.setLength(0);
                    if (font.width(word) <= maxWidth) {
                        line.append(word);
                    } else {
                        hardBreak(word, maxWidth, lines);
                    }
                }
            }
            if (!line.isEmpty()) {
                lines.add(line.toString());
            }
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    private void hardBreak(String word, int maxWidth, List<String> lines) {
        int start = 0;
        while (start < word.length()) {
            int end = start + 1;
            // end grows while the substring fits, so the loop stops one past the last fitting end.
            while (end <= word.length() && font.width(word.substring(start, end)) <= maxWidth) {
                end++;
            }
            // The clamp forces at least one character per piece, so progress is made even when one
            // character is wider than maxWidth. If 3 characters fit, "abcdefg" becomes "abc",
            // "def", "g".
            end = Mth.clamp(end - 1, start + 1, word.length());
            lines.add(word.substring(start, end));
            start = end;
        }
    }
}
