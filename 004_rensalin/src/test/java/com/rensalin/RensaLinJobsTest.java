/*
 * Exercises the metrics mod's server side through its public surfaces: the mod registry, commands
 * run as the operator and the guest player, simulated logins, and the files under the metrics
 * directory. Each test changes at most a few config switches, triggers a feature, and reads the
 * result back from the NDJSON event files, the rollup JSON, an export file, or the payloads the
 * network registry recorded per player. Event checks wait on a predicate for the last line the
 * test expects, so earlier lines from the same action are already written when they are inspected.
 * One test also starts a second server in a temporary folder to check the rollup written on stop
 * apart from the shared one.
 */
package com.rensalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensalin.config.AsmServerConfig;
import com.rensalin.network.AsmDashboardPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** One test per feature of the mod (the server half of /asm gui), driven from outside. */
class RensaLinJobsTest extends AsmTestBase {

	@Test
	void startRegistersServerConfigPayloadLifecycleAndCommands() {
		// The first registered config of the mod must be the server config with that file name,
		// and its spec must already be loaded.
		List<ModConfig> configs = ModList.get().getModContainerById(RensaLin.MOD_ID).orElseThrow().getConfigs();
		assertEquals(ModConfig.Type.SERVER, configs.get(0).getType());
		assertEquals("advanced_server_metrics-server.toml", configs.get(0).getFileName());
		assertTrue(AsmServerConfig.SPEC.isLoaded());
		assertTrue(NetworkRegistry.hasChannel(AsmDashboardPayload.TYPE));
		assertTrue(server.getCommands().getDispatcher().getRoot().getChild("asm") != null);
		assertEquals(metricsDir(folder).resolve("events"), RensaLin.getEventLog().getEventsDirectory());
		// No rollup command runs in this test, so the file must come from the start-up rollup.
		assertTrue(Files.isRegularFile(metricsDir(folder).resolve("metrics_rollups.json")), "rollup on start-up");
	}

	@Test
	void telemetryWritesSessionsDimensionChatAndConcurrencyAsNdjson() throws Exception {
		// Chat metadata logging is switched on before the chat line is sent, or no chat event
		// would be expected.
		AsmServerConfig.LOG_CHAT_META.set(true);
		ServerPlayer alex = server.getPlayerList().login("Alex");
		ServerPlayer sam = server.getPlayerList().login("Sam");
		alex.connection.handleChat("hello there");
		alex.teleportTo(server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0, 0);
		// The configured sample period in seconds times 20 ticks per second, so at least one
		// concurrency sample is taken while both logins are online and one is in the Nether.
		tick(AsmServerConfig.CONCURRENCY_SAMPLE_SECONDS.get() * 20);
		server.getPlayerList().remove(alex);
		server.getPlayerList().remove(sam);

		String alexId = alex.getUUID().toString();
		// The second player is removed last, so waiting for that session end means the other
		// events of this test are on disk.
		List<JsonObject> events = awaitEvents(e -> has(e, "session_end", "playerUuid", sam.getUUID().toString()));
		assertTrue(has(events, "session_start", "playerName", "Alex"));
		assertTrue(has(events, "session_start", "playerName", "Sam"));
		JsonObject chat = ofType(events, "chat_message_meta").stream().filter(e -> e.get("playerUuid").getAsString().equals(alexId)).findFirst().orElseThrow();
		// "hello there" has 11 characters; only its length is stored, as the next check confirms.
		assertEquals(11, chat.get("charLength").getAsInt());
		assertFalse(chat.toString().contains("hello"), "the message text is never written");
		assertTrue(guest.receivedMessages().stream().anyMatch(m -> m.getString().equals("<Alex> hello there")), "the chat line is still broadcast");
		JsonObject dim = ofType(events, "dimension_change").stream().filter(e -> e.get("playerUuid").getAsString().equals(alexId)).findFirst().orElseThrow();
		assertEquals("minecraft:overworld", dim.get("from").getAsString());
		assertEquals("minecraft:the_nether", dim.get("to").getAsString());
		JsonObject sample = ofType(events, "concurrency_sample").getLast();
		assertEquals(4, sample.get("onlineTotal").getAsInt());
		// Exactly one player is in the Nether: the one teleported there.
		assertEquals(1, sample.getAsJsonObject("perDimension").get("minecraft:the_nether").getAsInt());
		assertTrue(has(events, "session_end", "playerUuid", alexId));
		// The UTC date from Instant.toString matches the events-yyyy-MM-dd.ndjson naming.
		String day = Instant.now().toString().substring(0, 10);
		assertTrue(Files.isRegularFile(metricsDir(folder).resolve("events").resolve("events-" + day + ".ndjson")));
	}

	@Test
	void rollupRunsByCommandPeriodicallyAndOnStop() throws Exception {
		ServerPlayer kim = server.getPlayerList().login("Kim");
		server.getPlayerList().remove(kim);
		awaitEvents(e -> has(e, "session_end", "playerUuid", kim.getUUID().toString()));
		Path rollup = metricsDir(folder).resolve("metrics_rollups.json");
		List<String> lines = run(dev, "/asm rollup");
		assertEquals("Metrics rollup written to " + rollup.toAbsolutePath(), lines.get(0));
		JsonObject d1 = readJson(rollup).getAsJsonObject("windows").getAsJsonObject("d1");
		// Lower bounds only, because the d1 window can also hold sessions recorded earlier in the
		// same run.
		assertTrue(d1.getAsJsonObject("engagement").get("sessionStarts").getAsInt() >= 3);
		assertTrue(d1.getAsJsonObject("engagement").get("endedSessions").getAsInt() >= 1);

		// Deleting the file first means a file that reappears can only come from the periodic run.
		Files.delete(rollup);
		// A 10-tick interval followed by exactly 10 ticks is enough for one periodic rollup.
		AsmServerConfig.ROLLUP_INTERVAL_TICKS.set(10);
		tick(10);
		assertTrue(Files.isRegularFile(rollup), "periodic rollup");

		Path other = Files.createTempDirectory("rensalin-stop");
		// Start-up rollup is off for the second server, so its rollup file can only come from the
		// stop.
		AsmServerConfig.ROLLUP_ON_STARTUP.set(false);
		// A separate server in a fresh temp folder isolates its counts: exactly one session starts
		// there.
		MinecraftServer second = new MinecraftServer(other);
		second.start();
		ServerPlayer lee = second.getPlayerList().login("Lee");
		awaitEvents(other, e -> has(e, "session_start", "playerName", "Lee"));
		second.stopServer();
		NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
		awaitEvents(other, e -> has(e, "session_end", "playerUuid", lee.getUUID().toString()));
		JsonObject onStop = readJson(metricsDir(other).resolve("metrics_rollups.json"));
		// The "all" window of the rollup written on stop counts exactly the one session from the
		// second server.
		assertEquals(1, onStop.getAsJsonObject("windows").getAsJsonObject("all").getAsJsonObject("engagement").get("sessionStarts").getAsInt());
	}

	@Test
	void interventionIsRecordedWithItsWindowAndStatusNamesTheEventsDirectory() throws Exception {
		// With a seconds argument the event gets windowStart and windowEnd exactly 60 s apart;
		// without one there is no windowStart field.
		assertEquals(List.of("Intervention recorded: restart"), run(dev, "/asm intervention restart 60"));
		assertEquals(List.of("Intervention recorded: notice"), run(dev, "/asm intervention notice"));
		List<JsonObject> events = awaitEvents(e -> has(e, "intervention", "label", "notice"));
		JsonObject windowed = ofType(events, "intervention").stream().filter(e -> e.get("label").getAsString().equals("restart")).findFirst().orElseThrow();
		assertEquals(Duration.ofSeconds(60), Duration.between(Instant.parse(windowed.get("windowStart").getAsString()), Instant.parse(windowed.get("windowEnd").getAsString())));
		assertFalse(ofType(events, "intervention").stream().filter(e -> e.get("label").getAsString().equals("notice")).findFirst().orElseThrow().has("windowStart"));

		// The operator gets the absolute events directory; the guest gets some other reply.
		assertEquals(List.of("Advanced Server Metrics: events directory " + metricsDir(folder).resolve("events").toAbsolutePath()), run(dev, "/asm status"));
		assertFalse(run(guest, "/asm status").get(0).startsWith("Advanced Server Metrics"));
	}

	@Test
	void exportAggregateWritesFilteredSummaryAndRawNeedsTheSwitch() throws Exception {
		run(dev, "/asm rollup");
		List<String> lines = run(dev, "/asm export aggregate");
		assertTrue(lines.get(0).startsWith("Export written to "), lines.toString());
		// The export path is taken from the reply by cutting off the fixed prefix.
		JsonObject export = readJson(Path.of(lines.get(0).substring("Export written to ".length())));
		assertEquals("ADMIN", export.get("viewerTier").getAsString());
		// The aggregate export carries the admin tier and an operatorDashboard block, but no
		// windows.
		assertFalse(export.has("windows"));
		assertTrue(export.has("operatorDashboard"));

		// Raw export is refused while ALLOW_RAW_EXPORT is false, and the guest cannot export at
		// all.
		assertFalse(run(dev, "/asm export raw").get(0).startsWith("Export written"), "raw export is off by default");
		assertFalse(run(guest, "/asm export aggregate").get(0).startsWith("Export written"));

		AsmServerConfig.ALLOW_RAW_EXPORT.set(true);
		List<String> raw = run(dev, "/asm export raw");
		assertTrue(raw.get(0).startsWith("Export written to "), raw.toString());
		List<String> rawLines = Files.readAllLines(Path.of(raw.get(0).substring("Export written to ".length())));
		// A raw export is NDJSON, so each line is parsed on its own and at least one must be a
		// session start.
		assertTrue(rawLines.stream().anyMatch(l -> JsonParser.parseString(l).getAsJsonObject().get("type").getAsString().equals("session_start")));
	}

	@Test
	void guiSendsTheFilteredDashboardPayloadToOperatorsAndToOthersOnlyWhenPublic() {
		run(dev, "/asm rollup");
		// The same list is read again after the command, so it reflects payloads received later;
		// the size taken before isolates the one new payload.
		List<CustomPacketPayload> toDev = NetworkRegistry.received(dev);
		int before = toDev.size();
		assertEquals(List.of("Opening the metrics dashboard."), run(dev, "/asm gui"));
		assertEquals(before + 1, toDev.size());
		JsonObject sent = JsonParser.parseString(assertInstanceOf(AsmDashboardPayload.class, toDev.getLast()).rollupJson()).getAsJsonObject();
		assertEquals("ADMIN", sent.get("viewerTier").getAsString());
		// Even in the admin view the d1 window has no drillJoinHourUtc field, while weeklyActivity
		// is included.
		assertFalse(sent.getAsJsonObject("windows").getAsJsonObject("d1").has("drillJoinHourUtc"));
		assertTrue(sent.has("weeklyActivity"));

		List<CustomPacketPayload> toGuest = NetworkRegistry.received(guest);
		int guestBefore = toGuest.size();
		// Before the public switch is on, the guest is refused and no payload reaches it.
		assertFalse(run(guest, "/asm gui").get(0).startsWith("Opening"));
		assertEquals(guestBefore, toGuest.size());
		AsmServerConfig.PUBLIC_DASHBOARD_ENABLED.set(true);
		assertEquals(List.of("Opening the metrics dashboard."), run(guest, "/asm gui"));
		JsonObject publicView = JsonParser.parseString(((AsmDashboardPayload) toGuest.getLast()).rollupJson()).getAsJsonObject();
		assertEquals("PUBLIC", publicView.get("viewerTier").getAsString());
		// The public view is tagged PUBLIC and has no weeklyActivity.
		assertFalse(publicView.has("weeklyActivity"));
	}

	@Test
	void economyApiWritesTransactionLines() throws Exception {
		UUID buyer = UUID.randomUUID();
		// A null correlation id is written as an empty string.
		RensaLin.economy().record(buyer, "purchase", "spur", 1250L, null);
		JsonObject tx = ofType(awaitEvents(e -> has(e, "economy_tx", "playerUuid", buyer.toString())), "economy_tx").getLast();
		assertEquals("purchase", tx.get("txType").getAsString());
		assertEquals(1250L, tx.get("amountMinor").getAsLong());
		assertEquals("", tx.get("correlationId").getAsString());

		// While economy logging is off the call writes nothing. Waiting for the later "marker"
		// line shows the writer got past the ignored call, so the missing line proves it was
		// skipped.
		AsmServerConfig.LOG_ECONOMY.set(false);
		UUID ignored = UUID.randomUUID();
		RensaLin.economy().record(ignored, "purchase", "spur", 1L, "x");
		AsmServerConfig.LOG_ECONOMY.set(true);
		RensaLin.economy().record(buyer, "sale", "spur", 7L, "marker");
		assertFalse(has(awaitEvents(e -> has(e, "economy_tx", "correlationId", "marker")), "economy_tx", "playerUuid", ignored.toString()));
	}
}
