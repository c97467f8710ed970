/*
 * Builds synthetic session event logs, runs the metrics rollup over them, and checks the resulting
 * JSON against hand-computed expectations. The session helper appends start/end event pairs to a
 * shared list, and the rollup helper writes them into per-day files and reads back the
 * calculator's output. The tests then check the engagement windows, histograms, return rates and
 * daily series. The dashboard privacy filter is tested per viewer tier, and the export command is
 * run at different permission levels. Several tests change server config values partway through,
 * so later assertions in the same method depend on those earlier changes.
 */
package com.rensalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensalin.analytics.AnalyticsTier;
import com.rensalin.analytics.DashboardPrivacyFilter;
import com.rensalin.config.AsmServerConfig;
import com.rensalin.metrics.MetricsRollupCalculator;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: rollup windows and histograms, D1-D7 return, tier filtering, export tiers. */
class RollupAndPrivacyRulesTest extends AsmTestBase {
	/**
	 * Collects the events for the current test; JUnit Jupiter makes a fresh instance per test
	 * method by default, so tests do not share events.
	 */
	private final List<JsonObject> lines = new ArrayList<>();

	private void session(String name, Instant join, Duration length) {
		String sid = UUID.randomUUID().toString();
		// A name-based UUID gives every session with the same name the same player id, while each
		// session still gets its own random session id.
		String uuid = UUID.nameUUIDFromBytes(name.getBytes()).toString();
		JsonObject start = new JsonObject();
		start.addProperty("type", "session_start");
		start.addProperty("sessionId", sid);
		start.addProperty("playerUuid", uuid);
		start.addProperty("playerName", name);
		start.addProperty("joinInstant", join.toString());
		// The peer count is fixed at zero because none of these tests checks concurrency figures.
		start.addProperty("joinTimeConcurrencyPeers", 0);
		lines.add(start);
		JsonObject end = new JsonObject();
		end.addProperty("type", "session_end");
		end.addProperty("sessionId", sid);
		end.addProperty("playerUuid", uuid);
		end.addProperty("leaveInstant", join.plus(length).toString());
		// The end event carries both the leave instant and the length in nanoseconds, both derived
		// from the same Duration, so they always agree.
		end.addProperty("durationNanos", length.toNanos());
		lines.add(end);
	}

	/** Writes the lines into their UTC day files (as the writer does) and runs the rollup over 30 days. */
	private JsonObject rollup() throws Exception {
		Path root = Files.createTempDirectory("rollup");
		Path events = root.resolve("events");
		Files.createDirectories(events);
		for (JsonObject line : lines) {
			// Start events are filed under their join date and end events under their leave date,
			// so a session that crosses UTC midnight spans two files.
			String at = line.has("joinInstant") ? line.get("joinInstant").getAsString() : line.get("leaveInstant").getAsString();
			// Instant.toString is ISO-8601 in UTC, so its first ten characters are the yyyy-MM-dd
			// date used in the file name.
			Path file = events.resolve("events-" + at.substring(0, 10) + ".ndjson");
			// APPEND lets several events share one day file; each call uses a new temp directory,
			// so earlier rollups leave nothing behind.
			Files.writeString(file, line + "\n", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		}
		Path out = root.resolve("metrics_rollups.json");
		MetricsRollupCalculator.writeRollups(events, out, 30);
		return readJson(out);
	}

	/**
	 * Converts the histogram arrays so they can be compared with Arrays.toString against the
	 * expected counts.
	 */
	private static int[] ints(JsonArray array) {
		int[] out = new int[array.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = array.get(i).getAsInt();
		}
		return out;
	}

	@Test
	void windowsCountSessionsByJoinInstantWithLengthStatsAndHistograms() throws Exception {
		Instant now = Instant.now();
		Instant ann = now.minus(Duration.ofDays(3));
		Instant bobRecent = now.minus(Duration.ofHours(2));
		Instant bobOld = now.minus(Duration.ofDays(20));
		session("Ann", ann, Duration.ofMinutes(10));
		session("Bob", bobRecent, Duration.ofMinutes(40));
		session("Bob", bobOld, Duration.ofHours(2));
		JsonObject windows = rollup().getAsJsonObject("windows");

		// Only Bob's session from two hours ago joined inside the last day.
		assertEquals(1, windows.getAsJsonObject("d1").getAsJsonObject("engagement").get("sessionStarts").getAsInt());
		// Ann (3 days ago) and Bob (2 hours ago) are both within seven days, so there are two
		// distinct players.
		assertEquals(2, windows.getAsJsonObject("d7").getAsJsonObject("engagement").get("uniquePlayers").getAsInt());
		JsonObject d30 = windows.getAsJsonObject("d30").getAsJsonObject("engagement");
		assertEquals(3, d30.get("sessionStarts").getAsInt());
		assertEquals(2, d30.get("uniquePlayers").getAsInt());
		// Three session starts divided by two players gives 1.5.
		assertEquals(1.5, d30.get("avgSessionsPerPlayer").getAsDouble());
		// Lengths sorted are 600, 2400 and 7200 seconds, so the median is the middle value, 2400.
		assertEquals(2400, d30.get("medianSessionLengthSeconds").getAsLong());
		// The expected value matches linear interpolation: position 0.95 × 2 = 1.9, so 2400 + 0.9
		// × (7200 − 2400) = 6720.
		assertEquals(6720, d30.get("p95SessionLengthSeconds").getAsLong(), "p95 interpolates between the two longest");
		assertEquals(3, windows.getAsJsonObject("all").getAsJsonObject("engagement").get("sessionStarts").getAsInt());

		int[] hours = new int[24];
		int[] days = new int[7];
		for (Instant join : List.of(ann, bobRecent, bobOld)) {
			hours[join.atZone(ZoneOffset.UTC).getHour()]++;
			// DayOfWeek values run Monday=1 to Sunday=7, so the modulo puts Sunday at index 0 and
			// Saturday at 6.
			days[join.atZone(ZoneOffset.UTC).getDayOfWeek().getValue() % 7]++;
		}
		JsonObject window = windows.getAsJsonObject("d30");
		assertEquals(java.util.Arrays.toString(hours), java.util.Arrays.toString(ints(window.getAsJsonArray("joinsByHourOfDay"))));
		assertEquals(java.util.Arrays.toString(days), java.util.Arrays.toString(ints(window.getAsJsonArray("joinsByDayOfWeek"))));
	}

	@Test
	void sessionLengthHistogramUsesInclusiveBinMaxima() throws Exception {
		Instant now = Instant.now();
		session("Ann", now.minus(Duration.ofDays(1)), Duration.ofMinutes(10));
		session("Bob", now.minus(Duration.ofDays(2)), Duration.ofMinutes(40));
		session("Cat", now.minus(Duration.ofDays(3)), Duration.ofHours(2));
		session("Dan", now.minus(Duration.ofDays(4)), Duration.ofSeconds(300));
		JsonObject bins = rollup().getAsJsonObject("operatorDashboard").getAsJsonObject("sessionLengthBins");
		assertEquals("[\"<5 min\",\"5-15 min\",\"15-30 min\",\"30-60 min\",\"1-2 hr\",\"2-4 hr\",\"4+ hr\"]", bins.get("labels").toString());
		// Each bin's upper bound is inclusive: Dan's exactly 5 minutes lands in "<5 min" and Cat's
		// exactly 2 hours in "1-2 hr"; Ann's 10 minutes and Bob's 40 fill the second and fourth
		// bins.
		assertEquals("[1,1,0,1,1,0,0]", bins.get("counts").toString());
	}

	@Test
	void returnInNCountsOnlyFullyPassedDaysAfterTheFirstJoin() throws Exception {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		// Noon five UTC days back keeps every join on its intended calendar day, even with the
		// one-hour offset added for Dan.
		Instant firstDay = today.minusDays(5).atTime(12, 0).toInstant(ZoneOffset.UTC);
		session("Cat", firstDay, Duration.ofMinutes(20));
		session("Cat", firstDay.plus(Duration.ofDays(1)), Duration.ofMinutes(20));
		session("Cat", firstDay.plus(Duration.ofDays(3)), Duration.ofMinutes(20));
		session("Dan", firstDay.plus(Duration.ofHours(1)), Duration.ofMinutes(5));
		JsonObject windows = rollup().getAsJsonObject("windows");

		JsonObject d7 = windows.getAsJsonObject("d7").getAsJsonObject("returnMetrics");
		assertEquals(2, d7.get("cohortNewPlayers").getAsInt());
		JsonObject byDay = d7.getAsJsonObject("byDay");
		// Cat returns on days 1 and 3 and Dan never returns, giving 1 of 2 on those days. Day 5 is
		// today, which has not fully passed, so D5 to D7 have no eligible players.
		String[] expected = {"2/1/50.0", "2/0/0.0", "2/1/50.0", "2/0/0.0", "0/0/0.0", "0/0/0.0", "0/0/0.0"};
		for (int n = 1; n <= 7; n++) {
			JsonObject d = byDay.getAsJsonObject("d" + n);
			assertEquals(expected[n - 1], d.get("eligible").getAsInt() + "/" + d.get("returned").getAsInt() + "/" + d.get("ratePct").getAsDouble(), "D" + n);
		}
		// The d1 window has no new players because both first joins were five days ago.
		assertEquals(0, windows.getAsJsonObject("d1").getAsJsonObject("returnMetrics").get("cohortNewPlayers").getAsInt(),
				"the cohort is players whose first join falls in the window");
	}

	@Test
	void dailyNewAndReturningPlayersCountPlayersNotJoins() throws Exception {
		LocalDate first = LocalDate.now(ZoneOffset.UTC).minusDays(2);
		Instant join = first.atTime(10, 0).toInstant(ZoneOffset.UTC);
		for (int d = 0; d < 2; d++) {
			session("Eve", join.plus(Duration.ofDays(d)), Duration.ofMinutes(5));
			// A second join an hour later on the same day checks that a player is counted once per
			// day, not once per join.
			session("Eve", join.plus(Duration.ofDays(d)).plus(Duration.ofHours(1)), Duration.ofMinutes(5));
		}
		List<String> rows = new ArrayList<>();
		for (var row : rollup().getAsJsonObject("operatorDashboard").getAsJsonArray("dailySeries")) {
			JsonObject r = row.getAsJsonObject();
			rows.add(r.get("date").getAsString() + " " + r.get("newPlayers") + "/" + r.get("returningPlayers") + "/" + r.get("dau"));
		}
		// On the first day Eve is new; on the next day the same player counts as returning, and
		// daily actives stay at one each day.
		assertTrue(rows.contains(first + " 1/0/1"), rows.toString());
		assertTrue(rows.contains(first.plusDays(1) + " 0/1/1"), rows.toString());
	}

	@Test
	void dailyActiveAverageCountsAPlayerOnceOnEachDay() throws Exception {
		Instant now = Instant.now();
		for (int d = 1; d <= 7; d++) {
			// One short session on each of the seven previous days; the expected average of
			// exactly 1.0 means each day counts Dora once.
			session("Dora", now.minus(Duration.ofDays(d)).plus(Duration.ofHours(1)), Duration.ofMinutes(5));
		}
		assertEquals(1.0, rollup().getAsJsonObject("operatorDashboard").getAsJsonObject("kpis").get("dau7dAvg").getAsDouble(), 1e-9);
	}

	@Test
	void privacyFilterShapesThePayloadByTier() throws Exception {
		Instant now = Instant.now();
		session("Ann", now.minus(Duration.ofHours(3)), Duration.ofHours(2));
		session("Bob", now.minus(Duration.ofHours(2)), Duration.ofMinutes(30));
		String rollup = rollup().toString();
		// Ann's session (3h to 1h ago) overlaps Bob's (2h to 1.5h ago), so both names appear in
		// the same online slot, in either order.
		assertTrue(rollup.contains("\"onlineDuringSlot\":[\"Ann\",\"Bob\"]") || rollup.contains("\"onlineDuringSlot\":[\"Bob\",\"Ann\"]"), rollup);

		JsonObject admin = JsonParser.parseString(DashboardPrivacyFilter.filter(rollup, AnalyticsTier.ADMIN)).getAsJsonObject();
		JsonObject win = admin.getAsJsonObject("windows").getAsJsonObject("d1");
		assertEquals("ADMIN", admin.get("viewerTier").getAsString());
		assertFalse(win.has("drillJoinHourUtc"));
		assertFalse(win.getAsJsonObject("engagement").has("perPlayer"));
		assertEquals(2, win.getAsJsonObject("engagement").get("sessionStarts").getAsInt());
		// With privacy mode at its default, even the admin tier has the names-based dimension
		// usage removed, while aggregate counts such as sessionStarts stay.
		assertFalse(win.has("dimensionUsage"), "privacy mode (default) strips names even for admins");
		assertFalse(admin.toString().contains("Ann") || admin.toString().contains("Bob"), "no names in any window or timeline slot");
		assertTrue(admin.has("weeklyActivity"));

		// These config changes stay in effect for the rest of this method, so each later filter
		// call sees all earlier settings.
		AsmServerConfig.PRIVACY_MODE.set(false);
		JsonObject open = JsonParser.parseString(DashboardPrivacyFilter.filter(rollup, AnalyticsTier.ADMIN)).getAsJsonObject();
		assertTrue(open.getAsJsonObject("windows").getAsJsonObject("d1").has("dimensionUsage"));

		JsonObject moderator = JsonParser.parseString(DashboardPrivacyFilter.filter(rollup, AnalyticsTier.MODERATOR)).getAsJsonObject();
		// Turning privacy mode off alone does not give moderators dimension usage; the separate
		// moderator username setting below does.
		assertFalse(moderator.getAsJsonObject("windows").getAsJsonObject("d1").has("dimensionUsage"));
		assertTrue(moderator.has("weeklyActivity"));
		AsmServerConfig.MODERATOR_SHOW_USERNAMES.set(true);
		JsonObject trusted = JsonParser.parseString(DashboardPrivacyFilter.filter(rollup, AnalyticsTier.MODERATOR)).getAsJsonObject();
		assertTrue(trusted.getAsJsonObject("windows").getAsJsonObject("d1").has("dimensionUsage"));

		JsonObject pub = JsonParser.parseString(DashboardPrivacyFilter.filter(rollup, AnalyticsTier.PUBLIC)).getAsJsonObject();
		assertFalse(pub.getAsJsonObject("windows").getAsJsonObject("d1").has("dimensionUsage"));
		// The public tier loses both weekly activity and dimension usage, whatever the other
		// settings are.
		assertFalse(pub.has("weeklyActivity"));
		assertFalse(pub.toString().contains("Ann") || pub.toString().contains("Bob"));
	}

	@Test
	void exportFollowsTheConfiguredPermissionLevelAndRawIsAdminOnly() throws Exception {
		// Runs a rollup first so the export commands below have data to write.
		run(dev, "/asm rollup");
		// The same player as dev but with permission level 2, to act as a moderator.
		CommandSourceStack moderator = CommandSourceStack.forPlayer(dev).withPermission(2);
		// The test expects the default export permission level to be 4, so a level-2 source is
		// refused.
		assertFalse(run(moderator, dev, "/asm export aggregate").get(0).startsWith("Export written"), "level 4 by default");
		assertFalse(run(guest, "/asm export aggregate").get(0).startsWith("Export written"));

		AsmServerConfig.EXPORT_PERMISSION_LEVEL.set(2);
		List<String> ok = run(moderator, dev, "/asm export aggregate");
		assertTrue(ok.get(0).startsWith("Export written to "), ok.toString());
		// The export path is taken from the reply text; the written payload is filtered at the
		// caller's tier.
		assertEquals("MODERATOR", readJson(Path.of(ok.get(0).substring("Export written to ".length()))).get("viewerTier").getAsString());
		// The test expects guest to stay refused even with the level lowered to 2.
		assertFalse(run(guest, "/asm export aggregate").get(0).startsWith("Export written"), "never below moderator");

		AsmServerConfig.ALLOW_RAW_EXPORT.set(true);
		// Raw export stays refused for the level-2 moderator even when raw export is enabled;
		// dev's run below succeeds.
		assertFalse(run(moderator, dev, "/asm export raw").get(0).startsWith("Export written"));
		assertTrue(run(dev, "/asm export raw").get(0).startsWith("Export written"));
	}
}
