package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text;

/**
 * Declarative text layout mode.
 */
public enum TextMode {
    /** One line; clip at node width. */
    SINGLE_LINE_CLIP,
    /** One line; append ellipsis when wider than allotted width. */
    SINGLE_LINE_ELLIPSIS,
    /** Wrap into lines within allotted width. */
    MULTI_LINE_WRAP,
    /** Wrap up to a max line count; truncate with ellipsis on last line. */
    MULTI_LINE_MAX_LINES_ELLIPSIS
}
