/*
 * Global, static store of the latest interaction state: ids and labels for debug display. Each
 * setter replaces one value, so the last write wins for the whole program. Null is stored as an
 * empty string, so readers never see null. Nothing here resets the values, so they keep their last
 * setting until they are overwritten.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

public final class InteractionDiagnostics {

    private static String focusedId = "";
    private static String hoveredId = "";
    private static String popoverOwnerId = "";
    private static String scrollTargetId = "";
    private static String lastKey = "";
    private static String lastMouse = "";

    private InteractionDiagnostics() {
    }

    public static String focusedId() {
        return focusedId;
    }

    public static String hoveredId() {
        return hoveredId;
    }

    public static String popoverOwnerId() {
        return popoverOwnerId;
    }

    public static String scrollTargetId() {
        return scrollTargetId;
    }

    public static String lastKey() {
        return lastKey;
    }

    public static String lastMouse() {
        return lastMouse;
    }

    /**
     * Null becomes an empty string, the same as in every setter below.
     */
    public static void setFocused(String id) {
        focusedId = id == null ? "" : id;
    }

    public static void setHovered(String id) {
        hoveredId = id == null ? "" : id;
    }

    public static void setPopoverOwner(String id) {
        popoverOwnerId = id == null ? "" : id;
    }

    public static void setScrollTarget(String id) {
        scrollTargetId = id == null ? "" : id;
    }

    public static void recordKey(String label) {
        lastKey = label == null ? "" : label;
    }

    public static void recordMouse(String label) {
        lastMouse = label == null ? "" : label;
    }
}
