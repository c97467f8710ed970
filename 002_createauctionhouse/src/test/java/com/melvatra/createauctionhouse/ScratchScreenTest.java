package com.melvatra.createauctionhouse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.FocusManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ScratchScreenTest extends MarketScreenTestBase {
	static void png(String name) throws Exception {
		ImageIO.write(mc.renderFrame(), "png", new File("/tmp/mg/" + name + ".png"));
	}

	static void dump(String label) throws Exception {
		FocusManager focus = screen().rootHost().focus();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 300; i++) {
			mc.pressKey(GLFW.GLFW_KEY_TAB, 0);
			GuiComponent c = focus.get();
			String id = c == null ? "null" : c.id() + c.bounds() + c.getClass().getSimpleName();
			if (ids.contains(id)) break;
			ids.add(id);
		}
		System.out.println("SCRATCH " + label + " " + String.join("\n   ", ids));
		png(label);
	}

	@Test
	void explore() throws Exception {
		ServerPlayer target = login("Scratchy");
		open(dev, "/ah admin");
		press("tab_Players");
		selectRow("admin_players", "admin_players", target.getUUID().toString());
		png("p1");
		System.out.println("SCRATCH sel " + screen().tableViewModel("admin_players").selectedRowKeys() + " target " + screen().uiState().raw().getString("selected_target") + " scratchy " + target.getUUID() + " tab " + screen().uiState().selectedTab());
		type("admin_player_detail_adjust", "25");
		press("admin_player_detail_compensate");
		System.out.println("SCRATCH wallet " + wallet(target).getBalance() + " msg " + screen().uiState().message());
		press("tab_General");
		click("g_shop");
		press("tab_Server Shop");
		press("admin_shop_add");
		click("admin_add_shop_item");
		mc.typeText("gold_ingot");
		frame();
		png("s1");
		key(GLFW.GLFW_KEY_ENTER);
		png("s2");
		type("admin_add_shop_price", "");
		click("admin_add_save");
		System.out.println("SCRATCH msg " + screen().uiState().message() + " modal " + screen().rootHost().modalFocusRoot());
		png("s3");
	}
}
