/*
 * Builds the time-range navigation row. Day, week and month each get a group with a mode button
 * and previous/next arrows, separated by bar labels, followed by an All button and a label showing
 * the displayed range that grows to fill the remaining width. The whole row is built fresh from
 * the view model on each call, and clicks are routed through AsmDashboardActions. Arrow enablement
 * and the mode-group highlight are fixed from rangeState at build time.
 */
package com.rensalin.client.dashboard;

import com.rensalin.client.dashboard.transform.AsmMetricFormatter;
import com.rensalin.client.dashboard.transform.AsmRangeResolver;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.PaddingContainer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class AsmRangeNavigationBar
{
    private AsmRangeNavigationBar()
    {
    }

    public static GuiComponent build(AsmDashboardViewModel vm, AsmDashboardActions actions)
    {
        AnalyticsRangeState state = vm.rangeState();
        vm.payload();
        List<GuiComponent> groups = new ArrayList<>();
        groups.add(modeGroup("day", RangeMode.DAY, "1d", "‹", "›", vm, actions));
        groups.add(separator());
        groups.add(modeGroup("week", RangeMode.WEEK, "1w", "‹", "›", vm, actions));
        groups.add(separator());
        groups.add(modeGroup("month", RangeMode.MONTH, "1m", "‹", "›", vm, actions));
        groups.add(separator());
        groups.add(allButton(vm, actions));
        LabelNode rangeLabel = new LabelNode("displayed_range", Component.translatable("gui.advanced_server_metrics.displayed_range", AsmMetricFormatter.formatDisplayedRange(state)), true, true);
        // A grow weight of 1 makes the range label take the leftover row width, which keeps the
        // buttons at their natural size.
        rangeLabel.withConstraints(LayoutConstraints.builder().grow(1f).build());
        groups.add(rangeLabel);
        RowLayout row = new RowLayout("range_nav", 6, groups);
        return new PaddingContainer("range_nav_pad", row).withConstraints(LayoutConstraints.builder().paddingInsets(8, 4, 8, 4).build());
    }

    private static GuiComponent modeGroup(String id, RangeMode mode, String label, String prevLabel, String nextLabel, AsmDashboardViewModel vm, AsmDashboardActions actions)
    {
        // Captured once, so the mode button's highlight supplier returns the build-time value,
        // while allButton reads the mode live each time.
        boolean selected = vm.rangeState().mode() == mode;
        ButtonNode modeBtn = new ButtonNode(id + "_mode", Component.literal(label), () -> actions.setRangeMode(mode), ActionDescriptor.ActionStyle.SECONDARY, () -> selected);
        ButtonNode prev = new ButtonNode(id + "_prev", Component.literal(prevLabel), () -> actions.stepPrevious(mode), ActionDescriptor.ActionStyle.GHOST);
        // Arrows are enabled only for the active mode and only when the resolver allows a step.
        // For example, in WEEK mode the day and month arrows stay disabled even when stepping is
        // possible.
        prev.enabled(AsmRangeResolver.canGoPrevious(vm.rangeState(), vm.payload()) && selected);
        ButtonNode next = new ButtonNode(id + "_next", Component.literal(nextLabel), () -> actions.stepNext(mode), ActionDescriptor.ActionStyle.GHOST);
        next.enabled(AsmRangeResolver.canGoNext(vm.rangeState(), vm.payload()) && selected);
        return new RowLayout(id + "_group", 2, List.of(modeBtn, prev, next));
    }

    private static GuiComponent allButton(AsmDashboardViewModel vm, AsmDashboardActions actions)
    {
        // The selection supplier re-reads rangeState on every query rather than using a value
        // captured at build time.
        return new ButtonNode("range_all", Component.literal("All"), () -> actions.setRangeMode(RangeMode.ALL), ActionDescriptor.ActionStyle.SECONDARY, () -> vm.rangeState().mode() == RangeMode.ALL);
    }

    private static GuiComponent separator()
    {
        return new LabelNode("sep", Component.literal(" | "), true, false);
    }
}
