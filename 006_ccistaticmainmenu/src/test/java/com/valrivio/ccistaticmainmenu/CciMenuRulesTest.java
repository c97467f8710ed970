package com.valrivio.ccistaticmainmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.valrivio.ccistaticmainmenu.client.ui.CciMenuButton;
import com.valrivio.ccistaticmainmenu.client.ui.CciMenuLayout;
import com.valrivio.ccistaticmainmenu.mixin.AbstractWidgetAccessorMixin;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

/** The rules the title screen rests on: the layout profile by screen size, and the fade-in. */
class CciMenuRulesTest extends CciTestBase {

    @Test
    void layoutProfileFollowsTheScreenSize() {
        CciMenuLayout layout = new CciMenuLayout();

        // 16:9 with room below the title: a rail of buttons on the right, the title bottom left.
        layout.rebuild(854, 480);
        assertEquals(CciMenuLayout.Profile.SIDE_RAIL, layout.profile());
        // The rail's right edge sits 28 units in from the screen's right edge, the same margin as
        // the title's x.
        assertEquals(854 - 28, layout.buttonX(0) + layout.buttonW(0));
        assertEquals(28, layout.titleX());
        assertTrue(layout.titleY() > 480 / 2);

        // Ultra-wide (aspect 2.37): the rail moves 12 scaled units in from the edge (scale 1.45).
        layout.rebuild(2560, 1080);
        assertEquals(CciMenuLayout.Profile.WIDE, layout.profile());
        // At scale 1.45 the 28-unit margin becomes 41 (40.6 rounded) and the extra 12 units become
        // 17 (17.4 rounded).
        assertEquals(2560 - 41 - 17, layout.buttonX(0) + layout.buttonW(0));

        // Too short for the stack beside the title: title top left, buttons centred below it.
        layout.rebuild(640, 180);
        assertEquals(CciMenuLayout.Profile.STACKED, layout.profile());
        // In the stacked profile the title keeps the same margin from the left and the top.
        assertEquals(layout.titleX(), layout.titleY());
        // Allows one unit either way because an odd leftover width cannot be split evenly.
        assertTrue(Math.abs(2 * layout.buttonX(0) + layout.buttonW(0) - 640) <= 1);
        assertTrue(layout.buttonY(0) > layout.titleY());
    }

    @Test
    void slotsHiddenByConfigTakeNoHeight() {
        // Singleplayer and Multiplayer are off by default: the title screen shows four buttons.
        openTitle(new TitleScreen());
        frame();
        List<CciMenuButton> buttons = menuButtons();
        // Visibility in slot order: slots 1 and 2 are the ones hidden by default.
        assertEquals(List.of(true, false, false, true, true, true), buttons.stream().map(b -> b.visible).toList());
        // The gap is measured between two visible neighbours so the test does not depend on the
        // layout's spacing value.
        int gap = buttons.get(4).getY() - buttons.get(3).getY() - buttons.get(3).getHeight();
        // Slot 3 follows slot 0 by exactly one gap, so the hidden slots 1 and 2 add neither height
        // nor spacing.
        assertEquals(buttons.get(0).getY() + buttons.get(0).getHeight() + gap, buttons.get(3).getY());
    }

    @Test
    void menuFadesInDuringTheSecondHalfOfTheTwoSecondFade() {
        // The true argument asks for the fading title screen.
        openTitle(new TitleScreen(true));
        // The first frame starts the fade: the menu is held at its 0.15 floor for the first second.
        assertEquals(0.15f, alphaAfter(0), 1e-4f);
        // The delays add up: this frame is 1000 ms after the fade started, still in its first
        // half.
        assertEquals(0.15f, alphaAfter(1000), 1e-4f);
        // Then it maps 0.5..1 of the fade onto 0..1: 1500 ms is 0.5, 1750 ms is 0.75.
        assertEquals(0.5f, alphaAfter(500), 1e-4f);
        assertEquals(0.75f, alphaAfter(250), 1e-4f);
        // The total is now 2250 ms, past the end of the fade, so the alpha stays clamped at 1.
        assertEquals(1f, alphaAfter(500), 1e-4f);
        // Without a fade the menu is fully opaque from the first frame.
        openTitle(new TitleScreen());
        assertEquals(1f, alphaAfter(0), 1e-4f);
    }

    /**
     * The delay is added to the clock before the frame, so successive calls count from the
     * previous one.
     */
    private static float alphaAfter(long millis) {
        advanceMillis(millis);
        frame();
        return ((AbstractWidgetAccessorMixin) menuButtons().getFirst()).cci$getAlpha();
    }
}
