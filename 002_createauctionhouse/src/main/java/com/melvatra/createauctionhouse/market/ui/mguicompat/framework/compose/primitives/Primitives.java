/*
 * Declares thirteen nested classes named after app building blocks such as navigation, dashboards,
 * forms, tables and showcases. None has fields or methods, and each has only a private
 * constructor, so they can be referred to only as types and carry no behaviour or layout logic.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

/**
 * Canonical primitive surface names for app building blocks.
 */
public final class Primitives {
    /**
     * The private constructors, here and in every nested class, stop instances being created from
     * outside the class.
     */
    private Primitives() {
    }

    public static final class TopNav {
        private TopNav() {
        }
    }

    public static final class SideNav {
        private SideNav() {
        }
    }

    public static final class MetricCardGrid {
        private MetricCardGrid() {
        }
    }

    public static final class ChartPanel {
        private ChartPanel() {
        }
    }

    public static final class SearchableTablePage {
        private SearchableTablePage() {
        }
    }

    public static final class MasterDetailPage {
        private MasterDetailPage() {
        }
    }

    public static final class SplitPanePage {
        private SplitPanePage() {
        }
    }

    public static final class DashboardPage {
        private DashboardPage() {
        }
    }

    public static final class FormPage {
        private FormPage() {
        }
    }

    public static final class ModalForm {
        private ModalForm() {
        }
    }

    public static final class ComponentGallery {
        private ComponentGallery() {
        }
    }

    public static final class ShowcaseCard {
        private ShowcaseCard() {
        }
    }

    public static final class ResponsivePreviewFrame {
        private ResponsivePreviewFrame() {
        }
    }
}
