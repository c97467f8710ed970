/*
 * These end-to-end tests drive the started client through CciTestBase: they open a screen, render
 * a frame, then click or read pixels. Frames seem to be rendered at twice the GUI size, so GUI
 * coordinates are doubled before sampling. Each test changes config values and relies on the reset
 * after every test to bring back the defaults. Menu buttons are found by slot order through
 * menuButtons(), so the indices used here assume the slot order Join Server, Singleplayer,
 * Multiplayer, Mods, Options..., Quit Game.
 */
package com.valrivio.ccistaticmainmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;
import com.valrivio.ccistaticmainmenu.client.ui.CciMenuButton;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.LockIconButton;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ModListScreen;

import org.junit.jupiter.api.Test;

/** The part's jobs, driven as a player would: open the screen, look at the frame, click. */
class CciMainMenuJobsTest extends CciTestBase {

    @Test
    void startRegistersTheClientConfig() {
        // Finds the mod by its id among the started mods, and fails the test if it never loaded.
        ModContainer mod = ModLoader.mods().stream().filter(m -> m.getModId().equals("cci_static_mainmenu")).findFirst().orElseThrow();
        ModConfig config = mod.getConfigs().getFirst();
        assertEquals(1, mod.getConfigs().size());
        assertEquals(ModConfig.Type.CLIENT, config.getType());
        assertSame(CciClientConfig.SPEC, config.getSpec());
        // The spec must already be loaded at start, because the title screen reads these values
        // from its first frame.
        assertTrue(config.getSpec().isLoaded());
        // The reset after each test reloads the spec, so this is the config's default address.
        assertEquals("play.blockworks.example", CciClientConfig.trimmedServerAddress());
    }

    @Test
    void titleScreenShowsSixButtonsAndJoinsTheConfiguredServer() {
        // Both slots are hidden by default; turning them on makes all six slots show.
        CciClientConfig.SHOW_SINGLEPLAYER.set(true);
        CciClientConfig.SHOW_MULTIPLAYER.set(true);
        TitleScreen title = openTitle(new TitleScreen());
        BufferedImage image = frame();

        List<CciMenuButton> buttons = menuButtons();
        assertEquals(List.of("Join Server", "Singleplayer", "Multiplayer", "Mods", "Options...", "Quit Game"),
                buttons.stream().map(b -> b.getMessage().getString()).toList());
        // Every button is active here because the default address is valid.
        assertTrue(buttons.stream().allMatch(b -> b.visible && b.active));
        // The game's own buttons are still there but hidden, their actions run by the menu's.
        assertTrue(title.children().stream().filter(Button.class::isInstance).map(Button.class::cast).allMatch(b -> !b.visible && !b.active));
        // Join Server is the orange primary button; the title raster paints orange words bottom left.
        CciMenuButton join = buttons.getFirst();
        // Samples just inside the left edge of Join Server, halfway down. The doubling maps GUI
        // units to frame pixels; for example, a button at GUI x 100 is sampled at pixel 208.
        int px = (join.getX() + 4) * 2;
        int py = (join.getY() + join.getHeight() / 2) * 2;
        assertEquals(0xE87820, rgb(image, px, py));
        // Counts exact orange pixels in the bottom-left quarter of the frame (left half, lower
        // half), where the title raster is drawn.
        assertTrue(countColour(image, 0, image.getHeight() / 2, image.getWidth() / 2, image.getHeight(), 0xE87820) > 2000);

        clickCentre(join);
        ConnectScreen connect = assertInstanceOf(ConnectScreen.class, MC.screen);
        assertEquals("play.blockworks.example", connect.address().getHost());
        // The default address has no port, so the port is the game's standard 25565.
        assertEquals(25565, connect.address().getPort());
        assertEquals("Create: Capital Industries", connect.serverData().name);

        // Each click leaves the title screen, so the title is reopened before every slot is tried.
        openTitle(new TitleScreen());
        clickCentre(menuButtons().get(3));
        assertInstanceOf(ModListScreen.class, MC.screen);
        openTitle(new TitleScreen());
        clickCentre(menuButtons().get(4));
        assertInstanceOf(OptionsScreen.class, MC.screen);
        openTitle(new TitleScreen());
        clickCentre(menuButtons().get(5));
        // Quit Game stops the client, which then reports that it is no longer running.
        assertFalse(MC.isRunning());
    }

    @Test
    void joinServerIsInactiveWithoutAValidAddress() {
        // The first address trims to empty; the second has a port that is not a number. Both must
        // leave Join Server inactive.
        for (String address : List.of("   ", "play.blockworks.example:notaport")) {
            CciClientConfig.SERVER_ADDRESS.set(address);
            TitleScreen title = openTitle(new TitleScreen());
            frame();
            CciMenuButton join = menuButtons().getFirst();
            // The address is passed as the failure message, so a failing assertion shows which
            // case broke.
            assertFalse(join.active, address);
            clickCentre(join);
            // Clicking an inactive button must not leave the title screen.
            assertSame(title, MC.screen, address);
        }
        // The spaces around the address must be trimmed away before it is parsed, and the explicit
        // port must be kept.
        CciClientConfig.SERVER_ADDRESS.set(" mc.example.org:25570 ");
        openTitle(new TitleScreen());
        frame();
        clickCentre(menuButtons().getFirst());
        ConnectScreen connect = assertInstanceOf(ConnectScreen.class, MC.screen);
        assertEquals("mc.example.org", connect.address().getHost());
        assertEquals(25570, connect.address().getPort());
    }

    @Test
    void menuScreensDrawTheThemedLockButtonAndTabBar() {
        // No world is loaded, so this plain screen counts as a menu and gets the themed lock.
        LockScreen screen = new LockScreen();
        MC.setScreen(screen);
        BufferedImage image = frame();

        // Themed: a dark rounded button face with a grey border instead of the plain grey face.
        int face = rgb(image, (screen.lock.getX() + 10) * 2, (screen.lock.getY() + 14) * 2);
        assertNotEquals(0x5A5A5A, face);
        // Checks for a dark face: the red byte is below 0x30 and the blue byte is above the red
        // one.
        assertTrue((face >> 16) < 0x30 && (face & 0xFF) > (face >> 16), Integer.toHexString(face));

        // Singleplayer, then Create New World: the create-world screen with its tab bar.
        CciClientConfig.SHOW_SINGLEPLAYER.set(true);
        openTitle(new TitleScreen());
        frame();
        // Slot 1 is Singleplayer. The next step finds the Create New World button by its label on
        // whatever screen that slot opened.
        clickCentre(menuButtons().get(1));
        clickCentre(MC.screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals("Create New World")).findFirst().orElseThrow());
        assertInstanceOf(CreateWorldScreen.class, MC.screen);
        image = frame();
        // Themed: an orange rule in the gaps beside the tabs, two units above the bar's bottom.
        assertEquals(0xE87860, rgb(image, 4, 47));
        assertEquals(0xE87860, rgb(image, image.getWidth() - 4, 47));
        // The tabs are drawn over the bar's middle, with no rule under them.
        assertNotEquals(0xE87860, rgb(image, image.getWidth() / 2, 47));
    }

    /**
     * Counts pixels whose RGB equals the given colour exactly, over the half-open rectangle from
     * x0 to x1 and y0 to y1.
     */
    private static int countColour(BufferedImage image, int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (rgb(image, x, y) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A menu screen holding the themed difficulty lock. */
    private static final class LockScreen extends Screen {
        /**
         * Set in init, so it stays null until the screen has been opened.
         */
        LockIconButton lock;

        LockScreen() {
            super(Component.literal("Lock"));
        }

        @Override
        protected void init() {
            // The lock button is 20 units wide, so subtracting 10 centres it horizontally.
            lock = addRenderableWidget(new LockIconButton(width / 2 - 10, 100, b -> { }));
        }
    }
}
