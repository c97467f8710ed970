/*
 * Offset of a child within its parent's span. CENTER truncates, so parent 10 and child 5 give 2,
 * and an oversized child gets a negative offset.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

/**
 * Internal layout alignment helpers.
 */
final class LayoutUtil {
    private LayoutUtil() {
    }

    static int alignOffset(Align align, int parent, int child) {
        return switch (align) {
            case START -> 0;
            case CENTER -> (parent - child) / 2;
            case END -> parent - child;
            case STRETCH -> 0;
        };
    }
}
