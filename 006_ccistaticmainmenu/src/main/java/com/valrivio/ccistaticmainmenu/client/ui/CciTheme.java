/*
 * Central palette and tuning constants for the CCI main menu, shared as static finals by the menu
 * code. Colours are packed 0xAARRGGBB ints with alpha in the top byte, the form CciTitleRaster
 * hands to java.awt.Color with alpha enabled. CciTitleRaster hashes ORANGE_PRIMARY, TEXT_OFF_WHITE
 * and TEXT_MUTED into its cache key, so editing any of them rebuilds the title texture on its next
 * check.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

public final class CciTheme {

    public static final int BACKGROUND_DARK = 0xFF0D0B0A;

    public static final int SCRIM_DARK = 0xC0100C0A;

    public static final int PANEL_DARK = 0xCC1A1614;

    public static final int PANEL_GLASS = 0x991E1A18;

    public static final int ORANGE_PRIMARY = 0xFFE87820;

    public static final int ORANGE_BRIGHT = 0xFFFF9A3C;

    public static final int ORANGE_GLOW = 0x40FF9A3C;

    /**
     * Aliases ORANGE_PRIMARY, so editing that constant also recolours this border.
     */
    public static final int BORDER_ORANGE = ORANGE_PRIMARY;

    public static final int BORDER_ORANGE_SOFT = 0x66E87820;

    public static final int HOVER_AMBER = 0xFFF07830;
    public static final int HOVER_AMBER_BRIGHT = 0xFFFF8C38;
    public static final int HOVER_AMBER_GLOW = 0x88F07830;

    /**
     * Same alias pattern: the primary button fill follows ORANGE_PRIMARY rather than holding its
     * own value.
     */
    public static final int BTN_PRIMARY_FILL = ORANGE_PRIMARY;
    public static final int BTN_PRIMARY_FILL_PRESSED = 0xFFC86818;
    public static final int BTN_PRIMARY_FILL_TOP = 0xFFFF9A3C;
    public static final int BTN_PRIMARY_BORDER = 0xFFFF9A3C;
    public static final int BTN_PRIMARY_GLOW = 0xFFFFA048;
    public static final int BTN_PRIMARY_GLOW_HOT = 0xFFFFB86A;

    public static final int BTN_FILL = 0xE61A1C22;
    public static final int BTN_FILL_TOP = 0xFF2A2C34;
    public static final int BTN_BORDER = 0xFF8A909A;
    public static final int BTN_BORDER_SOFT = 0x668A909A;

    public static final int BTN_SHADOW = 0x88000000;

    public static final int GOLD_CREATE = 0xFF9A9088;

    /**
     * In the title raster, TEXT_OFF_WHITE colours the "Capital" line, ORANGE_PRIMARY colours
     * "Industries" and the season label, and TEXT_MUTED colours the Minecraft version line.
     */
    public static final int TEXT_OFF_WHITE = 0xFFF0ECE6;
    public static final int TEXT_MUTED = 0xFF9A9AA2;
    public static final int TEXT_DISABLED = 0xFF555555;
    public static final int TEXT_DARK = 0xFF1A1008;
    public static final int TEXT_PRIMARY = 0xFFF8F4EE;
    public static final int ICON_PRIMARY = 0xFFF0ECE6;

    public static final int POSITIVE = 0xFF6AB84A;
    public static final int ERROR = 0xFFE04848;

    public static final int SHADOW = 0x90000000;

    public static final float BUTTON_RADIUS_FRAC = 0.25f;

    public static final int HOVER_LIFT_PX = 2;
    public static final float HOVER_SCALE = 1.0f;
    public static final float PRESS_SCALE = 0.99f;

    public static final int ICON_SLIDE_PX = 2;

    public static final long HOVER_MS = 130;
    public static final long PRESS_MS = 80;
    public static final long RELEASE_MS = 140;
    public static final long BG_FADE_MS = 300;
    public static final long TITLE_FADE_MS = 420;
    public static final long BUTTON_SLIDE_MS = 280;

    public static final float GRID_OPACITY = 0.06f;

    public static final float TITLE_SCALE_CREATE = 2.05f;
    public static final float TITLE_SCALE_CAPITAL = 4.40f;
    public static final float TITLE_SCALE_SUBTITLE = 1.35f;

    public static final int CONTENT_MARGIN = 28;

    public static final int MAX_CONTENT_WIDTH = 1280;

    /**
     * Private constructor keeps this holder of constants from being instantiated.
     */
    private CciTheme() {
    }
}
