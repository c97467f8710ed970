package com.valrivio.ccistaticmainmenu.client.theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Decides where the menu theme replaces vanilla widget drawing: on menu screens only, never on
 * the screens of play.
 */
public final class CciGlobalScreenTheme {
    private CciGlobalScreenTheme() {
    }

    /**
     * A screen must be open. Without a world every screen is a menu; inside a world only screens
     * that pause the game (the pause menu and the option screens behind it) are, so containers,
     * chat and other screens of play keep the vanilla look.
     */
    public static boolean useMenuTheming(Screen screen) {
        // A null screen means no screen is open, so there is nothing to theme.
        if (screen == null) {
            return false;
        }
        // A null level means no world is loaded, which is the case on the title screen and its
        // sub-screens.
        return Minecraft.getInstance().level == null || screen.isPauseScreen();
    }

    /** Same rule for the screen open right now. */
    public static boolean useMenuTheming() {
        return useMenuTheming(Minecraft.getInstance().screen);
    }
}
