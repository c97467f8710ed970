/*
 * Defines the bundled palettes as constant Theme instances that ModernGuiThemeHooks maps the
 * non-DEFAULT presets to. Colors are packed 0xAARRGGBB, the same layout Theme.withAlpha assumes,
 * in record order from backdrop to plotCrosshair, followed by the small and medium corner radii.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme;

/**
 * Built-in palettes.
 * Alpha channel participates in every color used for backgrounds and panels.
 */
public final class Themes {
    private Themes() {}
    /**
     * Backdrop alpha D0 (208 of 255) and panel alpha E8 keep the surfaces translucent, while the
     * text and accent colors are fully opaque; corner radii are 3 and 8.
     */
    public static final Theme MODERN = new Theme(
            0xD0101218,
            0xE8181C24,
            0xF0222630,
            0xFF3A4152,
            0x662A3140,
            0xFF5B8CFF,
            0xFF7AA3FF,
            0xFFFF5B6A,
            0xFF4CD964,
            0xFFE8ECF5,
            0xFF9AA3B5,
            0xFF5C6578,
            0x33252A35,
            0x221A2030,
            0xFF4C5468,
            0xFF7FE0FF,
            0xFFFFB86B,
            0x66FFFFFF,
            3,
            8
    );

    /**
     * Nearly opaque surfaces (alpha F0 to F8) and tighter corner radii, 2 and 6, than the other
     * palettes, which use 3 and 8.
     */
    public static final Theme DARK = new Theme(
            0xF0050608,
            0xF00A0B0E,
            0xF8121318,
            0xFF24262C,
            0x44181A20,
            0xFF6A7A8C,
            0xFF8A98A8,
            0xFFB84A52,
            0xFF3D6A4A,
            0xFFC8CCD4,
            0xFF7A8088,
            0xFF484C54,
            0x22101014,
            0x1608080C,
            0xFF50545C,
            0xFF6A8AA0,
            0xFF908878,
            0x44FFFFFF,
            2,
            6
    );

    /**
     * Light surfaces paired with dark text, so the crosshair guide is translucent black
     * (0x66000000) rather than white.
     */
    public static final Theme SKY = new Theme(
            0xE8F2F4F8,
            0xF0FFFFFF,
            0xFFF7F9FC,
            0xFFCFD6E3,
            0x66B8C0D4,
            0xFF2F6BFF,
            0xFF5588FF,
            0xFFD93025,
            0xFF1F9D55,
            0xFF1B2233,
            0xFF4B5568,
            0xFF8A93A5,
            0x33C5CEDE,
            0x22B0BACD,
            0xFF6E778A,
            0xFF0077BE,
            0xFFE07020,
            0x66000000,
            3,
            8
    );

    /**
     * Reuses MODERN's danger color 0xFFFF5B6A, its crosshair 0x66FFFFFF and its corner radii 3 and
     * 8.
     */
    public static final Theme FOREST = new Theme(
            0xE0121814,
            0xF01A2420,
            0xF8243028,
            0xFF3A4A42,
            0x552A3830,
            0xFF3EB489,
            0xFF5CD4A8,
            0xFFFF5B6A,
            0xFF5CB85C,
            0xFFE4F0EA,
            0xFF9AB0A4,
            0xFF5C7064,
            0x3318201C,
            0x22141816,
            0xFF5A6A3A,
            0xFF4EC9B0,
            0xFFD4C896,
            0x66FFFFFF,
            3,
            8
    );

    /**
     * Its crosshair 0x66000000 matches SKY's translucent black, whereas MODERN, DARK and FOREST
     * use translucent white.
     */
    public static final Theme AMBER = new Theme(
            0xE0181410,
            0xF0221E18,
            0xF02C2820,
            0xFF4A4238,
            0x55383228,
            0xFFE8A020,
            0xFFFFC040,
            0xFFFF5058,
            0xFF58B868,
            0xFFF0E8DC,
            0xFFB0A090,
            0xFF706858,
            0x33282018,
            0x221C1810,
            0xFF786858,
            0xFFFFA040,
            0xFFFF7860,
            0x66000000,
            3,
            8
    );

    /** Legacy aliases for older palette names. */
    @Deprecated public static final Theme DARK_GLASS = MODERN;

    /**
     * Refers to the same instance as SKY, so identity comparisons give the same result for either
     * name.
     */
    @Deprecated public static final Theme LIGHT_SOFT = SKY;
}
