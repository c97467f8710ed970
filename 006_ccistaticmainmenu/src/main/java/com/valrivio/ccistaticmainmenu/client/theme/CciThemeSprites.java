/*
 * Collects the resource locations used by the themed menu's background grid, belt rails, corners,
 * panel, buttons and icons, together with the pixel sizes of the grid, belt, corner and orb
 * images. Plain texture files go through tex, which adds the textures/gui/ prefix, while sprite
 * keeps the bare path. Belt scrolling is described by a period and a speed kept next to the belt
 * sizes.
 */
package com.valrivio.ccistaticmainmenu.client.theme;

import net.minecraft.resources.ResourceLocation;

public final class CciThemeSprites {
    /**
     * Namespace for every location here; it selects the assets/<namespace>/ directory, so every
     * referenced file must live under it.
     */
    private static final String NS = "cci_static_mainmenu";

    /** Void / blueprint background grid. */
    public static final ResourceLocation VOID_PERFECT_GRID = tex("backgrounds/void_perfect_square_orange_grid.png");

    /** Top rail — moves right */
    public static final ResourceLocation BELT_TOP = tex("layers/belts/thin_old_belt_top_move_right.png");
    /** Right rail — moves down */
    public static final ResourceLocation BELT_RIGHT = tex("layers/belts/thin_old_belt_right_move_down.png");
    /** Bottom rail — moves left */
    public static final ResourceLocation BELT_BOTTOM = tex("layers/belts/thin_old_belt_bottom_move_left.png");
    /** Left rail — moves up */
    public static final ResourceLocation BELT_LEFT = tex("layers/belts/thin_old_belt_left_move_up.png");

    /**
     * Corner pieces are 28 px (CORNER_SIZE), the same as BELT_THICKNESS.
     */
    public static final ResourceLocation CORNER_TL = tex("layers/belts/thin_black_orange_corner_tl.png");
    public static final ResourceLocation CORNER_TR = tex("layers/belts/thin_black_orange_corner_tr.png");
    public static final ResourceLocation CORNER_BL = tex("layers/belts/thin_black_orange_corner_bl.png");
    public static final ResourceLocation CORNER_BR = tex("layers/belts/thin_black_orange_corner_br.png");

    /**
     * Sprite path, so unlike the tex entries it carries no directory prefix and no .png extension.
     */
    public static final ResourceLocation PANEL_MINIMAL = sprite("panel/minimal_dark_orange_panel");

    public static final ResourceLocation BLUR_ORB = tex("effects/blur_orb.png");
    /**
     * Edge length in pixels of the blur orb image.
     */
    public static final int BLUR_ORB_SIZE = 128;

    /**
     * Five states for the standard button and, below, five for the primary style, all addressed as
     * sprites.
     */
    public static final ResourceLocation BTN_NORMAL = sprite("button/normal");
    public static final ResourceLocation BTN_HOVER = sprite("button/hover");
    public static final ResourceLocation BTN_PRESSED = sprite("button/pressed");
    public static final ResourceLocation BTN_DISABLED = sprite("button/disabled");
    public static final ResourceLocation BTN_FOCUS = sprite("button/focus");

    public static final ResourceLocation BTN_PRIMARY_NORMAL = sprite("button/primary_normal");
    public static final ResourceLocation BTN_PRIMARY_HOVER = sprite("button/primary_hover");
    public static final ResourceLocation BTN_PRIMARY_PRESSED = sprite("button/primary_pressed");
    public static final ResourceLocation BTN_PRIMARY_DISABLED = sprite("button/primary_disabled");
    public static final ResourceLocation BTN_PRIMARY_FOCUS = sprite("button/primary_focus");

    /**
     * Each glyph is a sprite; only the server icon has a gray variant.
     */
    public static final ResourceLocation GLYPH_SERVER = sprite("icons/main_exact_server");
    public static final ResourceLocation GLYPH_SERVER_GRAY = sprite("icons/main_exact_server_gray");
    public static final ResourceLocation GLYPH_SINGLEPLAYER = sprite("icons/main_exact_singleplayer");
    public static final ResourceLocation GLYPH_MULTIPLAYER = sprite("icons/main_exact_multiplayer");
    public static final ResourceLocation GLYPH_MODS = sprite("icons/main_exact_mods");
    public static final ResourceLocation GLYPH_OPTIONS = sprite("icons/main_exact_options");
    public static final ResourceLocation GLYPH_QUIT = sprite("icons/main_exact_quit_fixed_power");

    /**
     * Dimensions of the background grid texture.
     */
    public static final int VOID_GRID_W = 1024;
    public static final int VOID_GRID_H = 1024;
    /**
     * Belt thickness equals the short side of both belt textures (28), and the corners use the
     * same size.
     */
    public static final int BELT_THICKNESS = 28;
    public static final int CORNER_SIZE = 28;

    /** Horizontal belt texture size. */
    public static final int BELT_H_TEX_W = 288;
    /**
     * At 28 this height matches BELT_THICKNESS, and the vertical texture below has the same sides
     * swapped: 28 wide and 288 tall.
     */
    public static final int BELT_H_TEX_H = 28;

    /** Vertical belt texture size. */
    public static final int BELT_V_TEX_W = 28;
    /**
     * 288 equals the horizontal width that BELT_PHASE_MOD copies, so one scroll period covers a
     * full tile in either direction; at the scroll speed of 24, a period repeats every 12 time
     * units.
     */
    public static final int BELT_V_TEX_H = 288;

    /** Tile repeat period for belt scrolling. */
    public static final int BELT_PHASE_MOD = BELT_H_TEX_W;

    /** Belt scroll speed. */
    public static final float BELT_SCROLL_SPEED = 24F;

    private CciThemeSprites() {
    }

    public static ResourceLocation tex(String path) {
        // fromNamespaceAndPath validates the path, so a character not allowed in resource
        // locations throws while these static fields initialize, and the class fails to load.
        return ResourceLocation.fromNamespaceAndPath(NS, "textures/gui/" + path);
    }

    /**
     * Passes the path through unchanged, with no prefix or extension added.
     */
    public static ResourceLocation sprite(String path) {
        return ResourceLocation.fromNamespaceAndPath(NS, path);
    }
}
