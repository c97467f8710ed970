package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text;

import net.minecraft.network.chat.Component;

/**
 * ASCII-safe glyphs for GUI labels.
 */
public final class UiGlyphs {

    /** Right-pointing caret for collapsed rows. */
    public static final String CARET_RIGHT = ">";

    /** Left-pointing caret. */
    public static final String CARET_LEFT = "<";

    /** Expanded-row / closed-dropdown caret (down). */
    public static final String CARET_DOWN = "v";

    /** Open-dropdown caret (up). */
    public static final String CARET_UP = "^";

    /** List bullet / minus separator (ASCII-safe, not U+2022). */
    public static final String BULLET = "-";

    /** Checked checkbox cell. */
    public static final String CHECK_ON = "x";

    /** ASCII stand-in for an em dash. */
    public static final String EM_DASH = "-";

    /** Truncation ellipsis. */
    public static final String ELLIPSIS = "...";

    /** Label for unlimited values. */
    public static final String UNLIMITED = "inf";

    private UiGlyphs() {
    }

    /**
     * Accepts the ASCII check mark, "true" and the Unicode check mark, so both old and new cell
     * values read as checked.
     */
    public static boolean isCheckOn(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        return CHECK_ON.equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "\u2713".equals(value);
    }

    /** Inline expand/collapse marker. */
    public static String expandCaret(boolean expanded) {
        return expanded ? CARET_DOWN : CARET_RIGHT;
    }

    /** Caret for dropdown buttons. */
    public static String dropdownCaret(boolean open) {
        // Closed dropdowns share the down caret with expanded rows.
        return open ? CARET_UP : CARET_DOWN;
    }

    public static Component caretComponent(boolean expanded) {
        return Component.literal(expandCaret(expanded));
    }

    public static Component dropdownCaretComponent(boolean open) {
        return Component.literal(dropdownCaret(open));
    }
}
