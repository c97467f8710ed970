/*
 * Categories of layout problem, several of which LayoutPass reports during validation.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

public enum LayoutViolationType {
    RENDER_BEFORE_LAYOUT,
    EMPTY_BOUNDS_VISIBLE,
    NEGATIVE_SIZE,
    CHILD_OUTSIDE_PARENT,
    SIBLING_OVERLAP,
    TEXT_OVERFLOW,
    UNCLIPPED_OVERFLOW,
    SCROLL_CHILD_INVALID,
    ABSOLUTE_LAYOUT_PRODUCTION,
    MEASURED_EXCEEDS_ASSIGNED,
    DUPLICATE_ID
}
