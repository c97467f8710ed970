/*
 * Writes GUI framework errors and warnings to the shared mod logger with a [ModernGUI][system]
 * prefix. Errors are throttled per distinct failure through a static map of last-log times shared
 * across threads; warn and devWarn are not throttled.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.moderngui.ModernGuiMod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Rate-limited structured logging for the GUI framework. No per-frame mod log spam. */
public final class GuiFrameworkLog {
    private static final long RATE_LIMIT_MS = 5_000L;
    /**
     * Maps each failure key to the wall-clock millisecond time it was last written.
     */
    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    private GuiFrameworkLog() {
    }

    public static void error(GuiSystem system, String screenName, String componentPath, String operation,
                             Throwable error) {
        error(system, screenName, componentPath, operation, null, null, error);
    }

    public static void error(GuiSystem system, String screenName, String componentPath, String operation,
                             Bounds layoutRect, String inputEvent, Throwable error) {
        if (error == null) {
            return;
        }
        // The key omits the rect and input event, so the same exception at different positions or
        // events still counts as one failure.
        String key = system + "|" + nullToEmpty(screenName) + "|" + nullToEmpty(componentPath) + "|"
                + nullToEmpty(operation) + "|" + error.getClass().getName() + "|" + nullToEmpty(error.getMessage());
        long now = System.currentTimeMillis();
        Long last = LAST_LOGGED.get(key);
        // Example: first logged at t=0, a repeat at 4999 ms is dropped, and one at 5000 ms is
        // written and resets the timestamp.
        if (last != null && now - last < RATE_LIMIT_MS) {
            return;
        }
        LAST_LOGGED.put(key, now);
        // Formats as "x,y WxH", for example 10,20 100x40; a null or empty rect prints "-".
        String rect = layoutRect == null || layoutRect.isEmpty()
                ? "-"
                : layoutRect.x() + "," + layoutRect.y() + " " + layoutRect.width() + "x" + layoutRect.height();
        String event = inputEvent == null || inputEvent.isBlank() ? "-" : inputEvent;
        ModernGuiMod.LOGGER.error("[ModernGUI][{}] screen={} path={} op={} rect={} event={}",
                system, nullToEmpty(screenName), nullToEmpty(componentPath), nullToEmpty(operation),
                rect, event, error);
    }

    public static void warn(GuiSystem system, String screenName, String message) {
        ModernGuiMod.LOGGER.warn("[ModernGUI][{}] screen={} {}", system, nullToEmpty(screenName), message);
    }

    /**
     * Dev/configuration warning for things the developer should fix (missing factory,
     * keyless binding, unmapped icon). Silenced with {@code -Dmoderngui.dev.silent=true}.
     */
    public static void devWarn(String message) {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("moderngui.dev.silent")) {
            return;
        }
        ModernGuiMod.LOGGER.warn("[ModernGUI][dev] {}", message);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
