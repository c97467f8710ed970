/*
 * Assembles the market shell's outer layout: a header, then the body stretched to fill the
 * remaining height. The header holds an optional balance badge beside the title, optional header
 * controls, and a horizontally scrollable tab row. Title, tabs, selected tab and the raw tag all
 * come from a MarketUiState fixed at construction. Tab clicks are routed through
 * MarketActionFactory.selectTab.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome.ScreenHeaderControls;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives.TabScaffold;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.TabDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.FillColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.OverflowMode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ItemIconNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Chrome builders (header, tabs, balance badge) for the market shell.
 */
public final class MarketChromeFactory {
    private final MarketShellScreen screen;
    private final MarketUiState state;
    private final MarketActionFactory actions;

    public MarketChromeFactory(MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        this.screen = screen;
        this.state = state;
        this.actions = actions;
    }

    public GuiComponent build(ModernScreenContext ctx, GuiComponent body) {
        ctx.spacing().md();

        List<GuiComponent> header = new ArrayList<>();
        // Returns null when the raw tag lacks the balance label. In that case the title is added
        // alone, with no grow.
        GuiComponent balance = buildBalanceBadge(ctx);
        LabelNode title = new LabelNode("title", Component.literal(state.title()), false, true);
        if (balance != null) {
            // With a badge present, the title grows to take the row width left after the badge.
            title.withConstraints(LayoutConstraints.builder().grow(1f).build());
            header.add(new RowLayout("market_top_row", ctx.spacing().md(), List.of(balance, title)));
        } else {
            header.add(title);
        }
        // The header controls may be null, in which case they are left out.
        GuiComponent chrome = ScreenHeaderControls.build(screen.rootHost(), screen.shellOptions());
        if (chrome != null) header.add(chrome);
        header.add(buildTabs(ctx));

        // Body: ocupa todo el espacio restante bajo el header
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());

        // Children stack as title row, controls and tabs, then the body panel. Its grow of 1 lets
        // it take all leftover height.
        List<GuiComponent> shellChildren = new ArrayList<>(header);
        shellChildren.add(new PanelNode("body_wrap", body, false).withConstraints(LayoutConstraints.builder().grow(1f).build()));
        return FillColumnLayout.shell("market_shell", shellChildren.toArray(GuiComponent[]::new));
    }

    private GuiComponent buildBalanceBadge(ModernScreenContext ctx) {
        CompoundTag raw = state.raw();
        // The label key alone decides whether a badge exists. The spur icon is added only when
        // spur_item_id is non-blank.
        if (!raw.contains("player_balance_label")) return null;
        String itemId = raw.getString("spur_item_id");
        String label = raw.getString("player_balance_label");
        List<GuiComponent> rowChildren = new ArrayList<>();
        if (itemId != null && !itemId.isBlank()) {
            rowChildren.add(new ItemIconNode("player_spur_icon", MarketUiCells.stackForId(itemId), 16));
        }
        rowChildren.add(new LabelNode("player_balance", Component.literal(label), false, true));
        RowLayout row = new RowLayout("player_balance_row", ctx.spacing().xs(), rowChildren);
        // A grow of 0 keeps the badge at its natural width so the title absorbs the extra space.
        row.withConstraints(LayoutConstraints.builder().grow(0f).build());
        return row;
    }

    private GuiComponent buildTabs(ModernScreenContext ctx) {
        CompoundTag raw = state.raw();
        List<TabDescriptor> tabs = new ArrayList<>();
        // Stays 0 when selectedTab matches no tab. If a name appears twice, the last match wins.
        int selectedIndex = 0;
        for (int i = 0; i < state.tabs().size(); i++) {
            String tab = state.tabs().get(i);
            if (tab.equals(state.selectedTab())) {
                selectedIndex = i;
            }
            // Only "Mailbox" and "Daily Rewards" can show a notification, each driven by its own
            // boolean in the raw tag.
            boolean notify = "Mailbox".equals(tab) && raw.getBoolean("tab_notify_mailbox")
                    || "Daily Rewards".equals(tab) && raw.getBoolean("tab_notify_daily_rewards");
            tabs.add(new TabDescriptor("tab_" + tab, Component.literal(tab), null, false, notify));
        }
        // The callback resolves the clicked index back to a tab name from state.tabs and sends it
        // through selectTab.
        GuiComponent row = TabScaffold.tabRow("market_tabs", tabs, idx -> actions.selectTab(state.tabs().get(idx)), selectedIndex);
        // Height cap is 26 scaled pixels in compact mode and 28 otherwise. It is applied to both
        // the row and its scroll wrapper.
        int tabH = ctx.unwrap().px(ctx.isCompact() ? 26 : 28);
        row.withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .maxSize(-1, tabH)
                .build());
        // Wrapping the row in a horizontally overflowing scroll lets tabs that do not fit the
        // width scroll sideways instead of being cut off.
        ScrollLayout scroll = new ScrollLayout("market_tabs_scroll", row);
        scroll.withHorizontalOverflow(true);
        scroll.withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .maxSize(-1, tabH)
                .overflow(OverflowMode.SCROLL)
                .build());
        return scroll;
    }

}
