/*
 * Places two chart cards side by side in one row, each wrapping a chart with its title at a shared
 * size. Both cards are given grow weight 1, so the row's free width is split equally between them.
 * Card ids come from the row id with "_bar" or "_pie" appended, so the row id should be unique for
 * the two to stay distinct.
 */
package com.rensalin.client.dashboard.transform;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartCardNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartSize;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Shared layout helpers for ASM analytics panels (equal-width chart pairs).
 */
public final class AsmChartPairLayout {

	private AsmChartPairLayout() {
	}

	public static GuiComponent barAndPie(
			String id,
			int gap,
			Component barTitle,
			ChartWidget bar,
			Component pieTitle,
			ChartWidget pie,
			ChartSize size) {
		// The bar card comes first, so it sits on the left.
		return new RowLayout(id, gap,
				List.of(chartCard(id + "_bar", barTitle, bar, size), chartCard(id + "_pie", pieTitle, pie, size)));
	}

	private static GuiComponent chartCard(
			String id,
			Component title,
			ChartWidget chart,
			ChartSize size) {
		return ChartCardNode.of(id, title, chart, size)
				.withConstraints(LayoutConstraints.builder().grow(1f).build());
	}
}
