/*
 * Pairs a widget with a minimum-height LayoutDim and a flex weight. The of factories set flex to
 * 0, and the flex factories reject zero or negative weights with IllegalArgumentException.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

/**
 * {@link VBox} 直接格的 builder 物件。
 * 高度走 {@link LayoutDim}，{@code flex==0} 固定、{@code flex>0} 按比例餘量分配。
 */
public record LayoutCell(Widget widget, LayoutDim minHeight, double flex) {

    public static LayoutCell of(Widget widget, LayoutDim minHeight) {
        return new LayoutCell(widget, minHeight, 0);
    }

    public static LayoutCell flex(Widget widget, LayoutDim minHeight, double flex) {
        // Only the factories check the weight; the record constructor stores any value.
        if (flex <= 0) {
            throw new IllegalArgumentException("flex must be positive");
        }
        return new LayoutCell(widget, minHeight, flex);
    }

    /** 遷移便利。 */
    @Deprecated(since = "0.2.0")
    public static LayoutCell of(Widget widget, int minHeightPixels) {
        // The int overloads wrap the pixel count in LayoutDim.fixedPixels instead of a scaled
        // design value.
        return new LayoutCell(widget, LayoutDim.fixedPixels(minHeightPixels), 0);
    }

    /** 遷移便利。 */
    @Deprecated(since = "0.2.0")
    public static LayoutCell flex(Widget widget, int minHeightPixels, double flex) {
        if (flex <= 0) {
            throw new IllegalArgumentException("flex must be positive");
        }
        return new LayoutCell(widget, LayoutDim.fixedPixels(minHeightPixels), flex);
    }
}
