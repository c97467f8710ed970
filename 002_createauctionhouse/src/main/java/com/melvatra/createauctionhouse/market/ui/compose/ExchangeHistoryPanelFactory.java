/*
 * Builds the weekly exchange accounting view from the "exchange_context" compound in the raw UI
 * state. Top to bottom it shows a bar of week buttons, a totals line for the selected week, and
 * expense and revenue tables side by side. All three parts read that one compound, so the data
 * decides which week is marked selected and what totals and rows appear. Clicking a week only
 * sends an action carrying the week index. Detail rows are decoded from NBT lists into
 * ExchangeHistoryDetailRow records, and each table binds to a view model the screen supplies by
 * id.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ColumnDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableColumn;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableDataSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.model.ExchangeHistoryDetailRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Weekly exchange accounting (expense / revenue).
 */
public final class ExchangeHistoryPanelFactory {
    /**
     * Holds no state; all members are static builders.
     */
    private ExchangeHistoryPanelFactory() {
    }

    public static GuiComponent build(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state,
            MarketActionFactory actions) {
        // A missing key gives an empty compound, so every later read yields zero or an empty list,
        // and the panel shows "No history yet" with zero totals instead of failing.
        CompoundTag contractCtx = state.raw().getCompound("exchange_context");
        List<GuiComponent> stack = new ArrayList<>();
        stack.add(buildWeekBar(ctx, contractCtx, actions));
        stack.add(buildWeekSummary(ctx, contractCtx));
        stack.add(buildDetailSplit(screen, ctx, contractCtx));
        ColumnLayout col = new ColumnLayout("history_col", ctx.spacing().sm(), stack);
        // Growth 1.0 on both the column and its panel lets the history view fill the space it is
        // given.
        col.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return new PanelNode("history_panel", col, false).withConstraints(LayoutConstraints.builder().grow(1.0F).build());
    }

    private static GuiComponent buildWeekBar(ModernScreenContext ctx, CompoundTag contractCtx,
            MarketActionFactory actions) {
        // Asking for compound elements gives an empty list when the key is absent or holds another
        // element type, which is why the cast in the loop can assume CompoundTag.
        ListTag weeks = contractCtx.getList("history_weeks", Tag.TAG_COMPOUND);
        List<GuiComponent> buttons = new ArrayList<>();
        for (Tag raw : weeks) {
            CompoundTag week = (CompoundTag) raw;
            int index = week.getInt("index");
            boolean selected = week.getBoolean("selected");
            // The button text has four lines, with the week number shown one-based. An entry with
            // index 2 starts with "W3", followed by R, E and P lines for its revenue, expense and
            // net values.
            String label = "W" + (index + 1) + "\nR " + MarketUiFormatters.formatSpur(week.getLong("revenue"))
                    + "\nE " + MarketUiFormatters.formatSpur(week.getLong("expense"))
                    + "\nP " + MarketUiFormatters.formatSpur(week.getLong("net"));
            // The same index travels in the action's string field, its numeric field and this data
            // tag under the key "exchangeHistoryWeek".
            CompoundTag data = new CompoundTag();
            data.putInt("exchangeHistoryWeek", index);
            // Only the style depends on the entry's "selected" flag: PRIMARY for the selected
            // week, SECONDARY for the rest.
            ButtonNode btn = new ButtonNode("history_week_" + index, Component.literal(label), () ->
                    actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.PLAYER_UPDATE_DRAFT,
                            "exchangeHistoryWeek", Integer.toString(index), index, false, data)),
                    selected ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY);
            buttons.add(btn);
        }
        // Keeps the bar from being an empty row when no weeks were sent.
        if (buttons.isEmpty()) {
            buttons.add(new LabelNode("history_no_weeks", Component.literal("No history yet"), true, false));
        }
        return new RowLayout("history_week_bar", ctx.spacing().xs(), buttons);
    }

    private static GuiComponent buildWeekSummary(ModernScreenContext ctx, CompoundTag contractCtx) {
        // The totals come from separate top-level keys, not from the selected week's entry in
        // "history_weeks".
        long revenue = contractCtx.getLong("history_week_revenue");
        long expense = contractCtx.getLong("history_week_expense");
        long net = contractCtx.getLong("history_week_net");
        // The colour depends only on net. A net of zero counts as green, and a net of -5 is shown
        // in red.
        return new LabelNode("history_week_totals", Component.literal(
                "Selected week — Revenue " + MarketUiFormatters.formatSpur(revenue)
                        + " · Expenses " + MarketUiFormatters.formatSpur(expense)
                        + " · Profit " + MarketUiFormatters.formatSpur(net))
                .withStyle(net >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED), true, false);
    }

    private static GuiComponent buildDetailSplit(MarketShellScreen screen, ModernScreenContext ctx,
            CompoundTag contractCtx) {
        // The expense table is placed first, so it sits to the left of the revenue table.
        GuiComponent expense = detailTable(screen, ctx, "history_expense", "Expenses (purchases)",
                decodeDetail(contractCtx.getList("history_expense_rows", Tag.TAG_COMPOUND)));
        GuiComponent revenue = detailTable(screen, ctx, "history_revenue", "Revenue (supply payouts)",
                decodeDetail(contractCtx.getList("history_revenue_rows", Tag.TAG_COMPOUND)));
        // Both tables grow equally and keep a minimum size of 120 by 160, so neither collapses
        // when the row is narrow.
        expense.withConstraints(LayoutConstraints.builder().grow(1.0F).minSize(120, 160).build());
        revenue.withConstraints(LayoutConstraints.builder().grow(1.0F).minSize(120, 160).build());
        RowLayout row = new RowLayout("history_detail_row", ctx.spacing().sm(), List.of(expense, revenue));
        row.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return row;
    }

    private static GuiComponent detailTable(MarketShellScreen screen, ModernScreenContext ctx, String id,
            String title, List<ExchangeHistoryDetailRow> rows) {
        // The title label sits above the table in the panel's column.
        List<GuiComponent> header = List.of(new LabelNode(id + "_title", Component.literal(title).withStyle(ChatFormatting.WHITE), true, false));
        List<TableColumn<ExchangeHistoryDetailRow>> columns = List.of(
                TableColumn.text("item", Component.literal("Item"), 3, false, true,
                        r -> Component.literal(shortItem(r.itemId()))),
                TableColumn.text("qty", Component.literal("Qty"), 1, false, true,
                        r -> Component.literal(MarketUiFormatters.formatQuantity(r.quantity()))),
                TableColumn.text("avg", Component.literal("Avg"), 1, false, true,
                        r -> Component.literal(MarketUiFormatters.formatSpur(r.avgSpur()))));
        TableDataSource<ExchangeHistoryDetailRow> source = detailSource(columns, rows);
        VirtualTable<ExchangeHistoryDetailRow> table = new VirtualTable<>(id + "_table", columns, source,
                VirtualTable.TableStyle.COMPACT_ADMIN);
        // The view model id comes from the table id, so the expense and revenue tables keep
        // separate view models.
        table.bind(screen.tableViewModel(id + "_vm"), screen.rootHost());
        table.withConstraints(LayoutConstraints.builder().grow(1.0F).minSize(-1, 140).build());
        List<GuiComponent> stack = new ArrayList<>(header);
        stack.add(table);
        ColumnLayout col = new ColumnLayout(id + "_col", ctx.spacing().xs(), stack);
        col.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return new PanelNode(id + "_panel", col, true);
    }

    /**
     * Rows keep the list's order. A missing field reads as an empty string or zero. "total" is
     * decoded but none of the three columns displays it.
     */
    private static List<ExchangeHistoryDetailRow> decodeDetail(ListTag tag) {
        List<ExchangeHistoryDetailRow> rows = new ArrayList<>();
        for (Tag raw : tag) {
            CompoundTag row = (CompoundTag) raw;
            rows.add(new ExchangeHistoryDetailRow(
                    row.getString("item_id"),
                    row.getLong("qty"),
                    row.getLong("total"),
                    row.getLong("avg")));
        }
        return rows;
    }

    /**
     * Serves rows straight from the decoded list. The row key is the item id, so rows are told
     * apart by item.
     */
    private static TableDataSource<ExchangeHistoryDetailRow> detailSource(
            List<TableColumn<ExchangeHistoryDetailRow>> columns, List<ExchangeHistoryDetailRow> rows) {
        return new TableDataSource<>() {
            @Override
            public List<ExchangeHistoryDetailRow> rows() {
                return rows;
            }

            @Override
            public String rowKey(ExchangeHistoryDetailRow row) {
                return row.itemId();
            }

            @Override
            public Component cell(ColumnDescriptor column, ExchangeHistoryDetailRow row) {
                // Plain cell text is taken from the full TableCell the matching column produces.
                return tableCell(column, row).label();
            }

            @Override
            public TableCell tableCell(ColumnDescriptor column, ExchangeHistoryDetailRow row) {
                // Finds the column by id with a linear scan. An id that matches no column gives an
                // empty text cell instead of an error.
                for (TableColumn<ExchangeHistoryDetailRow> col : columns) {
                    if (col.id().equals(column.id())) {
                        return col.cell().apply(row);
                    }
                }
                return TableCell.text("");
            }
        };
    }

    /**
     * Labels longer than 22 characters are cut to 19 plus "...", so the result is never over 22. A
     * 30-character label becomes its first 19 characters followed by "...".
     */
    private static String shortItem(String itemId) {
        String label = MarketUiFormatters.itemLabel(itemId);
        if (label.length() > 22) {
            return label.substring(0, 19) + "...";
        }
        return label;
    }
}
