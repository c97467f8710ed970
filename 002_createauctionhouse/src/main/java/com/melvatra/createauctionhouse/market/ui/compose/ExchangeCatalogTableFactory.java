/*
 * Builds the scrollable tables for the exchange catalog: item tables over ExchangeMarketRow and a
 * company table over CompanyStockRow. Each public builder trims its rows to the first 500 and
 * assembles a column list. It passes both to build(), which wraps them in a keyed data source,
 * creates a COMPACT_ADMIN VirtualTable, and binds it to the view model and host. The builder then
 * sets layout constraints on the result. The data source finds each cell by matching the requested
 * column id against the same column list, so the ids in a table must be distinct for every column
 * to be reachable.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ColumnDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableColumn;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableDataSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.model.CompanyStockRow;
import com.melvatra.createauctionhouse.market.ui.model.ExchangeMarketRow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** Virtual tables for the exchange catalog. */
public final class ExchangeCatalogTableFactory {
    /**
     * Row ceiling applied by cap(), both before the columns are built and again whenever the data
     * source is asked for rows; a 750-row list shows only its first 500.
     */
    private static final int MAX_VISIBLE = 500;

    private ExchangeCatalogTableFactory() {
    }

    /**
     * Same result as the six-argument exchangeItemsTable with no Chart column.
     */
    public static VirtualTable<ExchangeMarketRow> exchangeCatalog(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<ExchangeMarketRow> rows,
            TableViewModel viewModel,
            boolean admin) {
        return exchangeItemsTable(host, ctx, rows, viewModel, admin);
    }

    public static VirtualTable<ExchangeMarketRow> exchangeItemsTable(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<ExchangeMarketRow> rows,
            TableViewModel viewModel,
            boolean admin) {
        // tradeColumn is false, so no Chart action column is added.
        return exchangeItemsTable(host, ctx, rows, viewModel, admin, false);
    }

    /**
     * Fixed five-column picker that always omits the stock, supply, demand and admin model
     * columns; its Order column reflects canDemand() per row.
     */
    public static VirtualTable<ExchangeMarketRow> demandSchedulePickerTable(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<ExchangeMarketRow> rows,
            TableViewModel viewModel) {
        List<ExchangeMarketRow> capped = cap(rows);
        List<TableColumn<ExchangeMarketRow>> columns = List.of(
                itemCol("item", "Item", 2, r -> MarketUiCells.item(r.itemId())),
                col("industry", "Industry", 1, r -> Component.literal(r.industry())),
                styledCol("price", "Price", 1, r -> ExchangeUiFormat.spurPriceWithChange(
                        r.formattedCurrentPrice(), r.change24hPercent())),
                styledCol("change", "Today %", 1, ExchangeCatalogTableFactory::changeCell),
                col("order", "Order", 1, ExchangeCatalogTableFactory::scheduleOrderCell));
        // The table id here is a constant, whereas exchangeItemsTable derives its id from the view
        // model.
        VirtualTable<ExchangeMarketRow> table = build(host, "contract_demand_catalog", columns, capped,
                viewModel, ExchangeMarketRow::itemId);
        // Only the height floor is set here (160); the width slot is left at -1.
        table.withConstraints(LayoutConstraints.builder().grow(1).minSize(-1, 160).build());
        return table;
    }

    private static Component scheduleOrderCell(ExchangeMarketRow row) {
        return row.canDemand() ? Component.literal("Ready") : Component.literal("Disabled");
    }

    /**
     * Column order is item, industry, price, stock, supply, demand, then the three admin columns,
     * then 24h %, then Chart. That gives 7 columns for a non-admin table without trade, 10 for
     * admin, plus one if tradeColumn is set.
     */
    public static VirtualTable<ExchangeMarketRow> exchangeItemsTable(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<ExchangeMarketRow> rows,
            TableViewModel viewModel,
            boolean admin,
            boolean tradeColumn) {
        List<ExchangeMarketRow> capped = cap(rows);
        List<TableColumn<ExchangeMarketRow>> columns = new ArrayList<>();
        columns.add(itemCol("item", "Item", 2, r -> MarketUiCells.item(r.itemId())));
        columns.add(col("industry", "Industry", 1, r -> Component.literal(r.industry())));
        columns.add(styledCol("price", "Price", 1, r -> ExchangeUiFormat.spurPriceWithChange(
                r.formattedCurrentPrice(), r.change24hPercent())));
        columns.add(signedQtyCol("stock", "Stock", 1, ExchangeMarketRow::signedStockQty));
        // The admin flag is passed into the row so it can choose which 24h supply and demand
        // figures to display.
        columns.add(qtyCol("supply", "Supply", 1, row -> row.displaySupply24hQty(admin)));
        columns.add(qtyCol("demand", "Demand", 1, row -> row.displayDemand24hQty(admin)));
        if (admin) {
            // Synthetic demand is negated before signed formatting, so a model demand of 40 shows
            // as -40 next to positive synthetic supply.
            columns.add(signedQtyCol("synth_d", "Model ▼", 1, row -> -row.syntheticDemand24hQty()));
            columns.add(signedQtyCol("synth_s", "Model ▲", 1, ExchangeMarketRow::syntheticSupply24hQty));
            columns.add(styledCol("delta", "Δ Stock (24h)", 1, ExchangeCatalogTableFactory::deltaCell));
        }
        columns.add(styledCol("change", "24h %", 1, ExchangeCatalogTableFactory::changeCell));
        if (tradeColumn) {
            // Uses actionCol, whose last TableColumn.text flag is false where every plain text
            // column passes true; the cell text is always "Chart".
            columns.add(actionCol("trade", "Chart", 1, row -> Component.literal("Chart")));
        }
        // Appending viewModel.hashCode() gives tables bound to different view models different
        // ids.
        VirtualTable<ExchangeMarketRow> table = build(host, "exchange_items_" + viewModel.hashCode(), columns, capped, viewModel,
                ExchangeMarketRow::itemId);
        // Admin tables get a taller height floor (180 against 140) to go with their extra columns.
        table.withConstraints(LayoutConstraints.builder().grow(1).minSize(-1, admin ? 180 : 140).build());
        return table;
    }

    /**
     * Company rows are keyed by team id rather than item id; all five columns are fixed.
     */
    public static VirtualTable<CompanyStockRow> companyCatalog(
            RootGuiHost host,
            List<CompanyStockRow> rows,
            TableViewModel viewModel) {
        List<CompanyStockRow> capped = cap(rows);
        List<TableColumn<CompanyStockRow>> columns = List.of(
                TableColumn.text("team", Component.literal("Team"), 2, false, true, CompanyStockRow::coloredDisplayName),
                styledColCompany("ptr", "PTR %", 1, r -> ExchangeUiFormat.percentWithTriangle(r.ptr() * 100.0)),
                styledColCompany("price", "Price", 1, r -> ExchangeUiFormat.spurPriceWithChange(r.formattedPrice(), 0)),
                styledColCompany("d24", "24h Δ", 1, r -> changeCellCompany(r.change24hPercent())),
                styledColCompany("d7", "7d Δ", 1, r -> changeCellCompany(r.change7dPercent())));
        VirtualTable<CompanyStockRow> table = build(host, "company_catalog_table", columns, capped, viewModel, CompanyStockRow::teamId);
        table.withConstraints(LayoutConstraints.builder().grow(1).minSize(-1, 180).build());
        return table;
    }

    /**
     * Combines the net stock delta and net flow delta into one admin-only cell.
     */
    private static Component deltaCell(ExchangeMarketRow row) {
        return ExchangeUiFormat.signedStockDelta(row.netStockDelta24h(), row.netFlowDelta24h());
    }

    private static Component changeCell(ExchangeMarketRow row) {
        return changeCellCompany(row.change24hPercent());
    }

    private static Component changeCellCompany(double percent) {
        return ExchangeUiFormat.percentWithTriangle(percent);
    }

    /**
     * Wraps the formatted Component in MarketUiCells.spurAmount, producing an item-style TableCell
     * instead of plain text.
     */
    private static TableColumn<ExchangeMarketRow> styledCol(
            String id, String title, int weight,
            Function<ExchangeMarketRow, Component> cell) {
        return TableColumn.item(id, Component.literal(title), weight, r -> MarketUiCells.spurAmount(cell.apply(r)));
    }

    /**
     * The data source is created before the table and binding happens last, so the table already
     * has its columns and source when bind() runs.
     */
    private static <R> VirtualTable<R> build(
            RootGuiHost host,
            String id,
            List<TableColumn<R>> columns,
            List<R> rows,
            TableViewModel viewModel,
            Function<R, String> rowKeyFn) {
        TableDataSource<R> source = keyedSource(columns, rows, rowKeyFn);
        VirtualTable<R> table = new VirtualTable<>(id, columns, source, VirtualTable.TableStyle.COMPACT_ADMIN);
        table.bind(viewModel, host);
        return table;
    }

    /**
     * Plain text column; both boolean flags of TableColumn.text are fixed here for every column
     * made through this helper.
     */
    private static <R> TableColumn<R> col(String id, String title, int weight, Function<R, Component> cell) {
        return TableColumn.text(id, Component.literal(title), weight, false, true, cell);
    }

    /**
     * Same wrapping as styledCol, typed for company rows.
     */
    private static TableColumn<CompanyStockRow> styledColCompany(
            String id, String title, int weight,
            Function<CompanyStockRow, Component> cell) {
        return TableColumn.item(id, Component.literal(title), weight, r -> MarketUiCells.spurAmount(cell.apply(r)));
    }

    private static <R> TableColumn<R> actionCol(String id, String title, int weight, Function<R, Component> cell) {
        return TableColumn.text(id, Component.literal(title), weight, false, false, cell);
    }

    private static <R> TableColumn<R> itemCol(String id, String title, int weight, Function<R, TableCell> cell) {
        return TableColumn.item(id, Component.literal(title), weight, cell);
    }

    /**
     * Quantity columns render through MarketUiFormatters.formatQuantity as unsigned text, unlike
     * signedQtyCol.
     */
    private static <R> TableColumn<R> qtyCol(String id, String title, int weight, Function<R, Long> qtyFn) {
        return col(id, title, weight, r -> Component.literal(MarketUiFormatters.formatQuantity(qtyFn.apply(r))));
    }

    private static TableColumn<ExchangeMarketRow> signedQtyCol(String id, String title, int weight,
            Function<ExchangeMarketRow, Long> qtyFn) {
        return col(id, title, weight, r -> ExchangeUiFormat.signedQuantity(qtyFn.apply(r)));
    }

    /**
     * Lists of 500 or fewer come back unchanged; longer ones come back as a subList view over the
     * first 500 entries, not a copy.
     */
    private static <R> List<R> cap(List<R> rows) {
        if (rows.size() <= MAX_VISIBLE) {
            return rows;
        }
        return rows.subList(0, MAX_VISIBLE);
    }

    /**
     * Anonymous source that resolves rows, keys and cells from the column list and key function
     * captured here.
     */
    private static <R> TableDataSource<R> keyedSource(
            List<TableColumn<R>> columns,
            List<R> rows,
            Function<R, String> rowKeyFn) {
        return new TableDataSource<>() {
            @Override
            public List<R> rows() {
                // Capping again keeps the source within MAX_VISIBLE even if given a longer list;
                // for the already-capped lists from build() it returns them as is.
                return cap(rows);
            }

            @Override
            public String rowKey(R row) {
                // A null key function falls back to the interface's default key, though every
                // caller in this class supplies one.
                return rowKeyFn != null ? rowKeyFn.apply(row) : TableDataSource.super.rowKey(row);
            }

            @Override
            public Component cell(ColumnDescriptor column, R row) {
                // Text-only callers get the label of the same cell tableCell would build.
                return tableCell(column, row).label();
            }

            @Override
            public TableCell tableCell(ColumnDescriptor column, R row) {
                // Linear search by column id; the first column with a matching id wins.
                for (TableColumn<R> c : columns) {
                    if (c.id().equals(column.id())) {
                        return c.cell().apply(row);
                    }
                }
                // An id with no matching column yields an empty text cell instead of failing.
                return TableCell.text("");
            }
        };
    }
}
