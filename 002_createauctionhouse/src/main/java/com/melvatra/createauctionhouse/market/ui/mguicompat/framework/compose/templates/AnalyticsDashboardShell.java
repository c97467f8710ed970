/*
 * Assembles a screen shell as one fill column: a top slot with the caller's header and/or the
 * host's header controls, then optional tabs, an optional pinned toolbar, and finally the body
 * inside a scroll area. Positive padding wraps the column in a padding container, while zero or
 * negative padding returns the column bare.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome.ScreenHeaderControls;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.FillColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.PaddingContainer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;

import java.util.ArrayList;
import java.util.List;

public final class AnalyticsDashboardShell {
    private AnalyticsDashboardShell() {
    }

    public static GuiComponent compose(RootGuiHost host, GuiComponent header, GuiComponent tabs, GuiComponent body, int padding) {
        // Overload with no pinned toolbar.
        return compose(host, header, tabs, null, body, padding);
    }

    public static GuiComponent compose(
            RootGuiHost host,
            GuiComponent header,
            GuiComponent tabs,
            GuiComponent pinnedToolbar,
            GuiComponent body,
            int padding) {
        List<GuiComponent> fixed = new ArrayList<>();
        // Controls are built with the close button shown. When header and controls are both
        // present they are stacked, when only one exists it is used alone, and with neither the
        // top slot is omitted.
        GuiComponent chrome = ScreenHeaderControls.build(host, host.shellOptions().showClose(true));
        if (header != null) {
            if (chrome != null) {
                fixed.add(mergeHeader(header, chrome));
            } else {
                fixed.add(header);
            }
        } else if (chrome != null) {
            fixed.add(chrome);
        }
        if (tabs != null) fixed.add(tabs);
        if (pinnedToolbar != null) fixed.add(pinnedToolbar);
        // Only the scroll area gets grow 1, so it takes the leftover height while the fixed rows
        // keep their size.
        GuiComponent scroll = new ScrollLayout("analytics_body_scroll", body)
                .withConstraints(LayoutConstraints.builder().grow(1f).build());
        fixed.add(scroll);
        GuiComponent col = FillColumnLayout.shell("analytics_shell", fixed.toArray(new GuiComponent[0]));
        // The wrapper carries both the padding and grow 1.
        if (padding > 0) {
            return new PaddingContainer("analytics_shell_pad", col)
                    .withConstraints(LayoutConstraints.builder().padding(padding).grow(1f).build());
        }
        return col;
    }

    private static GuiComponent mergeHeader(GuiComponent header, GuiComponent chrome) {
        // The header sits above the controls, 4 apart.
        return new ColumnLayout("analytics_header_stack", 4, java.util.List.of(header, chrome));
    }
}
