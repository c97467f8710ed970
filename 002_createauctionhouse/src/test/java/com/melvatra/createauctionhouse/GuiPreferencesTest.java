package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeRegistry;

import org.junit.jupiter.api.Test;

/**
 * Job 18: the client's GUI preferences. The open market screen's host keeps theme, size and chart
 * kind in the GUI library's preferences file under the config folder, and the next screen opens
 * with them. (The market screen of this version has no control of its own for them, so the test
 * sets them on the open screen's host; the config/create_auction_house folder is ClientModTest's.)
 */
class GuiPreferencesTest extends MarketScreenTestBase {
	@Test
	void guiPreferencesAreSavedUnderTheConfigFolderAndKeptForTheNextScreen() throws Exception {
		open(dev, "/ah");
		screen().setLegacyTheme(ThemeRegistry.MIDNIGHT);
		screen().setUiScalePreset(UiScalePreset.LS);
		screen().setChartPreferenceKind(ChartPreferenceKind.BAR);

		Path file = folder.resolve("config/modern_gui/user_preferences.json");
		JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		assertEquals(ThemeRegistry.MIDNIGHT.id(), saved.get("themePreset").getAsString());
		assertEquals(UiScalePreset.LS.id(), saved.get("uiScalePreset").getAsString());
		assertEquals(ChartPreferenceKind.BAR.id(), saved.get("chartPreferenceKind").getAsString());

		mc.setScreen(null);
		open(dev, "/ah");
		assertEquals(ThemeRegistry.MIDNIGHT.id(), screen().legacyTheme().id());
		assertEquals(UiScalePreset.LS, screen().uiScalePreset());

		// Back to the defaults for the other screen tests of this JVM.
		screen().setLegacyTheme(ThemeRegistry.EMBER);
		screen().setUiScalePreset(UiScalePreset.MS);
		screen().setChartPreferenceKind(ChartPreferenceKind.AUTO);
		mc.setScreen(null);
	}
}
