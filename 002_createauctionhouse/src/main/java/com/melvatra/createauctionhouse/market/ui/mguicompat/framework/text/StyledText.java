package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** Reads the colours a styled component carries, for paths that draw or flatten it. */
public final class StyledText {

    private StyledText() {
    }

    /** True when any piece of the text has its own colour. */
    public static boolean hasCustomColor(Component text) {
        if (text == null) {
            return false;
        }
        // A one-element array stands in for a flag because the lambda may only capture effectively
        // final locals.
        boolean[] found = {false};
        text.visit((style, piece) -> {
            if (style.getColor() != null && !piece.isEmpty()) {
                found[0] = true;
            }
            // Returning empty keeps the visit going over every piece; a present value would stop
            // it at the first colour found.
            return Optional.empty();
        }, Style.EMPTY);
        return found[0];
    }

    /**
     * Opaque ARGB of the colour covering the most characters; uncoloured pieces count for the
     * fallback, which also wins a tie with the first colour seen.
     */
    public static int dominantArgb(Component text, int fallbackArgb) {
        if (text == null) {
            return fallbackArgb;
        }
        // Insertion order is kept so that, with the strict comparison below, the first colour seen
        // wins a tie among colours.
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        text.visit((style, piece) -> {
            TextColor color = style.getColor();
            // TextColor holds RGB only, so the alpha byte is forced to opaque: 0x55FF55 becomes
            // 0xFF55FF55.
            int argb = color == null ? fallbackArgb : 0xFF000000 | color.getValue();
            counts.merge(argb, piece.length(), Integer::sum);
            return Optional.empty();
        }, Style.EMPTY);
        int best = fallbackArgb;
        // Starting from the fallback's own count with a strict greater-than means the fallback
        // keeps any tie.
        int bestCount = counts.getOrDefault(fallbackArgb, 0);
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            if (e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }
}
