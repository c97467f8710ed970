/*
 * Measured text layout: pixel size, line height and count, the kept lines, and the string to draw.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text;

import java.util.List;

public record TextLayoutMetrics(int width, int height, int lineHeight, int lineCount, List<String> lines,
        String drawText) {

    public static TextLayoutMetrics empty() {
        return new TextLayoutMetrics(0, 0, 9, 0, List.of(), "");
    }
}
