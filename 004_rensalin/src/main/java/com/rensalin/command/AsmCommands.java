/*
 * Registers the /asm command tree on the server's Brigadier dispatcher when the command
 * registration event fires, and each subcommand hands its work to the telemetry, export, dashboard
 * or networking singletons. Intervention, rollup and status require the moderator tier's
 * permission level. Export is gated by the tier resolved from the source, and raw export is gated
 * a second time beneath it. Gui admits moderators, or anyone while the public dashboard setting is
 * on. Rollup and gui share one location, metrics_rollups.json under advanced_server_metrics in the
 * server directory: rollup reports it and gui reads it. Every handler returns 1 on success and 0
 * after sending a failure message.
 */
package com.rensalin.command;

import com.rensalin.analytics.AnalyticsExportService;
import com.rensalin.analytics.AnalyticsPermissions;
import com.rensalin.analytics.AnalyticsTier;
import com.rensalin.analytics.DashboardQueryService;
import com.rensalin.config.AsmServerConfig;
import com.rensalin.network.AsmNetworking;
import com.rensalin.telemetry.EventLogWriter;
import com.rensalin.telemetry.TelemetryLifecycle;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds no state, and the private constructor leaves INSTANCE as the only object, so the annotated
 * handler is invoked on that instance.
 */
public final class AsmCommands {
    public static final AsmCommands INSTANCE = new AsmCommands();

    private AsmCommands() {
    }

    /**
     * Builds the whole tree again each time the event fires, so the nodes below are the complete
     * set of /asm subcommands.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Each then() nests a node under its parent, so a requires() on a parent applies to every
        // child below it; for example, export raw passes only if both canExport and canExportRaw
        // accept the source.
        dispatcher.register(Commands.literal("asm")
                .then(Commands.literal("intervention").requires(s -> s.hasPermission(AnalyticsTier.MODERATOR.minPermission()))
                        .then(Commands.argument("label", StringArgumentType.string())
                                .executes(ctx -> {
                                    // The string argument takes one word or a quoted phrase, so
                                    // /asm intervention "double xp" records the label double xp.
                                    String label = StringArgumentType.getString(ctx, "label");
                                    // Without a duration, both start and end are passed as null
                                    // and the second string is left empty.
                                    TelemetryLifecycle.INSTANCE.recordIntervention(label, "", null, null);
                                    // Passing true lets the server relay this feedback to other
                                    // operators and the log, while status passes false and replies
                                    // only to the sender.
                                    ctx.getSource().sendSuccess(
                                            () -> Component.translatable("commands.advanced_server_metrics.intervention.ok", label),
                                            true);
                                    return 1;
                                })
                                .then(Commands.argument("durationSeconds", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            String label = StringArgumentType.getString(ctx, "label");
                                            int sec = IntegerArgumentType.getInteger(ctx, "durationSeconds");
                                            Instant start = Instant.now();
                                            // The end time is the start plus the given seconds;
                                            // for example, 600 yields a window ending ten minutes
                                            // after the moment of the command.
                                            Instant end = start.plus(sec, ChronoUnit.SECONDS);
                                            TelemetryLifecycle.INSTANCE.recordIntervention(label, "", start, end);
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.translatable("commands.advanced_server_metrics.intervention.ok", label),
                                                    true);
                                            return 1;
                                        }))))
                .then(Commands.literal("rollup").requires(s -> s.hasPermission(AnalyticsTier.MODERATOR.minPermission())).executes(ctx -> {
                    try {
                        // Any exception from the rollup, including I/O, is caught below and
                        // reported with its message instead of propagating to the dispatcher.
                        TelemetryLifecycle.INSTANCE.runRollup(ctx.getSource().getServer());
                        // The reported path is rebuilt here from the server directory, not
                        // returned by runRollup; it is the same file the gui subcommand reads.
                        Path p = ctx.getSource().getServer().getServerDirectory()
                                .resolve("advanced_server_metrics").resolve("metrics_rollups.json");
                        ctx.getSource().sendSuccess(
                                () -> Component.translatable("commands.advanced_server_metrics.rollup.ok", p.toAbsolutePath().toString()),
                                true);
                        return 1;
                    } catch (Exception e) {
                        ctx.getSource().sendFailure(
                                Component.translatable("commands.advanced_server_metrics.rollup.fail", e.getMessage()));
                        return 0;
                    }
                }))
                .then(Commands.literal("status").requires(s -> s.hasPermission(AnalyticsTier.MODERATOR.minPermission())).executes(ctx -> {
                    EventLogWriter w = TelemetryLifecycle.INSTANCE.getWriter();
                    // With no writer yet, a placeholder text is shown instead of the events
                    // directory.
                    String dir = w == null ? "(not started)" : w.getEventsDirectory().toAbsolutePath().toString();
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable("commands.advanced_server_metrics.status.header", dir),
                            false);
                    return 1;
                }))
                .then(Commands.literal("export")
                        .requires(s -> AnalyticsPermissions.canExport(AnalyticsPermissions.resolve(s)))
                        .then(Commands.literal("aggregate").executes(ctx -> {
                            try {
                                // The tier is resolved again at run time and passed on, so the
                                // aggregate export is shaped by the caller's tier.
                                AnalyticsTier tier = AnalyticsPermissions.resolve(ctx.getSource());
                                Path out = AnalyticsExportService.exportAggregate(ctx.getSource().getServer().getServerDirectory(), tier);
                                ctx.getSource().sendSuccess(
                                        () -> Component.translatable("commands.advanced_server_metrics.export.ok", out.toAbsolutePath()),
                                        true);
                                return 1;
                            } catch (Exception e) {
                                ctx.getSource().sendFailure(
                                        Component.translatable("commands.advanced_server_metrics.export.fail", e.getMessage()));
                                return 0;
                            }
                        }))
                        .then(Commands.literal("raw")
                                .requires(s -> AnalyticsPermissions.canExportRaw(AnalyticsPermissions.resolve(s)))
                                .executes(ctx -> {
                                    try {
                                        EventLogWriter w = TelemetryLifecycle.INSTANCE.getWriter();
                                        // Without a writer there is no events directory to read
                                        // from, so the raw export stops before calling the export
                                        // service.
                                        if (w == null) {
                                            ctx.getSource().sendFailure(Component.translatable("commands.advanced_server_metrics.export.no_events"));
                                            return 0;
                                        }
                                        Path out = AnalyticsExportService.exportRawEvents(w.getEventsDirectory(), ctx.getSource().getServer().getServerDirectory());
                                        ctx.getSource().sendSuccess(
                                                () -> Component.translatable("commands.advanced_server_metrics.export.ok", out.toAbsolutePath()),
                                                true);
                                        return 1;
                                    } catch (Exception e) {
                                        ctx.getSource().sendFailure(
                                                Component.translatable("commands.advanced_server_metrics.export.fail", e.getMessage()));
                                        return 0;
                                    }
                                })))
                .then(Commands.literal("gui").requires(s -> {
                    // Moderators always pass; everyone else passes only while
                    // PUBLIC_DASHBOARD_ENABLED is true.
                    if (s.hasPermission(AnalyticsTier.MODERATOR.minPermission())) {
                        return true;
                    }
                    return AsmServerConfig.PUBLIC_DASHBOARD_ENABLED.get();
                }).executes(ctx -> {
                    // getPlayer() returns null when the source is not a player, such as the
                    // console, and the dashboard can only be sent to a connected player.
                    ServerPlayer target = ctx.getSource().getPlayer();
                    if (target == null) {
                        ctx.getSource().sendFailure(Component.translatable("commands.advanced_server_metrics.gui.player_only"));
                        return 0;
                    }
                    Path path = target.server.getServerDirectory().resolve("advanced_server_metrics")
                            .resolve("metrics_rollups.json");
                    // Checking first means a server that has not produced a rollup yet gets the
                    // missing message instead of a read error.
                    if (!Files.isRegularFile(path)) {
                        ctx.getSource().sendFailure(Component.translatable("commands.advanced_server_metrics.gui.missing"));
                        return 0;
                    }
                    try {
                        String json = Files.readString(path, StandardCharsets.UTF_8);
                        // The payload is filtered for this target before the size check, so the
                        // limit applies to what would actually be sent.
                        String filtered = DashboardQueryService.preparePayload(target, json);
                        // The limit counts String characters, not encoded bytes; a filtered
                        // payload of 900,001 characters is refused.
                        if (filtered.length() > 900_000) {
                            ctx.getSource().sendFailure(Component.translatable("commands.advanced_server_metrics.gui.too_large"));
                            return 0;
                        }
                        // A false result from the send is reported as the client needing the mod,
                        // and the handler returns 0.
                        if (!AsmNetworking.sendDashboardTo(target, filtered)) {
                            ctx.getSource().sendFailure(Component.translatable("commands.advanced_server_metrics.gui.client_mod_required"));
                            return 0;
                        }
                        ctx.getSource().sendSuccess(() -> Component.translatable("commands.advanced_server_metrics.gui.opened"), true);
                        return 1;
                    } catch (Exception e) {
                        ctx.getSource().sendFailure(Component.translatable("commands.advanced_server_metrics.gui.read_fail", e.getMessage()));
                        return 0;
                    }
                })));
    }
}
