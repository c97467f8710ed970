/*
 * Wraps layout, render, input and action code in catch-all handlers that log through
 * GuiFrameworkLog and return a fallback, so one failing component does not abort the screen. run,
 * runVoid and runBool differ only in what they return on failure. renderFallback draws an error
 * card in the failed component's bounds. Each failure is reported with the component's slash path
 * from ComponentPath.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.state.StateCards;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Try/catch wrappers for layout, render, and input. Returns fallbacks so the screen stays usable. */
public final class GuiErrorBoundary {
    private GuiErrorBoundary() {
    }

    /**
     * Catches Throwable, so Errors are absorbed too. The fallback supplier is evaluated only after
     * a failure, and any exception it throws is not caught.
     */
    public static <T> T run(GuiSystem system, String screenName, GuiComponent component, String operation,
                            Supplier<T> action, Supplier<T> fallback) {
        try {
            return action.get();
        } catch (Throwable t) {
            log(system, screenName, component, operation, null, null, t);
            return fallback.get();
        }
    }

    public static void runVoid(GuiSystem system, String screenName, GuiComponent component, String operation,
                               Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            log(system, screenName, component, operation, null, null, t);
        }
    }

    /**
     * Unlike run, the log entry carries the component's bounds and the input event name, and a
     * failure returns false to the caller.
     */
    public static boolean runBool(GuiSystem system, String screenName, GuiComponent component, String operation,
                                  String inputEvent, BooleanSupplier action) {
        try {
            return action.getAsBoolean();
        } catch (Throwable t) {
            log(system, screenName, component, operation, component == null ? null : component.bounds(), inputEvent, t);
            return false;
        }
    }

    /**
     * Null or blank text falls back to "UI Error" and "See log for details.".
     */
    public static GuiComponent errorCard(String id, String title, String detail) {
        return StateCards.error(id,
                Component.literal(title != null && !title.isBlank() ? title : "UI Error"),
                Component.literal(detail != null && !detail.isBlank() ? detail : "See log for details."));
    }

    /** Render a contained error fallback in place of a failed component. */
    public static void renderFallback(GuiGraphics graphics, GuiContext ctx, GuiComponent component,
                                      String screenName, String operation, Throwable error) {
        // Logs under ROOT first. The card's id is <component id>_err, and its detail reads like
        // "IllegalStateException: bad size", ending in null when the exception has no message;
        // component must be non-null.
        log(GuiSystem.ROOT, screenName, component, operation, component.bounds(), null, error);
        GuiComponent card = errorCard(component.id() + "_err", "Component error",
                error.getClass().getSimpleName() + ": " + error.getMessage());
        // The card takes the failed component's bounds, so the fallback occupies exactly its
        // space.
        card.applyLayout(component.bounds());
        card.render(graphics, ctx);
    }

    private static void log(GuiSystem system, String screenName, GuiComponent component, String operation,
                            Bounds rect, String inputEvent, Throwable error) {
        GuiFrameworkLog.error(system, screenName, component == null ? "" : ComponentPath.of(component),
                operation, rect, inputEvent, error);
    }
}
