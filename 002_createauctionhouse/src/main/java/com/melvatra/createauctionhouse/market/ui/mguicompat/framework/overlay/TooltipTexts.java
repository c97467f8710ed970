package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Small helpers shared by the tooltip paths. */
public final class TooltipTexts {

    private TooltipTexts() {
    }

    /** Null, empty or whitespace-only text shows no tooltip. */
    public static boolean isBlank(Component text) {
        // getString flattens all siblings, so a component made only of spaces counts as blank.
        return text == null || text.getString().isBlank();
    }

    /** Folds lines into one component separated by line breaks, which the tooltip wraps on. */
    public static Component joinLines(List<Component> lines) {
        // Null or empty input gives an empty component.
        MutableComponent out = Component.empty();
        if (lines == null) {
            return out;
        }
        boolean first = true;
        for (Component line : lines) {
            // Null lines are skipped without leaving an empty line behind.
            if (line == null) {
                continue;
            }
            // Breaks go only between lines, never after the last one.
            if (!first) {
                out.append("\n");
            }
            out.append(line);
            first = false;
        }
        return out;
    }
}
