package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.fail;

import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.FocusManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.lwjgl.glfw.GLFW;

/**
 * The market screens on the in-process client: a command opens the screen, the test clicks,
 * types and presses keys on it as a player does, and reads what the screen shows and what the
 * server stored. Controls are found the way a keyboard user finds them: Tab moves the focus
 * through the screen until the control with that id holds it.
 */
abstract class MarketScreenTestBase extends BlockTestBase {
	static final Minecraft mc = Minecraft.getInstance();

	@BeforeAll
	static void joinAsDev() {
		mc.joinWorld(server, dev);
	}

	/** The player's client runs here from now on (one client in this process). */
	static void playAs(ServerPlayer player) {
		// The open screen is closed before the client switches player, so no screen of the
		// previous player stays up.
		if (mc.screen != null) {
			mc.setScreen(null);
		}
		mc.joinWorld(server, player);
	}

	/** Runs the command as the client's player and returns the screen the server's answer opened. */
	static MarketShellScreen open(ServerPlayer player, String command) {
		run(player, command);
		// A frame lets the client handle the server's answer before the screen is read.
		frame();
		if (!(mc.screen instanceof MarketShellScreen screen)) {
			return fail("no market screen open after " + command + ": " + mc.screen);
		}
		return screen;
	}

	static MarketShellScreen screen() {
		return (MarketShellScreen) mc.screen;
	}

	/** A few client ticks and a frame, as the game runs between inputs (the screen syncs table selections on its tick). */
	static void frame() {
		for (int i = 0; i < 3; i++) {
			mc.tick();
		}
		mc.renderFrame();
	}

	/** Tabs through the screen until the control with this id has the focus. */
	static GuiComponent control(String id) {
		GuiComponent c = tabTo(id);
		return c != null ? c : fail("no control " + id);
	}

	/** The control, or null when Tab does not reach it (a field that keeps Tab for its suggestions stops the walk). */
	static GuiComponent tabTo(String id) {
		FocusManager focus = screen().rootHost().focus();
		GuiComponent last = null;
		int still = 0;
		// Stops after 500 presses or when the focus stays on one control for 3 presses in a row;
		// either way the id was not reached.
		for (int i = 0; i < 500 && still < 3; i++) {
			GuiComponent c = focus.get();
			if (c != null && c.id().equals(id)) {
				return c;
			}
			// A null focus never counts as staying still.
			still = c != null && c == last ? still + 1 : 0;
			last = c;
			mc.pressKey(GLFW.GLFW_KEY_TAB, 0);
		}
		return null;
	}

	/** Any node on the screen (an open modal first), found by walking the tree from a focusable control; "prefix*" takes the first id with that prefix. */
	static GuiComponent node(String id) {
		return node(id, GuiComponent.class);
	}

	static <T> T node(String id, Class<T> type) {
		// An open modal is searched alone; without one, the tree is climbed to its root from the
		// first tab's button.
		GuiComponent root = screen().rootHost().modalFocusRoot();
		if (root == null) {
			root = control("tab_" + screen().uiState().tabs().get(0));
			while (root.parent() != null) {
				root = root.parent();
			}
		}
		GuiComponent[] found = new GuiComponent[1];
		root.visitTree(c -> {
			// A trailing "*" matches the first id with that prefix; the first node visited wins.
			if (found[0] == null && type.isInstance(c) && (c.id().equals(id) || id.endsWith("*") && c.id().startsWith(id.substring(0, id.length() - 1)))) {
				found[0] = c;
			}
		});
		return found[0] != null ? type.cast(found[0]) : fail("no node " + id);
	}

	/** A click on the last (action) column of a table's first row. */
	static void clickFirstRowAction(String tableId) {
		Bounds body = node(tableId, VirtualTable.class).viewportBounds();
		// 25 pixels in from the right edge and 6 below the top lands in the first row's last
		// column.
		click(body.right() - 25, body.y() + 6);
	}

	/** Clicks down the table's rows until the row with this key is the selected one. */
	static void selectRow(String tableId, String viewModel, String key) {
		Bounds body = node(tableId, VirtualTable.class).viewportBounds();
		// Probes every 8 pixels from 4 below the top until the selection holds the key or the
		// viewport ends.
		for (int y = body.y() + 4; y < body.bottom(); y += 8) {
			click(body.x() + 20, y);
			if (screen().tableViewModel(viewModel).selectedRowKeys().contains(key)) {
				return;
			}
		}
		fail("no row " + key + " in " + tableId);
	}

	static void click(double x, double y) {
		mc.click(x, y);
		frame();
	}

	static void click(String id) {
		Bounds b = node(id).bounds();
		click(b.x() + b.width() / 2.0, b.y() + b.height() / 2.0);
	}

	/** Tabs to the control and presses Enter, as a keyboard user presses a button; clicks it where Tab does not get there. */
	static void press(String id) {
		if (tabTo(id) != null) {
			key(GLFW.GLFW_KEY_ENTER);
		} else {
			click(id);
		}
	}

	/** Tabs (or clicks) into the field, empties it and types the text. */
	static void type(String id, String text) {
		if (tabTo(id) == null) {
			click(id);
		}
		// Clears at most 40 characters; longer content would stay in front of the typed text.
		for (int i = 0; i < 40; i++) {
			mc.pressKey(GLFW.GLFW_KEY_END, 0);
			mc.pressKey(GLFW.GLFW_KEY_BACKSPACE, 0);
		}
		mc.typeText(text);
		frame();
	}

	static ServerPlayer login(String name) {
		return server.getPlayerList().login(name);
	}

	static void key(int glfwKey) {
		mc.pressKey(glfwKey, 0);
		frame();
	}
}
