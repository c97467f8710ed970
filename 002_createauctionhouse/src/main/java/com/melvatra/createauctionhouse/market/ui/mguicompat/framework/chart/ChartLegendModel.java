package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.List;

/**
 * Legend entries in drawing order; each entry keeps the series (or polar slice) index it stands for.
 */
public record ChartLegendModel(List<Item> items) {

    public ChartLegendModel {
        // Null becomes an empty list. The copy is unmodifiable and ignores later changes to the
        // caller's list; List.copyOf throws on null entries.
        items = items == null ? List.of() : List.copyOf(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public record Item(String label, int color, int seriesIndex) {
    }
}
