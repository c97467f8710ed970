package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

/**
 * The user's preferred chart type. AUTO keeps what each chart asks for; the others are applied by
 * ChartPreferenceResolver within compatible families. Declaration order is the dropdown order.
 */
public enum ChartPreferenceKind {
    AUTO("auto", "Auto"),
    LINE("line", "Line"),
    SMOOTH_LINE("smooth_line", "Smooth line"),
    MULTI_LINE("multi_line", "Multi-line"),
    BAR("bar", "Bar"),
    PIE("pie", "Pie"),
    DONUT("donut", "Donut"),
    DUAL_AXIS("dual_axis", "Dual axis");

    /**
     * The id is what gets stored, so renaming it makes saved preferences fall back to AUTO.
     */
    private final String id;
    private final String label;

    ChartPreferenceKind(String id, String label) {
        this.id = id;
        this.label = label;
    }

    /** Stable id stored in the user preferences file. */
    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    /** Matching ignores case; null, empty or unknown ids resolve to AUTO. */
    public static ChartPreferenceKind byId(String id) {
        // Only null and empty are caught here; " line" with a space matches nothing and also gives
        // AUTO.
        if (id == null || id.isEmpty()) {
            return AUTO;
        }
        for (ChartPreferenceKind kind : values()) {
            // Ids are compared, not labels, so "Smooth line" resolves to AUTO.
            if (kind.id.equalsIgnoreCase(id)) {
                return kind;
            }
        }
        return AUTO;
    }

    /** Labels in declaration order, so a dropdown index maps straight onto values(). */
    public static String[] labels() {
        ChartPreferenceKind[] values = values();
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i].label;
        }
        return out;
    }

    /** Dropdown index of the kind; null reads as AUTO. */
    public static int indexOf(ChartPreferenceKind kind) {
        // The ordinal is the dropdown index because labels() follows values(); reordering
        // constants moves the indices.
        return (kind == null ? AUTO : kind).ordinal();
    }
}
