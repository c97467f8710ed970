/*
 * Runs the client against the shared server with the maker joined, and checks what the client
 * start sets up. That covers the client config folder, the custom item renderers of the three
 * exchange node items, the GeckoLib block renderer that drives a running SU node's shaft
 * animation, and the HUD toast the server can push. Each test starts with no screen open, so
 * rendered frames show the plain HUD.
 */
package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.client.ExchangeNodeGeoBlockRenderer;
import com.melvatra.createauctionhouse.client.ExchangeNodeItemRenderer;
import com.melvatra.createauctionhouse.init.AHBlocks;
import com.melvatra.createauctionhouse.market.net.ClientToastPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animation.AnimationController;

/** The client start: the client mod's config folder, HUD toast and GeckoLib renderers. */
class ClientModTest extends BlockTestBase {
	private final Minecraft mc = Minecraft.getInstance();

	@BeforeEach
	void joinAsMaker() {
		// Clears any screen an earlier test left open; otherwise renderFrame would draw that
		// screen over the HUD.
		mc.setScreen(null);
		mc.joinWorld(server, maker);
	}

	@Test
	void clientStartMakesTheConfigFolderAndGivesTheNodesTheirRenderers() {
		assertTrue(Files.isDirectory(folder.resolve("config").resolve("create_auction_house")));
		for (var item : new net.minecraft.world.item.Item[] { AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), AHBlocks.EXCHANGE_FLUID_NODE_ITEM.get(),
				AHBlocks.EXCHANGE_SU_NODE_ITEM.get() }) {
			assertInstanceOf(ExchangeNodeItemRenderer.class, IClientItemExtensions.of(item).getCustomRenderer());
		}

		// A running SU node: each frame its GeckoLib renderer runs the shaft controller.
		BlockPos pos = new BlockPos(60, 64, 60);
		// A running SU node needs all of these: a shaft on top, a catalog row for create:shaft,
		// money in the maker's wallet and an output contract for 64, bound through the market.
		place(maker, AHBlocks.EXCHANGE_SU_NODE_ITEM.get(), pos);
		put(pos.above(), SHAFT.defaultBlockState());
		addToCatalog("create:shaft");
		wallet(maker).deposit(1000);
		bindContract(maker, pos, "create:shaft", "output", 64);
		// Twenty ticks give the bound contract time to start the node before the frame is drawn.
		tick(20);
		ExchangeNodeBlockEntity node = (ExchangeNodeBlockEntity) maker.serverLevel().getBlockEntity(pos);
		assertInstanceOf(ExchangeNodeGeoBlockRenderer.class, mc.getBlockEntityRenderDispatcher().getRenderer(node));
		// The shaft controller's speed is set while the frame renders. It is then compared with
		// the node's own value within 1e-6 and must be positive.
		mc.renderFrame();
		AnimationController<?> shaft = node.getAnimatableInstanceCache().getManagerForId(pos.asLong()).getAnimationControllers().get("shaft");
		assertEquals(node.shaftAnimSpeed(), shaft.getAnimationSpeed(), 1e-6);
		assertTrue(shaft.getAnimationSpeed() > 0);
	}

	@Test
	void aToastFromTheServerShowsOnTheHudAndFadesAway() {
		// A frame rendered before the toast, used as the baseline pixel.
		BufferedImage plain = mc.renderFrame();
		PacketDistributor.sendToPlayer(maker, new ClientToastPayload("message.create_auction_house.daily_reward.title",
				"message.create_auction_house.daily_reward.body", "5 Spur"));
		tick(30);
		BufferedImage shown = mc.renderFrame();
		// The toast's dark box sits at the top centre of the HUD.
		int x = plain.getWidth() / 2;
		// The probe row is 22 GUI pixels converted to window pixels, so at a GUI scale of 2 it
		// reads row 44.
		int y = (int) (22 * mc.getWindow().getGuiScale());
		assertNotEquals(plain.getRGB(x, y), shown.getRGB(x, y));
		// Eighty more ticks (110 after the send) must bring the pixel back to the baseline, which
		// shows the toast has faded.
		tick(80);
		assertEquals(plain.getRGB(x, y), mc.renderFrame().getRGB(x, y));
	}
}
