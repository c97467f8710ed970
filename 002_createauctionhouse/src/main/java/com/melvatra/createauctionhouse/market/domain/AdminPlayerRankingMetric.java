package com.melvatra.createauctionhouse.market.domain;

/**
 * What the player leaderboard is sorted by. Values are Spur mills, so each value column names
 * Spur and the client formats it as currency.
 */
public enum AdminPlayerRankingMetric {
    BALANCE("Balance", "Balance (Spur)"),
    DAILY_REVENUE("Daily revenue", "Daily revenue (Spur)"),
    WEEKLY_REVENUE("Weekly revenue", "Weekly revenue (Spur)");

    private final String label;
    private final String valueColumn;

    AdminPlayerRankingMetric(String label, String valueColumn) {
        // The label is what the dropdown shows; valueColumn is the header of the value column.
        this.label = label;
        this.valueColumn = valueColumn;
    }

    public String label() {
        return label;
    }

    public String valueColumn() {
        return valueColumn;
    }

    /**
     * Every metric here is computed by the ranking service.
     */
    public boolean available() {
        // Since every metric is available, optionIds and optionLabels list all values.
        return true;
    }

    /**
     * Matches the enum name ignoring case and surrounding whitespace; anything else is BALANCE.
     */
    public static AdminPlayerRankingMetric fromId(String id) {
        if (id == null || id.isBlank()) {
            return BALANCE;
        }
        for (AdminPlayerRankingMetric metric : values()) {
            // " weekly_revenue " matches WEEKLY_REVENUE.
            if (metric.name().equalsIgnoreCase(id.trim())) {
                return metric;
            }
        }
        return BALANCE;
    }

    /** Ids of the available metrics, in the same order as {@link #optionLabels()}. */
    public static String[] optionIds() {
        // Both arrays come from values() with the same filter, so one dropdown index picks the
        // same metric in each.
        return java.util.Arrays.stream(values()).filter(AdminPlayerRankingMetric::available)
                .map(Enum::name).toArray(String[]::new);
    }

    public static String[] optionLabels() {
        return java.util.Arrays.stream(values()).filter(AdminPlayerRankingMetric::available)
                .map(AdminPlayerRankingMetric::label).toArray(String[]::new);
    }
}
