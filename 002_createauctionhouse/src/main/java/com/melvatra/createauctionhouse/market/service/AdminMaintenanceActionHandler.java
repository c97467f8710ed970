/*
 * Carries out admin maintenance commands against runtime.state: validating, saving, recording
 * reload and index-rebuild requests, and purging the ledger or invalid mailbox entries.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MailboxEntry;

final class AdminMaintenanceActionHandler {
    private final MarketRuntime runtime;
    private final AdminHandlerSupport support;

    AdminMaintenanceActionHandler(MarketRuntime runtime, AdminHandlerSupport support) {
        this.runtime = runtime;
        this.support = support;
    }

    void validate() {
        support.validateOrThrow();
    }

    /**
     * Validation runs first, so an invalid configuration throws before the save status, dirty flag
     * or persistence service are touched.
     */
    void save() {
        support.validateOrThrow();
        runtime.state.setLastSaveStatus("Saved at " + System.currentTimeMillis());
        runtime.state.setDirty(false);
        runtime.persistenceService.markDirty();
    }

    /**
     * Only records a timestamped status string; nothing is reloaded in this method.
     */
    void reload() {
        runtime.state.setLastReloadStatus("Reload requested at " + System.currentTimeMillis());
    }

    void rebuildIndexes() {
        runtime.state.setLastIndexRebuildStatus("Rebuilt at " + System.currentTimeMillis());
    }

    void clearLedger() {
        runtime.state.ledger().clear();
    }

    /**
     * Deletes mailbox entries in place by INVALID status and reports the result through the
     * index-rebuild status field.
     */
    void clearBrokenEntries() {
        runtime.state.mailbox().entrySet().removeIf(entry -> entry.getValue().status() == MailboxEntry.Status.INVALID);
        runtime.state.setLastIndexRebuildStatus("Broken entries cleared at " + System.currentTimeMillis());
    }
}
