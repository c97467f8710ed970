/*
 * Wraps an action so it runs only while enabled, and any exception it throws is caught and logged
 * under GuiSystem.ACTION instead of escaping. Instances are immutable: disabledReason and loading
 * return new copies, so chain them on the result of from. Both suppliers are evaluated on every
 * query, so the enabled state follows live screen state.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiErrorBoundary;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiSystem;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Action wrapper that runs through the error boundary and honours disabled / loading states. */
public final class SafeAction {
    private final String id;
    private final Component label;
    private final Runnable action;
    private final Supplier<Component> disabledReason;
    private final BooleanSupplier loading;
    private final String screenName;
    private final GuiComponent host;

    private SafeAction(String id, Component label, Runnable action, Supplier<Component> disabledReason,
                       BooleanSupplier loading, String screenName, GuiComponent host) {
        this.id = id;
        this.label = label;
        this.action = action;
        // Null suppliers become constants meaning "no reason" and "not loading", so later calls
        // never null-check them.
        this.disabledReason = disabledReason == null ? () -> null : disabledReason;
        this.loading = loading == null ? () -> false : loading;
        this.screenName = screenName == null ? "" : screenName;
        this.host = host;
    }

    public static SafeAction from(ActionDescriptor descriptor, String screenName, GuiComponent host) {
        Runnable run = descriptor.onRun() == null ? () -> {} : descriptor.onRun();
        return new SafeAction(descriptor.id(), descriptor.title(), run, () -> null, () -> false, screenName, host);
    }

    public SafeAction disabledReason(Supplier<Component> reason) {
        return new SafeAction(id, label, action, reason, loading, screenName, host);
    }

    public SafeAction loading(BooleanSupplier loadingSupplier) {
        return new SafeAction(id, label, action, disabledReason, loadingSupplier, screenName, host);
    }

    public String id() {
        return id;
    }

    public Component label() {
        return label;
    }

    /**
     * Loading is checked first and disables the action on its own. Otherwise only a non-null
     * reason with non-blank text disables it, so a reason of only spaces leaves the action
     * enabled.
     */
    public boolean isDisabled() {
        if (loading.getAsBoolean()) {
            return true;
        }
        Component reason = disabledReason.get();
        return reason != null && !reason.getString().isBlank();
    }

    public Component disabledReason() {
        if (loading.getAsBoolean()) {
            return Component.literal("Working…");
        }
        return disabledReason.get();
    }

    /**
     * Checks isDisabled at call time, then runs inside the error boundary with operation
     * action:<id> (for example action:save for id save), which also becomes part of the log
     * rate-limit key.
     */
    public void run() {
        if (isDisabled()) {
            return;
        }
        GuiErrorBoundary.runVoid(GuiSystem.ACTION, screenName, host, "action:" + id, action);
    }

    public Runnable guardedRunnable() {
        return this::run;
    }

    /**
     * Because onRun is the guarded runnable, clicks routed through the returned descriptor still
     * respect disabled and loading state.
     */
    public ActionDescriptor toDescriptor(ActionDescriptor.ActionStyle style) {
        return new ActionDescriptor(id, label, guardedRunnable(), style);
    }
}
