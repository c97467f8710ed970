/*
 * Declares the server configuration as a NeoForge ModConfigSpec: each static field appends one
 * commented, typed and bounded entry to a shared builder, and SPEC is built from it after all
 * entries. Callers read a value through the field's get(), as the /asm gui requirement does with
 * PUBLIC_DASHBOARD_ENABLED. The ranges and the list validator bound what the spec accepts for each
 * key.
 */
package com.rensalin.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server settings stored in {@code advanced_server_metrics-server.toml}.
 */
public final class AsmServerConfig {
    public static final String FILE_NAME = "advanced_server_metrics-server.toml";

    /**
     * Static initializers run top to bottom, so the order of the fields below is the order in
     * which entries are added to this builder.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The lower bound is 0 rather than 1 so the disable value is accepted.
     */
    public static final ModConfigSpec.IntValue CONCURRENCY_SAMPLE_SECONDS = BUILDER
            .comment("Interval between concurrency_sample events. Set to 0 to disable.")
            .defineInRange("concurrencySampleSeconds", 60, 0, 3600);

    /**
     * The minimum of 1 guarantees a rollup reads at least one day's files.
     */
    public static final ModConfigSpec.IntValue ROLLUP_LOOKBACK_DAYS = BUILDER
            .comment("How many days of NDJSON shards rollups read (UTC day files).")
            .defineInRange("rollupLookbackDays", 30, 1, 365);

    /**
     * The lower bound of 0 admits the disable value described in the comment.
     */
    public static final ModConfigSpec.IntValue ROLLUP_INTERVAL_TICKS = BUILDER
            .comment("Automatic rollup interval in ticks (20 ticks = 1s). Default 72000 = 1 hour. Set 0 to disable periodic rollups (startup/stop/command still run).")
            .defineInRange("rollupIntervalTicks", 72_000, 0, 6_720_000);

    public static final ModConfigSpec.BooleanValue ROLLUP_ON_STARTUP = BUILDER
            .comment("When true, runs a metrics rollup automatically when the server finishes starting.")
            .define("rollupOnStartup", true);

    /**
     * The lower bound of 0 admits the keep-all setting; the upper bound is a year of daily shards.
     */
    public static final ModConfigSpec.IntValue RAW_EVENT_RETENTION_DAYS = BUILDER
            .comment("Days to retain raw NDJSON event shards before pruning (0 = keep all).")
            .defineInRange("rawEventRetentionDays", 30, 0, 365);

    public static final ModConfigSpec.BooleanValue LOG_CHAT_META = BUILDER
            .comment("When true, logs chat_message_meta (no message body by default).")
            .define("logChatMeta", false);

    public static final ModConfigSpec.BooleanValue LOG_DIMENSION_CHANGES = BUILDER
            .comment("When true, logs dimension_change events (not shown in operator dashboard).")
            .define("logDimensionChanges", true);

    public static final ModConfigSpec.BooleanValue LOG_ECONOMY = BUILDER
            .comment("When true, logs economy_tx events emitted via API from other mods.")
            .define("logEconomy", true);

    /**
     * The validator accepts only Integer elements greater than zero, so 0, -5, 2.5 or a string are
     * rejected; an empty list is allowed, and neither order nor duplicates are checked.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> CORE_PLAYER_HOURS = BUILDER
            .comment("Core-player hour thresholds for season playtime (e.g. 10, 25, 50).")
            .defineListAllowEmpty("corePlayerHours", List.of(10, 25, 50),
                    o -> o instanceof Integer i && i > 0);

    public static final ModConfigSpec.IntValue CHURN_RISK_INACTIVE_DAYS = BUILDER
            .comment("Days of inactivity after recent activity to flag churn risk.")
            .defineInRange("churnRiskInactiveDays", 7, 1, 90);

    public static final ModConfigSpec.IntValue ACTIVATION_SESSION_MINUTES = BUILDER
            .comment("First-session length threshold for activation analysis (minutes).")
            .defineInRange("activationSessionMinutes", 30, 1, 240);

    public static final ModConfigSpec.IntValue ROLLING_AVERAGE_DAYS = BUILDER
            .comment("Rolling window for growth/change deltas (days).")
            .defineInRange("rollingAverageDays", 7, 1, 30);

    /**
     * A double bounded to 1.0–100.0, so a value such as 0.5 falls outside the accepted range.
     */
    public static final ModConfigSpec.DoubleValue ALERT_SENSITIVITY_PCT = BUILDER
            .comment("Minimum percent change to surface in alerts (e.g. 10 = 10%).")
            .defineInRange("alertSensitivityPct", 10.0, 1.0, 100.0);

    public static final ModConfigSpec.BooleanValue PRIVACY_MODE = BUILDER
            .comment("When true, strips usernames and player-specific detail from dashboard payloads.")
            .define("privacyMode", true);

    /**
     * Read by the requirement on /asm gui, where false limits the command to moderators.
     */
    public static final ModConfigSpec.BooleanValue PUBLIC_DASHBOARD_ENABLED = BUILDER
            .comment("When true, players without operator permission can open aggregate-only dashboard.")
            .define("publicDashboardEnabled", false);

    public static final ModConfigSpec.BooleanValue COLLECT_SENSITIVE_DETAIL = BUILDER
            .comment("When false, disables dimension_time and per-player drill collection.")
            .define("collectSensitiveDetail", false);

    /**
     * The range 2 to 4 also admits 3, which the comment does not name.
     */
    public static final ModConfigSpec.IntValue EXPORT_PERMISSION_LEVEL = BUILDER
            .comment("Minimum permission level for /asm export (2=moderator, 4=admin).")
            .defineInRange("exportPermissionLevel", 4, 2, 4);

    public static final ModConfigSpec.BooleanValue ALLOW_RAW_EXPORT = BUILDER
            .comment("When true, admins can export raw event data via /asm export raw.")
            .define("allowRawExport", false);

    public static final ModConfigSpec.BooleanValue MODERATOR_SHOW_USERNAMES = BUILDER
            .comment("When true and privacy mode off, moderators see limited usernames in churn lists.")
            .define("moderatorShowUsernames", false);

    /**
     * Has to follow every define call above, since SPEC is built from whatever the builder holds
     * at this point.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private AsmServerConfig() {
    }
}
