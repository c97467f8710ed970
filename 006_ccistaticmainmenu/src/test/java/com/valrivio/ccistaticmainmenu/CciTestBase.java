package com.valrivio.ccistaticmainmenu;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;
import com.valrivio.ccistaticmainmenu.client.ui.CciMenuButton;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * The mod started once per JVM as the loader starts it (client side, no world), mixins woven by
 * the agent; the game clock is a hand-moved one so fades and entrances can be stepped.
 */
abstract class CciTestBase {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Only advanceMillis moves this clock, so time in the tests never passes on its own.
     */
    private static final AtomicLong NANOS = new AtomicLong(1_000_000_000_000L);
    private static boolean started;

    @BeforeAll
    static synchronized void startMod() throws Exception {
        // Every test class runs this method; the flag starts the mod only once per JVM, and the
        // lock keeps classes running side by side from starting it twice.
        if (started) {
            return;
        }
        started = true;
        // The clock is swapped in before the loader starts, so every time reading, including those
        // made during start, comes from NANOS.
        Util.timeSource = NANOS::get;
        ModLoader.start(Dist.CLIENT, Files.createTempDirectory("cci_static_mainmenu"));
    }

    @AfterEach
    void resetConfigAndScreen() {
        // Loading the spec again puts every value back to its default, as a fresh config file would.
        CciClientConfig.SPEC.load();
        // Each test then begins with no screen open, whatever the previous test left behind.
        MC.setScreen(null);
    }

    static void advanceMillis(long millis) {
        NANOS.addAndGet(millis * 1_000_000L);
    }

    /** Opens the title screen and lets its entrance animations settle before the first frame. */
    static TitleScreen openTitle(TitleScreen screen) {
        MC.setScreen(screen);
        advanceMillis(1000);
        MC.tick();
        return screen;
    }

    static BufferedImage frame() {
        return MC.renderFrame();
    }

    /** The menu's own buttons, in slot order (Join Server first). */
    static List<CciMenuButton> menuButtons() {
        return MC.screen.children().stream().filter(CciMenuButton.class::isInstance).map(CciMenuButton.class::cast).toList();
    }

    static void clickCentre(AbstractWidget widget) {
        MC.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    static int rgb(BufferedImage image, int x, int y) {
        // The alpha byte is masked off, so colours compare on red, green and blue only.
        return image.getRGB(x, y) & 0xFFFFFF;
    }
}
