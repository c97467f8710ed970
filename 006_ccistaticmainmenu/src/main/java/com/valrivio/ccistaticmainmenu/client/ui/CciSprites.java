/*
 * Re-exports sprite ids from CciThemeSprites under UI-facing names, so UI code can refer to this
 * holder. The glyph sprites are exposed with an ICON_ prefix, and the rail panel maps to the
 * minimal panel sprite. The class holds only constants and cannot be instantiated.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import com.valrivio.ccistaticmainmenu.client.theme.CciThemeSprites;

import net.minecraft.resources.ResourceLocation;

public final class CciSprites {
    public static final ResourceLocation BTN_NORMAL = CciThemeSprites.BTN_NORMAL;
    public static final ResourceLocation BTN_HOVER = CciThemeSprites.BTN_HOVER;
    public static final ResourceLocation BTN_PRESSED = CciThemeSprites.BTN_PRESSED;
    public static final ResourceLocation BTN_DISABLED = CciThemeSprites.BTN_DISABLED;
    public static final ResourceLocation BTN_FOCUS = CciThemeSprites.BTN_FOCUS;

    /**
     * PANEL_RAIL points at PANEL_MINIMAL.
     */
    public static final ResourceLocation PANEL_RAIL = CciThemeSprites.PANEL_MINIMAL;

    /**
     * ICON_SERVER and ICON_SERVER_GRAY point at separate glyph sprites.
     */
    public static final ResourceLocation ICON_SERVER = CciThemeSprites.GLYPH_SERVER;
    public static final ResourceLocation ICON_SERVER_GRAY = CciThemeSprites.GLYPH_SERVER_GRAY;
    public static final ResourceLocation ICON_SINGLEPLAYER = CciThemeSprites.GLYPH_SINGLEPLAYER;
    public static final ResourceLocation ICON_MULTIPLAYER = CciThemeSprites.GLYPH_MULTIPLAYER;
    public static final ResourceLocation ICON_MODS = CciThemeSprites.GLYPH_MODS;
    public static final ResourceLocation ICON_OPTIONS = CciThemeSprites.GLYPH_OPTIONS;
    public static final ResourceLocation ICON_QUIT = CciThemeSprites.GLYPH_QUIT;

    private CciSprites() {
    }
}
