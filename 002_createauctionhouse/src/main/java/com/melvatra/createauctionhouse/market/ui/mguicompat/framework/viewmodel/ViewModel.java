/*
 * Base for screen view models. It lazily creates one TableViewModel per table id, each wired to
 * markDirty, so any table change invokes the screen's onDirty callback. DerivedValue caches a
 * computed value until it is invalidated.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel;

import java.util.HashMap;
import java.util.Map;

public abstract class ViewModel {
    private final Runnable onDirty;
    private final Map<String, TableViewModel> tables = new HashMap<>();

    protected ViewModel(Runnable onDirty) {
        this.onDirty = onDirty;
    }

    public TableViewModel table(String tableId) {
        // Repeated calls with the same id return the same instance, preserving its filter, sort
        // and selection.
        return tables.computeIfAbsent(tableId, id -> new TableViewModel(this::markDirty));
    }

    protected void markDirty() {
        onDirty.run();
    }

    public static <T> DerivedValue<T> derived(java.util.function.Supplier<T> compute, Runnable onDirty) {
        return new DerivedValue<>(compute, onDirty);
    }

    public static final class DerivedValue<T> {
        private final java.util.function.Supplier<T> compute;
        private final Runnable onDirty;
        private T cache;
        /**
         * Starts stale so the first get computes; a stale flag rather than a null check lets null
         * be cached.
         */
        private boolean stale = true;

        DerivedValue(java.util.function.Supplier<T> compute, Runnable onDirty) {
            this.compute = compute;
            this.onDirty = onDirty;
        }

        public T get() {
            if (stale) {
                cache = compute.get();
                stale = false;
            }
            return cache;
        }

        public void invalidate() {
            // Invalidation does not recompute; it only notifies, and the next get() recomputes.
            stale = true;
            onDirty.run();
        }
    }
}
