package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemePresets;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The client's GUI preferences. The theme and size pickers in the market screen's header
 * save to the GUI library's preferences file under the config folder, and the next screen opens
 * with them. (The config/create_auction_house folder is ClientModTest's.)
 */
class GuiPreferencesTest extends MarketScreenTestBase {
	/** Picks an option as a keyboard user does: Enter opens the dropdown, arrows move, Enter picks. */
	private static void pick(String id, int index) {
		// Steps count from the current selection, so the highlight has to start there when the
		// dropdown opens. Negative steps move up.
		int steps = index - node(id, SelectDropdownNode.class).selectedIndex();
		press(id);
		for (int i = 0; i < Math.abs(steps); i++) {
			key(steps > 0 ? GLFW.GLFW_KEY_DOWN : GLFW.GLFW_KEY_UP);
		}
		key(GLFW.GLFW_KEY_ENTER);
	}

	@Test
	void guiPreferencesAreSavedUnderTheConfigFolderAndKeptForTheNextScreen() throws Exception {
		open(dev, "/ah");
		pick("chrome_theme", ThemePresets.indexOf(ThemePresets.MIDNIGHT));
		pick("chrome_size", UiScalePreset.LS.ordinal());

		Path file = folder.resolve("config/modern_gui/user_preferences.json");
		JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		assertEquals(ThemePresets.MIDNIGHT, saved.get("themePreset").getAsString());
		assertEquals(UiScalePreset.LS.id(), saved.get("uiScalePreset").getAsString());

		// Closing the screen makes the next /ah build a fresh one, which has to read both choices
		// back from the file.
		mc.setScreen(null);
		open(dev, "/ah");
		assertEquals("Midnight", node("chrome_theme", SelectDropdownNode.class).selectedLabel());
		assertEquals("LS", node("chrome_size", SelectDropdownNode.class).selectedLabel());
		// The picked theme reaches the screen itself, not only the dropdown label.
		assertEquals(ThemePresets.MIDNIGHT, screen().legacyTheme().id());

		// Back to the defaults for the other screen tests of this JVM.
		pick("chrome_theme", ThemePresets.indexOf(ThemePresets.EMBER));
		pick("chrome_size", UiScalePreset.MS.ordinal());
		mc.setScreen(null);
	}
}
