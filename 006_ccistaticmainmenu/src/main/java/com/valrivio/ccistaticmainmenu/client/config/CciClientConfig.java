/*
 * Declares the client-side menu options as a NeoForge config spec and turns them into the yes/no
 * answers the renderers ask for. A static initializer defines every value under four sections
 * (server, branding, main_menu_buttons, cci_menu) and then builds them into SPEC, so each value
 * field is set once, when the class loads. The helper methods read the live values on every call
 * rather than caching them. They layer reduced motion over the per-feature toggles, so a changed
 * setting takes effect on the next query.
 */
package com.valrivio.ccistaticmainmenu.client.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CciClientConfig {
    /**
     * Built from the same builder as every value below, after all of them are defined, so it
     * covers the whole set.
     */
    public static final ModConfigSpec SPEC;

    /**
     * These constants also serve as the define defaults further down, so changing one changes what
     * a fresh config file receives.
     */
    public static final String DEFAULT_SERVER_NAME = "Create: Capital Industries";
    public static final String DEFAULT_SERVER_ADDRESS = "play.blockworks.example";

    public static final ModConfigSpec.BooleanValue ANIMATED_BACKGROUND;
    public static final ModConfigSpec.EnumValue<AnimationLevel> BACKGROUND_DETAIL;
    public static final ModConfigSpec.EnumValue<AnimationLevel> BUTTON_ANIMATIONS;
    public static final ModConfigSpec.BooleanValue PARALLAX;
    public static final ModConfigSpec.BooleanValue REDUCED_MOTION;

    public static final ModConfigSpec.BooleanValue SHOW_MARKET_TICKER;
    public static final ModConfigSpec.BooleanValue SHOW_SERVER_STATUS;

    public static final ModConfigSpec.BooleanValue SERVER_JOIN_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> SERVER_NAME;
    public static final ModConfigSpec.ConfigValue<String> SERVER_ADDRESS;

    public static final ModConfigSpec.ConfigValue<String> SEASON_LABEL;

    public static final ModConfigSpec.BooleanValue SHOW_SINGLEPLAYER;
    public static final ModConfigSpec.BooleanValue SHOW_MULTIPLAYER;

    /**
     * Stored in the config file by constant name, so renaming or removing a constant changes which
     * values a saved file may hold; the constants run from least to most motion.
     */
    public enum AnimationLevel {
        OFF,
        LOW,
        FULL
    }

    static {
        // Each push opens a nested section named by its key, and the matching pop closes it; an
        // unbalanced push would nest the following sections inside it.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("server");
        SERVER_JOIN_ENABLED = b.comment("Show the Join Server button on the main menu.")
                .define("enabled", true);
        SERVER_NAME = b.comment("Display name for the configured CCI server in the multiplayer list.")
                .define("name", DEFAULT_SERVER_NAME);
        SERVER_ADDRESS = b.comment("Server address: host, host:port, IPv4, or domain:port. Default port is 25565 when omitted.")
                .define("address", DEFAULT_SERVER_ADDRESS);
        b.pop();

        b.push("branding");
        SEASON_LABEL = b.comment("Season line under the Capital Industries title (e.g. Season 3, Season 4).")
                .define("seasonLabel", "Season 3");
        b.pop();

        b.push("main_menu_buttons");
        SHOW_SINGLEPLAYER = b.comment("Show the Singleplayer button on the main menu.")
                .define("showSingleplayer", false);
        SHOW_MULTIPLAYER = b.comment("Show the Multiplayer button on the main menu.")
                .define("showMultiplayer", false);
        b.pop();

        b.push("cci_menu");
        ANIMATED_BACKGROUND = b.comment("Enable animated main menu background layers.")
                .define("animatedBackground", true);
        BACKGROUND_DETAIL = b.comment("Background animation detail: off, low, or full.")
                .defineEnum("backgroundDetail", AnimationLevel.FULL);
        BUTTON_ANIMATIONS = b.comment("Button motion detail: off, reduced, or full.")
                .defineEnum("buttonAnimations", AnimationLevel.FULL);
        PARALLAX = b.comment("Enable slow parallax on blueprint grid.")
                .define("parallax", true);
        REDUCED_MOTION = b.comment("Minimize motion; overrides other animation toggles.")
                .define("reducedMotion", false);
        SHOW_MARKET_TICKER = b.comment("Show market ticker below logo.")
                .define("showMarketTicker", true);
        SHOW_SERVER_STATUS = b.comment("Show server status card (ping resolved off render thread).")
                .define("showServerStatus", true);
        b.pop();

        SPEC = b.build();
    }

    private CciClientConfig() {
    }

    /**
     * Reduced motion acts as a master switch: every motion helper below starts from this result,
     * so turning it on makes all of them false whatever the other settings say.
     */
    public static boolean motionAllowed() {
        return !REDUCED_MOTION.get();
    }

    /**
     * Needs the animated-background toggle on and a detail level other than OFF; for example, LOW
     * with the toggle on gives true here but false from fullBackgroundMotion.
     */
    public static boolean backgroundMotion() {
        if (!motionAllowed()) {
            return false;
        }
        return ANIMATED_BACKGROUND.get() && BACKGROUND_DETAIL.get() != AnimationLevel.OFF;
    }

    public static boolean fullBackgroundMotion() {
        return backgroundMotion() && BACKGROUND_DETAIL.get() == AnimationLevel.FULL;
    }

    /**
     * Depends only on the button animation level, not on the background settings; LOW gives true
     * here and false from fullButtonMotion.
     */
    public static boolean buttonMotion() {
        if (!motionAllowed()) {
            return false;
        }
        return BUTTON_ANIMATIONS.get() != AnimationLevel.OFF;
    }

    public static boolean fullButtonMotion() {
        return buttonMotion() && BUTTON_ANIMATIONS.get() == AnimationLevel.FULL;
    }

    /**
     * Parallax also requires background motion, so disabling the animated background or setting
     * its detail to OFF suppresses parallax even when its own toggle is on.
     */
    public static boolean parallaxEnabled() {
        return motionAllowed() && PARALLAX.get() && backgroundMotion();
    }

    /**
     * Only surrounding whitespace is removed; an entry of spaces alone becomes an empty string,
     * which is returned as is.
     */
    public static String trimmedServerAddress() {
        return SERVER_ADDRESS.get().trim();
    }

    public static String trimmedServerName() {
        return SERVER_NAME.get().trim();
    }

    public static String trimmedSeasonLabel() {
        return SEASON_LABEL.get().trim();
    }

    /**
     * Slot 0 is the join-server button, 1 is singleplayer and 2 is multiplayer; any other index,
     * negative ones included, is always shown.
     */
    public static boolean showMenuSlot(int slot) {
        return switch (slot) {
            case 0 -> SERVER_JOIN_ENABLED.get();
            case 1 -> SHOW_SINGLEPLAYER.get();
            case 2 -> SHOW_MULTIPLAYER.get();
            default -> true;
        };
    }
}
