/*
 * Snapshot for the admin screen: which optional integrations are present, validation error count,
 * unsaved state, last status messages, and per-hook Create status.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.Map;

public record AdminDiagnostics(
    boolean numismaticsAvailable,
    boolean modernGuiAvailable,
    boolean createAvailable,
    int validationErrorCount,
    boolean dirty,
    String codecCoverageStatus,
    String lastSaveStatus,
    String lastReloadStatus,
    String lastIndexRebuildStatus,
    String lastErrorMessage,
    Map<String, String> createHookStatuses
) {}
