/*
 * Drives the client as the player Dev set up by MobFarmTestBase. One test opens a farm's screen,
 * moves its output with simulated mouse clicks and closes it with a key press. The other aims the
 * crosshair at a farm and checks the drawn frame for the inspect text and the preview's entity.
 * Frames come back as images from renderFrame, and whitePixelsUnderCrosshair counts text pixels in
 * them, so both tests depend on the gui size it assumes.
 */
package com.melvatra.mobfarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import com.melvatra.mobfarm.client.VirtualSpawnerScreen;
import com.melvatra.mobfarm.menu.VirtualSpawnerMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The client side: the farm's screen, the inspect line under the crosshair and the preview renderer. */
class MobFarmClientTest extends MobFarmTestBase {
	private final Minecraft mc = Minecraft.getInstance();

	@Test
	void usingTheFarmShowsItsScreenWhereOutputCanBeTaken() {
		writeDropConfig("""
				{"productionCycleTicks": 20, "mobs": {"minecraft:cow": {"drops": [{"item": "minecraft:beef", "min": 2, "max": 2}]}}}
				""");
		BlockPos pos = new BlockPos(0, 64, 50);
		placeFarm(pos, EntityType.COW);
		tick(20);
		// With an empty hand, using the block opens the menu; one 20-tick cycle has put two beef
		// in slot 0, since min and max are both 2.
		dev.gameMode.useItemOn(pos);
		VirtualSpawnerScreen screen = assertInstanceOf(VirtualSpawnerScreen.class, mc.screen);
		assertEquals("Virtual Spawner", screen.getTitle().getString());
		assertInstanceOf(VirtualSpawnerMenu.class, mc.player.containerMenu);
		mc.renderFrame();

		// The screen is 176 x 168 in the middle of a 640 x 360 gui: output slot 0, then the first
		// slot of the player's main inventory.
		mc.click(232 + 8 + 8, 96 + 18 + 8);
		assertEquals(2, screen.getMenu().getCarried().getCount());
		mc.click(232 + 8 + 8, 96 + 85 + 8);
		// Inventory index 9 is the first main-inventory slot after the nine hotbar slots, and the
		// carried stack lands there.
		assertEquals(2, dev.getInventory().getItem(9).getCount());
		assertSame(Items.BEEF, dev.getInventory().getItem(9).getItem());

		mc.pressKey(256, 0);
		assertNull(mc.screen);
		assertSame(dev.inventoryMenu, dev.containerMenu);
	}

	@Test
	void theCrosshairOnAFarmShowsItsInspectLineAndThePreviewTurns() {
		BlockPos pos = new BlockPos(5, 64, 60);
		placeFarm(pos, EntityType.COW);
		// Standing two and a half blocks north of the farm with yaw 0 faces south toward it; the
		// two client ticks let the hit result and the preview update before the frame is drawn.
		dev.moveTo(5.5, 63, 57.5, 0, 0);
		mc.tick();
		mc.tick();
		BufferedImage frame = mc.renderFrame();
		assertEquals(pos, ((net.minecraft.world.phys.BlockHitResult) mc.hitResult).getBlockPos());
		assertTrue(whitePixelsUnderCrosshair(frame) > 0);
		var drawn = mc.getEntityRenderDispatcher().drawn();
		assertEquals(1, drawn.size());
		assertSame(EntityType.COW, drawn.get(0).entity().getType());
		assertEquals(6.0f, drawn.get(0).yaw());

		// Turning to yaw 180 looks away, so there is no block hit and no inspect text.
		dev.moveTo(5.5, 63, 57.5, 180, 0);
		mc.tick();
		assertEquals(0, whitePixelsUnderCrosshair(mc.renderFrame()));
		assertFalse(mc.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK);
	}

	/** White text pixels in the band 12 gui pixels below the middle of the 640 x 360 gui (scale 2). */
	private static int whitePixelsUnderCrosshair(BufferedImage frame) {
		int count = 0;
		// Gui rows 192 to 200 start 12 below the middle row 180, and columns 200 to 439 span 240
		// gui pixels around the centre 320; each bound is doubled for the scale-2 frame.
		for (int y = 2 * 192; y < 2 * 201; y++) {
			for (int x = 2 * 200; x < 2 * 440; x++) {
				count += frame.getRGB(x, y) == 0xFFFFFFFF ? 1 : 0;
			}
		}
		return count;
	}
}
