/*
 * Builds the exchange chart screen. It decodes exchange rows from the UI state, picks the selected
 * item from stored state keys, and lays out an item header above a split row. The row holds the
 * price chart on one side and, on the other, the instant order panel stacked over the trade
 * automation panel. When no item resolves, placeholder labels stand in for the chart and order
 * panel, while the header, automation panel and Items button are still built. Chart timeframe and
 * display mode are read back from the state's raw tag with fallbacks. Changes made in the chart
 * are sent out as a draft update through the action factory.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.SpurDisplayFormat;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.Chart;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.OhlcBar;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.OhlcSeries;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.StockChartDisplayMode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.StockChartPanel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.StockChartTimeframe;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.SplitLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ItemIconNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.model.ExchangeMarketRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Item chart with an order and automation sidebar. */
public final class ExchangeChartsPanelFactory {
    private ExchangeChartsPanelFactory() {
    }

    /**
     * Decodes rows once, resolves the selected item, and passes that single row (or null) to the
     * header, chart and order builders so they all describe the same item.
     */
    public static GuiComponent build(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state,
            MarketActionFactory actions) {
        List<ExchangeMarketRow> rows = MarketUiRowCodec.exchange(state);
        // resolveChartItem only returns an id present in rows or an empty string; the stream
        // lookup then gives null when nothing matches.
        String selectedId = resolveChartItem(state, rows);
        ExchangeMarketRow selected = rows.stream()
                .filter(r -> r.itemId().equals(selectedId))
                .findFirst()
                .orElse(null);

        List<GuiComponent> stack = new ArrayList<>();
        // The header goes first in the column stack, so it sits above the chart split row.
        stack.add(buildItemHeader(screen, ctx, selected, actions));

        // The automation panel is built whether or not an item is selected, and grows with a
        // scaled height floor of 420.
        GuiComponent automation = ExchangeContractsPanelFactory.buildTradeAutomation(screen, ctx, state, actions);
        automation.withConstraints(LayoutConstraints.builder()
                .grow(1).minSize(-1, ctx.unwrap().px(420)).build());

        // With an item selected, the order panel gets the screen's shared rowQuantities; otherwise
        // a static placeholder is shown.
        GuiComponent orderPanel = selected != null
                ? ExchangeOrderPanelFactory.build(screen, ctx, selected, state, actions, screen.rowQuantities)
                : buildOrderPlaceholder(ctx);
        // The order panel does not grow and keeps a scaled minimum width of 148.
        orderPanel.withConstraints(LayoutConstraints.builder()
                .grow(0).minSize(ctx.unwrap().px(148), -1).build());

        // The trade side stacks the order panel above the automation panel.
        ColumnLayout tradeSide = new ColumnLayout("exchange_trade_side", ctx.spacing().xs(),
                List.of(orderPanel, automation));
        tradeSide.withConstraints(LayoutConstraints.builder()
                .grow(1).minSize(ctx.unwrap().px(200), -1).build());

        GuiComponent chartArea = buildChartArea(screen, ctx, state, selected, actions);
        chartArea.withConstraints(LayoutConstraints.builder()
                .grow(1).minSize(-1, ctx.unwrap().px(200)).build());

        // The chart area takes the first slot of the split at a 0.58 ratio, with the trade side in
        // the second.
        SplitLayout mainRow = new SplitLayout("exchange_chart_row", 0.58,
                chartArea, tradeSide, true);
        mainRow.withConstraints(LayoutConstraints.builder().grow(1).build());
        stack.add(mainRow);

        ColumnLayout col = new ColumnLayout("exchange_charts_col", ctx.spacing().sm(), stack);
        col.withConstraints(LayoutConstraints.builder().grow(1).build());
        return new PanelNode("exchange_charts_panel", col, false)
                .withConstraints(LayoutConstraints.builder().grow(1).build());
    }

    /**
     * Placeholder with a title and hint, shown in the order slot when no item is selected.
     */
    private static GuiComponent buildOrderPlaceholder(ModernScreenContext ctx) {
        ColumnLayout col = new ColumnLayout("exchange_order_placeholder_col", ctx.spacing().xs(), List.of(
                new LabelNode("exchange_order_pick_title",
                        Component.literal("Instant trade").withStyle(ChatFormatting.WHITE), true, false),
                new LabelNode("exchange_order_pick_body",
                        Component.literal("Pick an item above to trade.").withStyle(ChatFormatting.GRAY), true, false)));
        col.withConstraints(LayoutConstraints.builder().grow(0).prefSize(148, -1).build());
        return new PanelNode("exchange_order_placeholder", col, true);
    }

    /**
     * Without a selection this returns a hint label. Otherwise it builds a stock chart from the
     * row's bars, using stored timeframe and mode, a callback that persists chart changes, and a
     * value formatter that follows the current compact-notation setting.
     */
    private static GuiComponent buildChartArea(MarketShellScreen screen, ModernScreenContext ctx,
            MarketUiState state, ExchangeMarketRow selected, MarketActionFactory actions) {
        if (selected == null) {
            return new LabelNode("exchange_chart_pick",
                    Component.literal("Browse items to see price chart and instant Buy/Sell.")
                            .withStyle(ChatFormatting.GRAY),
                    true, true);
        }
        StockChartPanel chart = Chart.stockChart("exchange_stock_chart", toOhlc(selected),
                resolveTimeframe(state), resolveDisplayMode(state),
                (tf, mode) -> persistChartPreferences(actions, tf, mode),
                value -> SpurDisplayFormat.formatChartValue(value,
                        MarketUiFormatters.displayFormat().compactNotation()));
        // The chart is registered with the screen under the selected item id after it is built.
        screen.registerExchangeChart(chart, selected.itemId());
        return chart;
    }

    /**
     * Public entry to the same bar conversion used for the chart here.
     */
    public static List<OhlcBar> toOhlcBars(ExchangeMarketRow row) {
        return toOhlc(row);
    }

    /**
     * Shows icon, item name and 24h change for a selected item, or a single notice label when none
     * is selected; the Items button is appended in both cases.
     */
    private static GuiComponent buildItemHeader(MarketShellScreen screen, ModernScreenContext ctx,
            ExchangeMarketRow selected, MarketActionFactory actions) {
        List<GuiComponent> header = new ArrayList<>();
        if (selected != null) {
            ItemIconNode icon = new ItemIconNode("exchange_chart_item_icon",
                    MarketUiCells.stackForId(selected.itemId()), 16);
            icon.withConstraints(LayoutConstraints.builder().grow(0).build());
            LabelNode title = new LabelNode("exchange_chart_item_title",
                    MarketUiCells.item(selected.itemId()).label(), false, false);
            title.withConstraints(LayoutConstraints.builder().grow(1).build());
            LabelNode change = new LabelNode("exchange_chart_change",
                    ExchangeUiFormat.percentWithTriangle(selected.change24hPercent()), true, false);
            change.withConstraints(LayoutConstraints.builder().grow(0).build());
            header.add(icon);
            header.add(title);
            header.add(change);
        } else {
            header.add(new LabelNode("exchange_chart_none",
                    Component.literal("No item selected — use Items"), true, false));
        }
        ButtonNode browse = new ButtonNode("exchange_chart_browse", Component.literal("Items"),
                () -> actions.selectExchangeSubview("Items", ""),
                ActionDescriptor.ActionStyle.PRIMARY);
        browse.withConstraints(LayoutConstraints.builder().grow(0).build());
        header.add(browse);
        RowLayout row = new RowLayout("exchange_chart_header", ctx.spacing().sm(), header);
        row.withConstraints(LayoutConstraints.builder().grow(0).build());
        return row;
    }

    /**
     * Checks exchange_chart_item first, then selected_target. Each is accepted only when non-blank
     * and equal to some row's itemId, so a stale id from state falls through instead of selecting
     * a missing row.
     */
    private static String resolveChartItem(MarketUiState state, List<ExchangeMarketRow> rows) {
        String fromState = state.raw().getString("exchange_chart_item");
        if (!fromState.isBlank() && rows.stream().anyMatch(r -> r.itemId().equals(fromState))) {
            return fromState;
        }
        String target = state.raw().getString("selected_target");
        if (!target.isBlank() && rows.stream().anyMatch(r -> r.itemId().equals(target))) {
            return target;
        }
        return "";
    }

    /**
     * With no action factory nothing is written. Otherwise the enum names of the chosen timeframe
     * and mode go into a draft for the CENTRAL_EXCHANGE category, along with exchangeSubview set
     * to Trade.
     */
    private static void persistChartPreferences(MarketActionFactory actions,
            StockChartTimeframe timeframe, StockChartDisplayMode mode) {
        if (actions == null) {
            return;
        }
        CompoundTag data = new CompoundTag();
        data.putString("exchangeChartTimeframe", timeframe.name());
        data.putString("exchangeChartDisplayMode", mode.name());
        data.putString("exchangeSubview", "Trade");
        actions.updateDraft(AdminActionCategory.CENTRAL_EXCHANGE, data);
    }

    /**
     * Null state, a blank value or a name that matches no constant exactly (case included) all
     * give H1.
     */
    private static StockChartTimeframe resolveTimeframe(MarketUiState state) {
        if (state == null) {
            return StockChartTimeframe.H1;
        }
        String raw = state.raw().getString("exchange_chart_timeframe");
        if (raw.isBlank()) {
            return StockChartTimeframe.H1;
        }
        try {
            return StockChartTimeframe.valueOf(raw);
        } catch (IllegalArgumentException ex) {
            return StockChartTimeframe.H1;
        }
    }

    /**
     * Null state or a blank value give CANDLE, but a non-blank name that matches no constant gives
     * LINE.
     */
    private static StockChartDisplayMode resolveDisplayMode(MarketUiState state) {
        if (state == null) {
            return StockChartDisplayMode.CANDLE;
        }
        String raw = state.raw().getString("exchange_chart_display_mode");
        if (raw.isBlank()) {
            return StockChartDisplayMode.CANDLE;
        }
        try {
            return StockChartDisplayMode.valueOf(raw);
        } catch (IllegalArgumentException ex) {
            return StockChartDisplayMode.LINE;
        }
    }

    /**
     * Hands the stored bars, chart prices, current live price and the current wall-clock time in
     * milliseconds to OhlcSeries.forStockChart.
     */
    private static List<OhlcBar> toOhlc(ExchangeMarketRow row) {
        return OhlcSeries.forStockChart(
                row.ohlcBars(), row.chartPrices(), liveChartPrice(row), System.currentTimeMillis());
    }

    /**
     * A positive mills price is scaled down by one million, so 2_500_000 becomes 2.5. A zero or
     * negative mills value falls back to currentPriceSpur().
     */
    private static float liveChartPrice(ExchangeMarketRow row) {
        if (row.currentPriceMills() > 0L) {
            return row.currentPriceMills() / 1_000_000f;
        }
        return row.currentPriceSpur();
    }
}
