/*
 * Walks a ScreenDescriptor tree and collects every problem into a DescriptorValidationReport,
 * instead of stopping at the first one. A single id set is shared across the whole walk, so ids
 * must be unique across the screen, shell, navs, tabs, panels, tables, columns, metrics, charts
 * and toolbar actions. validate logs each error according to DescriptorValidationMode.current()
 * and then passes the report to enforce with that same mode.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiFrameworkLog;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiSystem;
import com.melvatra.moderngui.ModernGuiMod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DescriptorValidator {
    private DescriptorValidator() {}

    /**
     * A null screen yields a single error. A blank screen id is reported but not registered.
     */
    public static DescriptorValidationReport validateReport(ScreenDescriptor screen) {
        DescriptorValidationReport report = new DescriptorValidationReport();
        if (screen == null) {
            report.add("ScreenDescriptor is null");
            return report;
        }
        Set<String> ids = new HashSet<>();
        if (screen.id() == null || screen.id().isBlank()) {
            report.add("ScreenDescriptor missing id");
        } else {
            register(ids, screen.id(), report);
        }
        if (screen.title() == null) {
            report.add("Screen " + screen.id() + " missing title");
        }
        // Each time a panel is reached it is registered again. Reusing one PanelDescriptor under
        // two navs, or under both a nav and a tab, therefore reports a duplicate id.
        if (screen.shell() != null) {
            validateShell(screen.shell(), ids, report);
        }
        for (PanelDescriptor panel : screen.panels()) {
            validatePanel(panel, ids, report);
        }
        return report;
    }

    /**
     * In STRICT_DEV each error goes to the mod logger as an error. In WARN_PROD it goes through
     * GuiFrameworkLog as a warning tagged with the screen id. In OFF nothing is logged. enforce is
     * called in every case, including when the report is valid.
     */
    public static void validate(ScreenDescriptor screen) {
        DescriptorValidationReport report = validateReport(screen);
        DescriptorValidationMode mode = DescriptorValidationMode.current();
        if (!report.isValid()) {
            for (String err : report.errors()) {
                if (mode == DescriptorValidationMode.STRICT_DEV) {
                    ModernGuiMod.LOGGER.error("[Modern GUI] {}", err);
                } else if (mode != DescriptorValidationMode.OFF) {
                    GuiFrameworkLog.warn(GuiSystem.DESCRIPTOR, screen == null ? "" : screen.id(), err);
                }
            }
        }
        report.enforce(mode);
    }

    /**
     * A shell needs at least one nav or tab. A nav without a page is accepted only when tabs
     * exist, since the shell host then falls back to tab content. At most one tab may be
     * defaultSelected.
     */
    private static void validateShell(AppShellDescriptor shell, Set<String> ids, DescriptorValidationReport report) {
        register(ids, shell.id(), report);
        if (shell.title() == null) {
            report.add("AppShell " + shell.id() + " missing title");
        }
        boolean hasNav = !shell.sideNav().isEmpty();
        boolean hasTabs = !shell.topTabs().isEmpty();
        if (!hasNav && !hasTabs) {
            report.add("AppShell " + shell.id() + " has no side nav or top tabs");
        }
        int defaultTabs = 0;
        for (NavDescriptor nav : shell.sideNav()) {
            register(ids, nav.id(), report);
            if (nav.title() == null) {
                report.add("Nav " + nav.id() + " missing title");
            }
            if (nav.page() == null && !hasTabs) {
                report.add("Nav " + nav.id() + " has no page binding and shell has no top tabs");
            }
            if (nav.page() != null) {
                validatePanel(nav.page(), ids, report);
            }
        }
        for (TabDescriptor tab : shell.topTabs()) {
            register(ids, tab.id(), report);
            if (tab.title() == null) {
                report.add("Tab " + tab.id() + " missing title");
            }
            if (tab.content() == null) {
                report.add("Tab " + tab.id() + " points to missing content panel");
            } else {
                validatePanel(tab.content(), ids, report);
            }
            if (tab.defaultSelected()) {
                defaultTabs++;
            }
        }
        if (hasTabs && defaultTabs > 1) {
            report.add("AppShell " + shell.id() + " has multiple defaultSelected tabs");
        }
    }

    private static void validatePanel(PanelDescriptor panel, Set<String> ids, DescriptorValidationReport report) {
        register(ids, panel.id(), report);
        if (panel.title() == null) {
            report.add("Panel " + panel.id() + " missing title");
        }
        if (panel.table() != null) {
            TableDescriptor table = panel.table();
            register(ids, table.id(), report);
            if (table.title() == null) {
                report.add("Table " + table.id() + " missing title");
            }
            Set<String> colIds = new HashSet<>();
            for (ColumnDescriptor col : table.columns()) {
                // A blank column id produces two errors, the empty-column one here and "Descriptor
                // missing id" from register.
                if (col.id() == null || col.id().isBlank()) {
                    report.add("Table " + table.id() + " has column with empty id");
                } else if (!colIds.add(col.id())) {
                    report.add("Table " + table.id() + " duplicate column id: " + col.id());
                }
                register(ids, col.id(), report);
                if (col.title() == null) {
                    report.add("Column " + col.id() + " missing title");
                }
            }
            if (table.columns().isEmpty()) {
                report.add("Table " + table.id() + " has no columns");
            }
        }
        // Metrics are checked for their ids only.
        if (panel.metrics() != null) {
            for (MetricDescriptor m : panel.metrics()) {
                register(ids, m.id(), report);
            }
        }
        if (panel.charts() != null) {
            for (ChartDescriptor c : panel.charts()) {
                register(ids, c.id(), report);
                if (c.title() == null) {
                    report.add("Chart " + c.id() + " missing title");
                }
                if (c.type() == null) {
                    report.add("Chart " + c.id() + " missing chart type");
                }
            }
        }
        for (ActionDescriptor action : panel.toolbarActions()) {
            register(ids, action.id(), report);
            if (action.title() == null) {
                report.add("Action " + action.id() + " missing title");
            }
        }
    }

    /**
     * A null or blank id is reported and never added to the set. Otherwise, every sighting after
     * the first is a duplicate: "x" seen three times gives two errors.
     */
    private static void register(Set<String> ids, String id, DescriptorValidationReport report) {
        if (id == null || id.isBlank()) {
            report.add("Descriptor missing id");
            return;
        }
        if (!ids.add(id)) {
            report.add("Duplicate descriptor id: " + id);
        }
    }

    /**
     * Checks only that the ids in a flat list are present and unique. Nothing is logged per error,
     * and the report is passed straight to enforce.
     */
    public static void validateAll(List<? extends Descriptor> descriptors) {
        Set<String> ids = new HashSet<>();
        DescriptorValidationReport report = new DescriptorValidationReport();
        for (Descriptor d : descriptors) {
            register(ids, d.id(), report);
        }
        report.enforce(DescriptorValidationMode.current());
    }
}
