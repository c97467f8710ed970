/*
 * Tests the client dashboard end to end against a server that already holds three earlier UTC days
 * of invented session and concurrency history. The static setup writes start and end events plus
 * half-hourly online counts into one NDJSON file per day, then joins the client to the server. The
 * main test runs the rollup and gui commands and renders a frame. It then drives the screen by
 * clicking components found by id in the laid-out tree, checking visible text and chart models
 * after each click. A second test sends payloads with old schema versions straight to the player
 * and checks the notice that replaces the tabs.
 */
package com.rensalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartCardNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.TextNode;
import com.rensalin.client.dashboard.AsmDashboardScreen;
import com.rensalin.network.AsmDashboardPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dashboard, client half: /asm gui sends the rollup, the client opens the dashboard, and each tab
 * and range button shows the rollup. The server has three earlier days of events on disk.
 */
class DashboardScreenTest extends AsmTestBase {
	/**
	 * The one client instance: every helper reads the open screen from it, so a payload or command
	 * that opens another screen changes what they all see.
	 */
	private static final Minecraft mc = Minecraft.getInstance();
	/**
	 * Taken once in UTC, the same zone used for the event instants, the per-day file names and the
	 * expected "Showing:" labels.
	 */
	private static final LocalDate today = LocalDate.now(ZoneOffset.UTC);

	/**
	 * Runs once before any test, so the history is on disk before the first rollup reads it; the
	 * client joins only after all files are written.
	 */
	@BeforeAll
	static void historyAndClient() throws IOException {
		// Ada plays every day (new, then returning), Bo once, Cy on the last two days.
		for (int back = 3; back >= 1; back--) {
			// Midnight UTC of the day back days ago; back counts down 3, 2, 1, so the oldest day
			// is written first and each file is appended in time order.
			Instant day = today.minusDays(back).atStartOfDay(ZoneOffset.UTC).toInstant();
			List<Instant[]> sessions = new ArrayList<>();
			sessions.add(session("Ada", day.plus(Duration.ofHours(10)), Duration.ofHours(2)));
			// The oldest day adds a second player for 30 minutes from 11:00; the other two days
			// add a third player from 11:00 for back hours, that is 2 h and then 1 h.
			if (back == 3) {
				sessions.add(session("Bo", day.plus(Duration.ofHours(11)), Duration.ofMinutes(30)));
			} else {
				sessions.add(session("Cy", day.plus(Duration.ofHours(11)), Duration.ofHours(back)));
			}
			// 48 samples 30 minutes apart cover the whole day, 00:00 through 23:30.
			for (int half = 0; half < 48; half++) {
				Instant at = day.plus(Duration.ofMinutes(30L * half));
				// A session counts when the sample lies in the half-open interval [join, leave).
				// On day back=2 at 11:30 both 10:00–12:00 and 11:00–13:00 count, giving 2; at
				// 12:00 the first has ended, giving 1.
				long online = sessions.stream().filter(s -> !at.isBefore(s[0]) && at.isBefore(s[1])).count();
				JsonObject sample = new JsonObject();
				sample.addProperty("type", "concurrency_sample");
				sample.addProperty("instant", at.toString());
				sample.addProperty("onlineTotal", online);
				write(at, sample);
			}
		}
		mc.joinWorld(server, dev);
	}

	/**
	 * Writes a start/end pair that shares a fresh random session id, and returns {join, leave} so
	 * the caller can count overlaps for the concurrency samples.
	 */
	private static Instant[] session(String name, Instant join, Duration length) throws IOException {
		String sid = UUID.randomUUID().toString();
		// nameUUIDFromBytes derives the UUID from the name alone, so the same name gets the same
		// player UUID on every day and a player seen on several days is one player.
		String uuid = UUID.nameUUIDFromBytes(name.getBytes()).toString();
		JsonObject start = new JsonObject();
		start.addProperty("type", "session_start");
		start.addProperty("sessionId", sid);
		start.addProperty("playerUuid", uuid);
		start.addProperty("playerName", name);
		start.addProperty("joinInstant", join.toString());
		start.addProperty("joinTimeConcurrencyPeers", 0);
		write(join, start);
		JsonObject end = new JsonObject();
		end.addProperty("type", "session_end");
		end.addProperty("sessionId", sid);
		end.addProperty("playerUuid", uuid);
		end.addProperty("leaveInstant", join.plus(length).toString());
		end.addProperty("durationNanos", length.toNanos());
		// The end line is filed under the leave instant's date, so a session crossing midnight
		// would end in the next day's file; every session here ends by 13:00.
		write(join.plus(length), end);
		return new Instant[] { join, join.plus(length) };
	}

	private static void write(Instant at, JsonObject line) throws IOException {
		// The first ten characters of Instant.toString are the UTC yyyy-MM-dd date, which gives
		// events-yyyy-MM-dd.ndjson.
		Path file = metricsDir(folder).resolve("events").resolve("events-" + at.toString().substring(0, 10) + ".ndjson");
		Files.createDirectories(file.getParent());
		// CREATE with APPEND makes the file if it is missing and otherwise adds after the earlier
		// lines, one JSON object per line.
		Files.writeString(file, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static AsmDashboardScreen screen() {
		// Fails the test unless the current screen is the dashboard.
		return assertInstanceOf(AsmDashboardScreen.class, mc.screen);
	}

	/** The dashboard's component tree as laid out for the last frame. */
	private static GuiComponent content() {
		try {
			// contentRoot is private on RootGuiHost and read by reflection; any reflective failure
			// is rethrown as AssertionError so it shows up as a test failure.
			Field root = RootGuiHost.class.getDeclaredField("contentRoot");
			root.setAccessible(true);
			return (GuiComponent) root.get(screen().rootHost());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * One tick, then one render, so queued clicks and payloads are handled and the layout that
	 * content() walks is refreshed.
	 */
	private static void frame() {
		mc.tick();
		mc.renderFrame();
	}

	/** Every line of text the open dashboard shows. */
	private static List<String> texts() {
		List<String> out = new ArrayList<>();
		content().visitTree(c -> {
			// Only visible text nodes count, so text from a hidden tab cannot satisfy shows().
			if (c instanceof TextNode t && c.isVisible()) {
				out.addAll(t.metrics().lines());
			}
		});
		return out;
	}

	private static boolean shows(String part) {
		// Substring match against any single line.
		return texts().stream().anyMatch(t -> t.contains(part));
	}

	private static GuiComponent find(String id) {
		List<GuiComponent> found = new ArrayList<>();
		content().visitTree(c -> {
			if (c.id().equals(id)) {
				found.add(c);
			}
		});
		// The failure message lists every visible line to show what the screen held instead.
		assertFalse(found.isEmpty(), "no " + id + " in " + texts());
		// When several components share the id, the first one visitTree reaches wins.
		return found.getFirst();
	}

	/** A left click on the middle of the component, as a player clicks it. */
	private static void click(String id) {
		Bounds b = find(id).bounds();
		// Clicks the centre of the bounds; dividing by 2.0 keeps the half pixel of an odd width or
		// height.
		mc.click(b.x() + b.width() / 2.0, b.y() + b.height() / 2.0);
		// Renders right after the click so the next query sees the new tab or range.
		frame();
	}

	private static ChartWidget chart(String cardId) {
		// The id must name a chart card, otherwise the cast throws; the plot must then be a
		// ChartWidget.
		return assertInstanceOf(ChartWidget.class, ((ChartCardNode) find(cardId)).plot());
	}

	@Test
	void asmGuiOpensTheDashboardWhoseTabsAndRangeBarShowTheRollup() {
		// The rollup is written first, so the gui command sends data that includes the three days
		// written in setup.
		run(dev, "/asm rollup");
		assertEquals(List.of("Opening the metrics dashboard."), run(dev, "/asm gui"));
		assertTrue(screen().isPauseScreen());
		frame();

		// Overview on the last day: the KPI row of the day range and the players-online chart.
		List<String> overview = texts();
		assertTrue(overview.containsAll(List.of("Overview", "Growth", "Retention", "Engagement", "Alerts", "Admin", "1d", "1w", "1m", "All")), overview.toString());
		// The default range is the current UTC day from 00:00; the month abbreviation uses
		// Locale.ROOT, so the expected label does not depend on the machine's locale.
		assertTrue(shows("Showing: " + today.format(java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.ROOT)) + " 00:00 → "), overview.toString());
		assertTrue(shows("Range: avg "), overview.toString());
		assertTrue(overview.contains("Players online"));
		assertFalse(chart("asm.online.window").model().isEmpty());

		click("main_tabs_tab_1");
		assertTrue(shows("Average players online per day"));
		// Four days of data in the whole range: the daily charts draw a line.
		click("range_all");
		assertFalse(chart("asm.growth.avg").model().isEmpty());
		assertFalse(chart("asm.growth.new").model().isEmpty());

		click("main_tabs_tab_2");
		assertTrue(shows("Return rates: D1 "), texts().toString());
		assertTrue(texts().contains("Return rate by day after first join"));

		click("main_tabs_tab_3");
		assertTrue(texts().containsAll(List.of("Players by total playtime", "Sessions by length")), texts().toString());
		assertFalse(chart("asm.bin.playtime").model().isEmpty());

		click("main_tabs_tab_4");
		assertTrue(shows("Churn risk: "), texts().toString());

		click("main_tabs_tab_5");
		assertTrue(shows("Privacy mode: "), texts().toString());
		assertTrue(shows("Use /asm export aggregate"));

		// Back to the overview: All adds the summary and the changes; 1w and 1m label the range.
		click("main_tabs_tab_0");
		// All three strings must be present at once under the All range.
		assertTrue(shows("Online ") && shows("Summary") && shows("Δ avg online "), texts().toString());
		click("week_mode");
		assertTrue(shows("Range: avg ") && shows("DAU avg"), texts().toString());
		click("month_mode");
		assertTrue(shows("Showing: " + today.format(java.time.format.DateTimeFormatter.ofPattern("MMM yyyy", java.util.Locale.ROOT))), texts().toString());
		click("day_mode");
		// day_prev moves the day view back one day and day_next returns it, so both labels are
		// checked against the UTC dates.
		click("day_prev");
		String yesterday = today.minusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.ROOT));
		assertTrue(shows("Showing: " + yesterday + " 00:00 → "), texts().toString());
		click("day_next");
		assertTrue(shows("Showing: " + today.format(java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.ROOT)) + " 00:00 → "), texts().toString());
	}

	@Test
	void aRollupOlderThanSchemaFiveShowsANoticeInsteadOfTheTabs() {
		// Schema version 2: exact list equality proves the notice is the only visible line.
		PacketDistributor.sendToPlayer(dev, new AsmDashboardPayload("{\"schemaVersion\":2}"));
		frame();
		assertEquals(List.of("The rollup data is outdated. Run /asm rollup on the server, then open the dashboard again."), texts());

		// Schema version 4 with empty windows gives a different notice, still with no tabs.
		PacketDistributor.sendToPlayer(dev, new AsmDashboardPayload("{\"schemaVersion\":4,\"windows\":{}}"));
		frame();
		assertTrue(shows("This rollup is from an older version."), texts().toString());
		assertFalse(texts().contains("Overview"));
	}
}
