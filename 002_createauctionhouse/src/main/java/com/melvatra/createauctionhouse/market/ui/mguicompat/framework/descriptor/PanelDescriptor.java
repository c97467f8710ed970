/*
 * Describes one content region of a screen as an immutable record holding a subtitle, cards, a
 * table, charts, metrics, toolbar actions and a layout kind. The compact constructor fills in
 * missing values so consumers can iterate the lists and read the subtitle without null checks,
 * though the table may stay null. Six static factories each fix one PanelLayoutKind and fill
 * unused slots with empty lists, which gives callers a shorter argument list per layout.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Container region for cards, tables, charts, and metrics.
 * Set {@link #denseAdminLayout} for admin density; it selects the layout kind when none is given.
 */
public record PanelDescriptor(
        String id,
        Component title,
        Component subtitle,
        List<CardDescriptor> cards,
        TableDescriptor table,
        List<ChartDescriptor> charts,
        List<MetricDescriptor> metrics,
        List<ActionDescriptor> toolbarActions,
        PanelLayoutKind layoutKind,
        boolean denseAdminLayout
) implements Descriptor {
    /**
     * Null toolbarActions, cards, charts and metrics become List.of(), and a null subtitle becomes
     * Component.empty(). The table is left as given, so readers must still handle a null table,
     * which analytics always produces.
     */
    public PanelDescriptor {
        if (toolbarActions == null) {
            toolbarActions = List.of();
        }
        if (cards == null) {
            cards = List.of();
        }
        if (charts == null) {
            charts = List.of();
        }
        if (metrics == null) {
            metrics = List.of();
        }
        if (subtitle == null) {
            subtitle = Component.empty();
        }
        // An explicit layoutKind always wins over the flag. For example, CATALOG with
        // denseAdminLayout true stays CATALOG, while null with true resolves to DENSE_ADMIN and
        // null with false resolves to STANDARD.
        if (layoutKind == null) {
            layoutKind = denseAdminLayout ? PanelLayoutKind.DENSE_ADMIN : PanelLayoutKind.STANDARD;
        }
    }

    public static PanelDescriptor standard(
            String id,
            Component title,
            List<CardDescriptor> cards,
            TableDescriptor table,
            List<ChartDescriptor> charts,
            List<MetricDescriptor> metrics
    ) {
        return new PanelDescriptor(id, title, Component.empty(), cards, table, charts, metrics, List.of(),
                PanelLayoutKind.STANDARD, false);
    }

    /**
     * Parameters come in a different order from the record components (metrics, charts, table,
     * toolbar, cards), so positional callers must not copy the canonical order. This is the only
     * factory that sets denseAdminLayout to true.
     */
    public static PanelDescriptor denseAdmin(
            String id,
            Component title,
            List<MetricDescriptor> metrics,
            List<ChartDescriptor> charts,
            TableDescriptor table,
            List<ActionDescriptor> toolbar,
            List<CardDescriptor> cards
    ) {
        return new PanelDescriptor(id, title, Component.empty(), cards, table, charts, metrics, toolbar,
                PanelLayoutKind.DENSE_ADMIN, true);
    }

    public static PanelDescriptor catalog(
            String id,
            Component title,
            Component subtitle,
            List<MetricDescriptor> metrics,
            List<ActionDescriptor> headerActions,
            List<CardDescriptor> featuredCards,
            TableDescriptor table
    ) {
        // Featured cards fill the cards slot and header actions fill the toolbar slot; charts are
        // always empty for this layout.
        return new PanelDescriptor(id, title, subtitle, featuredCards, table, List.of(), metrics, headerActions,
                PanelLayoutKind.CATALOG, false);
    }

    public static PanelDescriptor dashboard(
            String id,
            Component title,
            List<MetricDescriptor> metrics,
            List<ChartDescriptor> charts,
            TableDescriptor table
    ) {
        return new PanelDescriptor(id, title, Component.empty(), List.of(), table, charts, metrics, List.of(),
                PanelLayoutKind.DASHBOARD, false);
    }

    public static PanelDescriptor analytics(String id, Component title, List<ChartDescriptor> charts, List<MetricDescriptor> metrics) {
        return new PanelDescriptor(id, title, Component.empty(), List.of(), null, charts, metrics, List.of(),
                PanelLayoutKind.ANALYTICS, false);
    }

    public static PanelDescriptor masterDetail(
            String id,
            Component title,
            TableDescriptor masterTable,
            List<CardDescriptor> detailCards
    ) {
        return new PanelDescriptor(id, title, Component.empty(), detailCards, masterTable, List.of(), List.of(), List.of(),
                PanelLayoutKind.MASTER_DETAIL, false);
    }
}
