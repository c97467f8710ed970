/*
 * Builds the sortable VirtualTable widgets for the market screens: auction listings, buy orders,
 * mailbox entries, server shop and sell catalogues, transaction ledgers, player rankings, the live
 * leaderboard and admin player lists. Each table builder declares its columns with the col,
 * itemCol and spurMillsCol helpers. It wraps its rows in an anonymous TableDataSource that looks
 * cells up by column id and picks a sort comparator from the first row's type, then binds the
 * table to the host and view model. When a MarketActionFactory is passed, cell clicks become
 * AdminAction messages sent through it. When a MarketRowQuantityState is passed, per-row quantity
 * text is kept there, and every edit marks the host layout dirty.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.ui.MarketRowQuantityState;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ColumnDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.ColumnCellKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableColumn;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableDataSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.model.MarketHistoryRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketListingRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketMailboxRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketOrderRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerLeaderboardRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerRankingRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketSellRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketShopRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** Builds shared VirtualTable instances with consistent columns across market screens. */
public final class MarketTableFactory {
    /**
     * Upper bound on rows handed to any table built here; cap keeps only the first 250 entries, so
     * a 300-row list shows rows 0 to 249 and the rest are not reachable from the table.
     */
    private static final int MAX_VISIBLE = 250;

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private MarketTableFactory() {
    }

    /**
     * Overload without per-row quantity state: no inline quantity column is added, and a Buy click
     * uses the single buyQuantity for every row.
     */
    public static VirtualTable<MarketListingRow> browseListings(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketListingRow> rows,
            TableViewModel viewModel,
            java.util.function.Consumer<Long> onSelect,
            MarketActionFactory actions,
            long buyQuantity) {
        // Passing null quantities selects the fixed-quantity behaviour in listingTable.
        return browseListings(host, ctx, rows, viewModel, onSelect, actions, buyQuantity, null);
    }

    public static VirtualTable<MarketListingRow> browseListings(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketListingRow> rows,
            TableViewModel viewModel,
            java.util.function.Consumer<Long> onSelect,
            MarketActionFactory actions,
            long buyQuantity,
            MarketRowQuantityState quantities) {
        // Rows are trimmed to MAX_VISIBLE before the columns and the data source see them, so
        // sorting only reorders the kept rows.
        List<MarketListingRow> capped = cap(rows);
        // The true flag marks this as the market view, which enables the buy quantity default, the
        // inline buy_qty column and its edit handler when quantities is not null.
        return listingTable(host, ctx, "browse_table", capped, viewModel, onSelect, actions, true, buyQuantity, quantities);
    }

    /**
     * Shows the player's listings without any quantity input; market is false and buyQuantity is
     * 0, so only the Cancel action applies to rows the viewer owns.
     */
    public static VirtualTable<MarketListingRow> myListings(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketListingRow> rows,
            TableViewModel viewModel,
            java.util.function.Consumer<Long> onSelect,
            MarketActionFactory actions) {
        // With market false, a click on a row not owned by the viewer still sends a buy, with
        // quantity Math.max(1, 0) = 1.
        return listingTable(host, ctx, "my_listings_table", cap(rows), viewModel, onSelect, actions, false, 0L);
    }

    /**
     * Overload without quantity state; every fill click uses fillQuantity, raised to at least 1.
     */
    public static VirtualTable<MarketOrderRow> marketOrders(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketOrderRow> rows,
            TableViewModel viewModel,
            java.util.function.Consumer<Long> onSelect,
            MarketActionFactory actions,
            long fillQuantity) {
        // Null quantities means no fill_qty column and no inline text handler are installed.
        return marketOrders(host, ctx, rows, viewModel, onSelect, actions, fillQuantity, null);
    }

    public static VirtualTable<MarketOrderRow> marketOrders(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketOrderRow> rows,
            TableViewModel viewModel,
            java.util.function.Consumer<Long> onSelect,
            MarketActionFactory actions,
            long fillQuantity,
            MarketRowQuantityState quantities) {
        // The default must be stored before the columns are built, because the fill_qty cells read
        // their text from this state as soon as the table renders.
        if (quantities != null) {
            quantities.setOrderFillDefault(fillQuantity);
        }
        List<MarketOrderRow> capped = cap(rows);
        // A mutable ArrayList is used so the optional fill_qty column can be inserted between
        // Buyer and Remaining while keeping the column order stable.
        List<TableColumn<MarketOrderRow>> columns = new ArrayList<>(List.of(
                itemCol("item", "Wanted Item", 2, r -> MarketUiCells.item(r.item(), r.displayStack())),
                col("qty", "Qty Needed", 1, r -> Component.literal(Long.toString(r.qty()))),
                spurMillsCol("offer", "Unit Offer", 1, MarketOrderRow::unitOfferSpur),
                col("buyer", "Buyer", 2, r -> Component.literal(r.buyer()))));
        if (quantities != null) {
            // The inline column only appears when per-row state exists; its cell text comes from
            // the state for the row id.
            columns.add(inlineQtyCol("fill_qty", r -> quantities.orderFillQtyText(r.id())));
        }
        // Remaining repeats qty, so both columns show the same number and both sort by qty in
        // orderComparator.
        columns.addAll(List.of(
                col("remaining", "Remaining", 1, r -> Component.literal(Long.toString(r.qty()))),
                col("expires", "Expires", 1, r -> Component.literal(MarketUiFormatters.formatExpiry(r.expiresAt(), r.expired()))),
                col("fill", "Action", 1, r -> Component.literal(orderActionLabel(r)))));
        // Orders are keyed by their numeric id, and onSelect receives row selections through the
        // shared build path.
        VirtualTable<MarketOrderRow> table = build(host, ctx, "orders_table", columns, capped, viewModel, onSelect, MarketOrderRow::id);
        // Without an action factory the table is display-only: no edit or click handlers are
        // attached.
        if (actions != null) {
            if (quantities != null) {
                // Stores the typed text for that order and asks the host to lay out again, so the
                // edited value is shown on the next pass.
                table.setInlineTextHandler((row, text) -> {
                    quantities.setOrderFillQtyText(row.id(), text);
                    host.markLayoutDirty();
                }, (row, colId) -> isOpenOrder(row) && !row.own());
            }
            table.setCellActionHandler(Set.of("fill"), (row, column) -> {
                // Closed orders show their status instead of an action, so clicks on them do
                // nothing.
                if (!isOpenOrder(row)) {
                    return;
                }
                // The same column acts as Cancel for the viewer's own orders and Fill for others,
                // mirroring orderActionLabel.
                if (row.own()) {
                    actions.send(new AdminAction(AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_CANCEL,
                            Long.toString(row.id()), "", 0L, false, new CompoundTag()));
                } else {
                    // The quantity comes from the per-row state when present, otherwise from
                    // fillQuantity floored at 1; for example, fillQuantity 0 with no state sends
                    // 1.
                    long qty = quantities == null ? Math.max(1L, fillQuantity) : quantities.orderFillQty(row.id());
                    actions.send(new AdminAction(AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_FILL,
                            Long.toString(row.id()), "", qty, false, new CompoundTag()));
                }
            });
        }
        return table;
    }

    /**
     * Lists the viewer's own orders with a Cancel column; there is no row selection callback and
     * no quantity input.
     */
    public static VirtualTable<MarketOrderRow> myOrders(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketOrderRow> rows,
            TableViewModel viewModel,
            MarketActionFactory actions) {
        List<MarketOrderRow> capped = cap(rows);
        List<TableColumn<MarketOrderRow>> columns = List.of(
                itemCol("item", "Wanted Item", 2, r -> MarketUiCells.item(r.item(), r.displayStack())),
                col("qty", "Qty Needed", 1, r -> Component.literal(Long.toString(r.qty()))),
                spurMillsCol("offer", "Unit Offer", 1, MarketOrderRow::unitOfferSpur),
                col("buyer", "Buyer", 2, r -> Component.literal(r.buyer())),
                col("expires", "Expires", 1, r -> Component.literal(MarketUiFormatters.formatExpiry(r.expiresAt(), r.expired()))),
                col("cancel", "Cancel", 1, r -> Component.literal("Cancel")));
        // The empty consumer discards selection events, since this view only reacts to Cancel
        // clicks.
        VirtualTable<MarketOrderRow> table = build(host, ctx, "my_orders_table", columns, capped, viewModel, ignored -> {
        }, MarketOrderRow::id);
        if (actions != null) {
            // Cancel clicks send PLAYER_ORDER_CANCEL for any row, without the ACTIVE or PARTIAL
            // check that marketOrders applies.
            table.setCellActionHandler(Set.of("cancel"), (row, column) -> actions.send(
                    new AdminAction(AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_CANCEL, Long.toString(row.id()), "", 0L, false, new CompoundTag())));
        }
        return table;
    }

    /**
     * Builds the player mailbox table under the fixed id mailbox_table.
     */
    public static VirtualTable<MarketMailboxRow> mailbox(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketMailboxRow> rows,
            TableViewModel viewModel,
            MarketActionFactory actions) {
        cap(rows);
        List<TableColumn<MarketMailboxRow>> columns = List.of(
                col("type", "Type", 1, r -> wordsComponent(r.type())),
                itemCol("item", "Item", 2, r -> mailboxItemCell(r)),
                col("qty", "Qty", 1, r -> Component.literal(Long.toString(r.qty()))),
                col("reason", "Reason", 1, r -> wordsComponent(r.type())),
                col("source", "From", 2, r -> wordsComponent(r.source())),
                col("created", "Created", 1, r -> Component.literal(MarketUiFormatters.formatTime(r.createdAt()))),
                col("claim", "Claim", 1, r -> Component.literal(r.claimable() ? "Claim" : "-")));
        // The returned table comes entirely from the id overload below, which builds its own
        // columns.
        return mailbox(host, ctx, "mailbox_table", rows, viewModel, actions);
    }

    /**
     * Player mailbox table with a caller-chosen id; Claim cells are clickable and all other
     * columns are display-only.
     */
    public static VirtualTable<MarketMailboxRow> mailbox(
            RootGuiHost host,
            ModernScreenContext ctx,
            String id,
            List<MarketMailboxRow> rows,
            TableViewModel viewModel,
            MarketActionFactory actions) {
        // Trimmed rows feed the data source; mailbox rows are sorted by mailboxComparator because
        // the first row is a MarketMailboxRow.
        List<MarketMailboxRow> capped = cap(rows);
        List<TableColumn<MarketMailboxRow>> columns = List.of(
                col("type", "Type", 1, r -> wordsComponent(r.type())),
                itemCol("item", "Item", 2, r -> mailboxItemCell(r)),
                col("qty", "Qty", 1, r -> Component.literal(Long.toString(r.qty()))),
                col("status", "Status", 1, r -> wordsComponent(r.status())),
                col("source", "From", 2, r -> wordsComponent(r.source())),
                col("created", "Created", 1, r -> Component.literal(MarketUiFormatters.formatTime(r.createdAt()))),
                col("claim", "Claim", 1, r -> Component.literal(r.claimable() ? "Claim" : "")));
        // simpleSource passes no key function, so row keys fall back to the TableDataSource
        // default implementation.
        TableDataSource<MarketMailboxRow> source = simpleSource(columns, capped);
        VirtualTable<MarketMailboxRow> table = new VirtualTable<>(id, columns, source, VirtualTable.TableStyle.PLAYER_SHOP);
        bind(host, table, viewModel);
        if (actions != null) {
            table.setCellActionHandler(Set.of("claim"), (row, column) -> {
                if (row.claimable()) {
                    // The row id is sent both as the target string and in the quantity slot of the
                    // AdminAction.
                    actions.send(new AdminAction(AdminActionCategory.MAINTENANCE, AdminActionType.PLAYER_MAILBOX_CLAIM,
                            Long.toString(row.id()), "", row.id(), false, new CompoundTag()));
                }
            });
        }
        // grow(1f) lets the table take up the remaining space in its parent layout.
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return table;
    }

    /**
     * Admin view of the server shop catalogue, with Edit and Delete action cells per entry.
     */
    public static VirtualTable<MarketShopRow> serverShopAdmin(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketShopRow> rows,
            TableViewModel viewModel,
            MarketActionFactory actions) {
        // Limit shows "inf" for a limit of zero or below, otherwise purchased over limit, so 3
        // purchased of 10 reads "3/10".
        List<TableColumn<MarketShopRow>> columns = List.of(
                itemCol("item", "Item", 2, r -> MarketUiCells.item(r.item())),
                col("category", "Category", 1, r -> wordsComponent(r.category())),
                spurMillsCol("price", "Unit Price", 1, MarketShopRow::unitPriceSpur),
                col("limit", "Limit", 1, r -> Component.literal(r.purchaseLimit() <= 0 ? "inf" : r.purchased() + "/" + r.purchaseLimit())),
                col("edit", "Edit", 1, r -> Component.literal("Edit")),
                col("delete", "Delete", 1, r -> Component.literal("Delete")));
        // Shop ids are strings, so the long key is the id's hash read as unsigned; a hashCode of
        // -1 becomes 4294967295, which build then turns back into a string key.
        VirtualTable<MarketShopRow> table = build(host, ctx, "admin_shop_table", columns, cap(rows), viewModel, ignored -> {
        }, r -> Integer.toUnsignedLong(r.id().hashCode()));
        if (actions != null) {
            table.setCellActionHandler(Set.of("edit", "delete"), (row, column) -> {
                // Edit first asks the screen to open the catalogue edit modal (true selects the
                // shop side) and then sends SHOP_SELECT for the same id.
                if ("edit".equals(column)) {
                    if (actions != null) {
                        actions.screen().requestCatalogEditModal(row.id(), true);
                    }
                    actions.send(new AdminAction(AdminActionCategory.SERVER_SHOP, AdminActionType.SHOP_SELECT, row.id(), "", 0L, false, new CompoundTag()));
                } else {
                    // The label comes from MarketUiFormatters.itemLabel over the item and its
                    // display name and is shown in the confirmation prompt.
                    String label = MarketUiFormatters.itemLabel(row.item(), row.displayName());
                    // The SHOP_REMOVE send is handed to confirmDestructive as a callback instead
                    // of being sent directly.
                    actions.confirmDestructive(ctx, "Remove shop item",
                            "Remove " + label + " from the server shop?\n\nThis cannot be undone.",
                            () -> actions.send(new AdminAction(AdminActionCategory.SERVER_SHOP, AdminActionType.SHOP_REMOVE, row.id(), "", 0L, false, new CompoundTag())));
                }
            });
        }
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return table;
    }

    /**
     * Admin view of the server sell catalogue; it mirrors serverShopAdmin, with payout and
     * accepted counts in place of price and purchases.
     */
    public static VirtualTable<MarketSellRow> serverSellAdmin(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketSellRow> rows,
            TableViewModel viewModel,
            MarketActionFactory actions) {
        List<TableColumn<MarketSellRow>> columns = List.of(
                itemCol("item", "Item", 2, r -> MarketUiCells.item(r.item())),
                col("category", "Category", 1, r -> wordsComponent(r.category())),
                spurMillsCol("payout", "Unit Payout", 1, MarketSellRow::unitPayoutSpur),
                col("limit", "Limit", 1, r -> Component.literal(r.sellLimit() <= 0 ? "inf" : r.accepted() + "/" + r.sellLimit())),
                col("edit", "Edit", 1, r -> Component.literal("Edit")),
                col("delete", "Delete", 1, r -> Component.literal("Delete")));
        // Keys are built the same way as for shop rows: the unsigned hash of the string id.
        VirtualTable<MarketSellRow> table = build(host, ctx, "admin_sell_table", columns, cap(rows), viewModel, ignored -> {
        }, r -> Integer.toUnsignedLong(r.id().hashCode()));
        if (actions != null) {
            table.setCellActionHandler(Set.of("edit", "delete"), (row, column) -> {
                if ("edit".equals(column)) {
                    if (actions != null) {
                        // false tells requestCatalogEditModal to open the sell-side editor.
                        actions.screen().requestCatalogEditModal(row.id(), false);
                    }
                    actions.send(new AdminAction(AdminActionCategory.SERVER_SELL, AdminActionType.SELL_SELECT, row.id(), "", 0L, false, new CompoundTag()));
                } else {
                    // The removal message names the item through the same itemLabel formatting as
                    // the shop table.
                    String label = MarketUiFormatters.itemLabel(row.item(), row.displayName());
                    actions.confirmDestructive(ctx, "Remove sell item",
                            "Remove " + label + " from server sell?\n\nThis cannot be undone.",
                            () -> actions.send(new AdminAction(AdminActionCategory.SERVER_SELL, AdminActionType.SELL_REMOVE, row.id(), "", 0L, false, new CompoundTag())));
                }
            });
        }
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return table;
    }

    /**
     * Overload without quantity state; the qty column then shows buyQuantity for every row and no
     * click or edit handlers are installed.
     */
    public static VirtualTable<MarketShopRow> serverShop(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketShopRow> rows,
            TableViewModel viewModel,
            MarketActionFactory actions,
            long buyQuantity) {
        return serverShop(host, ctx, rows, viewModel, actions, buyQuantity, null);
    }

    /**
     * Player-facing server shop table with a per-row quantity column and a Buy action.
     */
    public static VirtualTable<MarketShopRow> serverShop(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketShopRow> rows,
            TableViewModel viewModel,
            MarketActionFactory actions,
            long buyQuantity,
            MarketRowQuantityState quantities) {
        // Seeds the shop default before the qty cells read it.
        if (quantities != null) {
            quantities.setShopDefault(buyQuantity);
        }
        List<TableColumn<MarketShopRow>> columns = List.of(
                itemCol("item", "Item", 2, r -> MarketUiCells.item(r.item())),
                col("category", "Category", 1, r -> wordsComponent(r.category())),
                spurMillsCol("price", "Unit Price", 1, MarketShopRow::unitPriceSpur),
                inlineQtyCol("qty", r -> quantities == null ? Long.toString(buyQuantity) : quantities.shopQtyText(r.id())),
                col("limit", "Limit", 1, r -> Component.literal(r.purchaseLimit() <= 0 ? "inf" : r.purchased() + "/" + r.purchaseLimit())),
                col("buy", "Buy", 1, r -> Component.literal(r.enabled() ? "Buy" : "-")));
        VirtualTable<MarketShopRow> table = build(host, ctx, "server_shop_table", columns, cap(rows), viewModel, ignored -> {
        }, r -> Integer.toUnsignedLong(r.id().hashCode()));
        // Both actions and quantities are required; if either is null the table is read-only and
        // Buy clicks do nothing.
        if (actions != null && quantities != null) {
            table.setInlineTextHandler((row, text) -> {
                quantities.setShopQtyText(row.id(), text);
                host.markLayoutDirty();
            }, (row, colId) -> true);
            table.setCellActionHandler(Set.of("buy"), (row, column) -> {
                // Disabled entries show "-" in the Buy column and are skipped here.
                if (row.enabled()) {
                    // The quantity is read from the per-row state at click time, so the most
                    // recently typed text is what gets sent.
                    actions.send(
                            new AdminAction(AdminActionCategory.SERVER_SHOP, AdminActionType.PLAYER_SHOP_BUY, row.id(), "", quantities.shopQty(row.id()), false,
                                    new CompoundTag()));
                }
            });
        }
        return table;
    }

    /**
     * Overload without quantity state; the Max column then shows unchecked and no handlers are
     * installed.
     */
    public static VirtualTable<MarketSellRow> serverSell(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketSellRow> rows,
            TableViewModel viewModel,
            MarketActionFactory actions,
            long sellQuantity) {
        return serverSell(host, ctx, rows, viewModel, actions, sellQuantity, null);
    }

    /**
     * Player-facing server sell table with a Max check toggle, a quantity column and a Sell
     * action.
     */
    public static VirtualTable<MarketSellRow> serverSell(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketSellRow> rows,
            TableViewModel viewModel,
            MarketActionFactory actions,
            long sellQuantity,
            MarketRowQuantityState quantities) {
        // Seeds the sell default before the qty cells read it.
        if (quantities != null) {
            quantities.setSellDefault(sellQuantity);
        }
        List<TableColumn<MarketSellRow>> columns = List.of(
                itemCol("item", "Item", 2, r -> MarketUiCells.item(r.item())),
                col("category", "Category", 1, r -> wordsComponent(r.category())),
                spurMillsCol("payout", "Unit Payout", 1, MarketSellRow::unitPayoutSpur),
                sellMaxCol("sell_max", r -> quantities != null && quantities.sellMax(r.id())),
                inlineQtyCol("qty", r -> quantities == null ? Long.toString(sellQuantity) : quantities.sellQtyText(r.id())),
                col("limit", "Limit", 1, r -> Component.literal(r.sellLimit() <= 0 ? "inf" : r.accepted() + "/" + r.sellLimit())),
                col("sell", "Sell", 1, r -> Component.literal(r.enabled() ? "Sell" : "-")));
        VirtualTable<MarketSellRow> table = build(host, ctx, "server_sell_table", columns, cap(rows), viewModel, ignored -> {
        }, r -> Integer.toUnsignedLong(r.id().hashCode()));
        if (actions != null && quantities != null) {
            // Clicking the Max cell flips the row's flag in the state, and the host re-lays out so
            // the check mark and the editability of the row change together.
            table.setCheckToggleHandler(Set.of("sell_max"), (row, column) -> {
                quantities.toggleSellMax(row.id());
                host.markLayoutDirty();
            });
            table.setInlineTextHandler((row, text) -> {
                quantities.setSellQtyText(row.id(), text);
                host.markLayoutDirty();
            }, (row, colId) -> !quantities.sellMax(row.id()));
            table.setCellActionHandler(Set.of("sell"), (row, column) -> {
                // Disabled entries show "-" and send nothing.
                if (!row.enabled()) {
                    return;
                }
                if (quantities.sellMax(row.id())) {
                    // Max mode sends the marker "max" with quantity -1 in place of a number.
                    actions.send(new AdminAction(AdminActionCategory.SERVER_SELL, AdminActionType.PLAYER_SELL_EXECUTE, row.id(), "max", -1L, false, new CompoundTag()));
                } else {
                    // Otherwise the quantity comes from the row's current text in the state.
                    actions.send(new AdminAction(AdminActionCategory.SERVER_SELL, AdminActionType.PLAYER_SELL_EXECUTE, row.id(), "", quantities.sellQty(row.id()), false, new CompoundTag()));
                }
            });
        }
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return table;
    }

    /**
     * Plain transaction history table; false leaves out nothing today but is passed through as
     * adminDetail.
     */
    public static VirtualTable<MarketHistoryRow> history(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketHistoryRow> rows,
            TableViewModel viewModel) {
        return ledgerTable(host, ctx, "history_table", rows, viewModel, false);
    }

    /**
     * Same ledger layout under the player_ledger_table id, with adminDetail set to true.
     */
    public static VirtualTable<MarketHistoryRow> playerLedger(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketHistoryRow> rows,
            TableViewModel viewModel) {
        return ledgerTable(host, ctx, "player_ledger_table", rows, viewModel, true);
    }

    /**
     * Shared ledger layout for history and player ledger tables; the adminDetail flag is accepted
     * but the column set does not depend on it.
     */
    private static VirtualTable<MarketHistoryRow> ledgerTable(
            RootGuiHost host,
            ModernScreenContext ctx,
            String id,
            List<MarketHistoryRow> rows,
            TableViewModel viewModel,
            boolean adminDetail) {
        List<MarketHistoryRow> capped = cap(rows);
        // Columns are added one by one because Unit and Balance are optional and depend on the row
        // data.
        List<TableColumn<MarketHistoryRow>> columns = new ArrayList<>();
        columns.add(col("time", "Time", 1, r -> Component.literal(MarketUiFormatters.formatTime(r.timestamp()))));
        columns.add(col("type", "Type", 2, r -> wordsComponent(r.type())));
        columns.add(col("system", "Source", 1, r -> wordsComponent(r.system())));
        columns.add(itemCol("item", "Item", 2, r -> MarketUiCells.item(r.item())));
        columns.add(col("qty", "Qty", 1, r -> Component.literal(Long.toString(r.qty()))));
        // Unit appears only if at least one kept row has a unit value; rows without one then show
        // 0 in that column.
        if (capped.stream().anyMatch(MarketHistoryRow::hasUnitMills)) {
            columns.add(spurMillsCol("unit", "Unit", 1, r -> r.hasUnitMills() ? r.unitMills() : 0L));
        }
        // Net is always shown, from the row's spur amount.
        columns.add(spurMillsCol("spur", "Net", 1, MarketHistoryRow::spur));
        // Balance follows the same rule: with rows A (balance 500) and B (none), the column
        // appears, and B shows 0.
        if (capped.stream().anyMatch(MarketHistoryRow::hasBalanceAfter)) {
            columns.add(spurMillsCol("balance", "Balance", 1, r -> r.hasBalanceAfter() ? r.balanceAfter() : 0L));
        }
        columns.add(col("other", "Other Party", 2, r -> Component.literal(r.otherParty())));
        columns.add(col("status", "Status", 1, r -> wordsComponent(r.status())));
        // History rows are keyed by their numeric id and sorted by historyComparator, where
        // unknown columns fall back to timestamp order.
        return build(host, ctx, id, columns, capped, viewModel, ignored -> {}, MarketHistoryRow::id);
    }

    /**
     * Simple three-column ranking table with a caller-chosen id; rows are keyed by player id.
     */
    public static VirtualTable<MarketPlayerRankingRow> playerRankings(
            RootGuiHost host,
            ModernScreenContext ctx,
            String tableId,
            List<MarketPlayerRankingRow> rows,
            TableViewModel viewModel) {
        List<MarketPlayerRankingRow> capped = cap(rows);
        List<TableColumn<MarketPlayerRankingRow>> columns = List.of(
                col("rank", "#", 1, r -> Component.literal(Integer.toString(r.rank()))),
                col("player", "Player", 3, r -> Component.literal(r.playerName())),
                col("value", "Value", 2, r -> Component.literal(formatRankingValue(r))));
        // The key function takes playerId directly, so rows with a blank or null id use the
        // default key.
        TableDataSource<MarketPlayerRankingRow> source = keyedSource(columns, capped, MarketPlayerRankingRow::playerId);
        // COMPACT_ADMIN style is used here instead of the PLAYER_SHOP style that build applies.
        VirtualTable<MarketPlayerRankingRow> table = new VirtualTable<>(tableId, columns, source, VirtualTable.TableStyle.COMPACT_ADMIN);
        bind(host, table, viewModel);
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return table;
    }

    /**
     * Leaderboard table whose rows are read live from the screen's raw UI state on every data
     * request, instead of from a fixed list.
     */
    public static VirtualTable<MarketPlayerLeaderboardRow> playerLeaderboard(
            MarketShellScreen host,
            ModernScreenContext ctx,
            String tableId) {
        // The viewer id comes from the same raw state and is used to highlight the viewer's own
        // row.
        UUID viewerId = parseViewerId(host.uiState().raw());
        // Masks out the top byte of the theme's primary text colour, leaving only the RGB bits;
        // for example, 0xFFE0E0E0 becomes 0x00E0E0E0.
        int mainColor = ctx.theme().textPrimary() & 0x00FFFFFF;
        List<TableColumn<MarketPlayerLeaderboardRow>> columns = List.of(
                leaderboardCol("rank", "#", 1, r -> Component.literal(Integer.toString(r.rank()))),
                leaderboardCol("player", "Player", 3, r -> leaderboardPlayerName(r, viewerId, mainColor)),
                leaderboardCol("team", "Team", 2, r -> Component.literal(r.teamName() == null || r.teamName().isBlank() ? "-" : r.teamName())),
                itemCol("balance", "Balance", 2,
                        r -> MarketUiCells.spurAmount(MarketUiFormatters.formatBalance(r.balanceMills()))),
                leaderboardRevenueCol("daily", "24h revenue", 2,
                        MarketPlayerLeaderboardRow::dailyRevenueMills, MarketPlayerLeaderboardRow::dailyRevenuePercent),
                leaderboardRevenueCol("weekly", "7d revenue", 2,
                        MarketPlayerLeaderboardRow::weeklyRevenueMills, MarketPlayerLeaderboardRow::weeklyRevenuePercent));
        // Each call decodes the leaderboard rows again from the current raw tag, so the table
        // always reflects the latest state.
        java.util.function.Supplier<List<MarketPlayerLeaderboardRow>> rows = () ->
                MarketUiRowCodec.playerLeaderboard(host.uiState().raw());
        // Uses the stored leaderboard_revision when the tag has one, otherwise the current row
        // count, as the base of the data revision.
        java.util.function.LongSupplier liveRevision = () -> host.uiState().raw().contains("leaderboard_revision")
                ? host.uiState().raw().getLong("leaderboard_revision") : rows.get().size();
        // The live source mixes this revision with the row hashes in dataRevision, so a change to
        // either one alters the value the table compares.
        TableDataSource<MarketPlayerLeaderboardRow> source = keyedLiveSource(columns, rows, MarketPlayerLeaderboardRow::playerId, liveRevision);
        VirtualTable<MarketPlayerLeaderboardRow> table = new VirtualTable<>(tableId, columns, source, VirtualTable.TableStyle.COMPACT_ADMIN);
        // Bound with no view model, directly to the screen's root host.
        table.bind(null, host.rootHost());
        // Gives the screen a callback that bumps the table's data revision, so the screen can push
        // a refresh when leaderboard data arrives.
        host.setLeaderboardTableRefresh(table::bumpDataRevision);
        // Besides growing, the table keeps a minimum height of 160 units converted through px, and
        // the width is left unconstrained (-1).
        table.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, ctx.unwrap().px(160)).build());
        return table;
    }

    /**
     * Text column for the leaderboard; the numeric flag is set for the ids balance, daily and
     * weekly, and the fifth flag is always false.
     */
    private static <R> TableColumn<R> leaderboardCol(String id, String title, int weight, Function<R, Component> cell) {
        return TableColumn.text(id, Component.literal(title), weight,
                "balance".equals(id) || "daily".equals(id) || "weekly".equals(id),
                false, cell);
    }

    /**
     * Only the viewer's own row gets the theme colour; without a known viewer id, every name uses
     * the default style.
     */
    private static Component leaderboardPlayerName(MarketPlayerLeaderboardRow row, UUID viewerId, int mainColor) {
        if (viewerId != null && viewerId.equals(row.playerId())) {
            return Component.literal(row.playerName()).withStyle(Style.EMPTY.withColor(mainColor));
        }
        return Component.literal(row.playerName());
    }

    /**
     * Returns null for a missing or blank viewer_player_id and for any value UUID.fromString
     * rejects, so a bad id disables highlighting instead of throwing.
     */
    private static UUID parseViewerId(CompoundTag raw) {
        String id = raw.getString("viewer_player_id");
        if (id.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A label containing "spur" in any case formats the value as currency; other labels are
     * appended after a space, so 12 with label "sales" reads "12 sales", and 12 with a null or
     * blank label reads "12".
     */
    private static String formatRankingValue(MarketPlayerRankingRow row) {
        if (row.valueLabel() != null && row.valueLabel().toLowerCase(java.util.Locale.ROOT).contains("spur")) {
            return MarketUiFormatters.formatSpur(row.value());
        }
        return row.value() + (row.valueLabel() == null || row.valueLabel().isBlank() ? "" : " " + row.valueLabel());
    }

    /**
     * Read-only admin overview of player balances and counts, keyed by player id.
     */
    public static VirtualTable<MarketPlayerRow> adminPlayers(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketPlayerRow> rows,
            TableViewModel viewModel) {
        List<MarketPlayerRow> capped = cap(rows);
        List<TableColumn<MarketPlayerRow>> columns = List.of(
                col("player", "Player", 2, r -> Component.literal(r.playerName())),
                spurMillsCol("wallet", "Wallet", 1, MarketPlayerRow::wallet),
                spurMillsCol("buffer", "Buffer", 1, MarketPlayerRow::bank),
                spurMillsCol("spur", "Total", 1, MarketPlayerRow::spur),
                col("listings", "Listings", 1, r -> Component.literal(Long.toString(r.listings()))),
                col("orders", "Orders", 1, r -> Component.literal(Long.toString(r.orders()))),
                col("mailbox", "Mailbox", 1, r -> Component.literal(Long.toString(r.mailbox()))),
                col("warnings", "Warnings", 2, r -> Component.literal(r.warnings())));
        TableDataSource<MarketPlayerRow> source = keyedSource(columns, capped, MarketPlayerRow::playerId);
        VirtualTable<MarketPlayerRow> table = new VirtualTable<>("admin_players", columns, source, VirtualTable.TableStyle.COMPACT_ADMIN);
        bind(host, table, viewModel);
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return table;
    }

    /**
     * Overload that forwards with no quantity state.
     */
    private static VirtualTable<MarketListingRow> listingTable(
            RootGuiHost host,
            ModernScreenContext ctx,
            String id,
            List<MarketListingRow> rows,
            TableViewModel viewModel,
            java.util.function.Consumer<Long> onSelect,
            MarketActionFactory actions,
            boolean market,
            long buyQuantity) {
        return listingTable(host, ctx, id, rows, viewModel, onSelect, actions, market, buyQuantity, null);
    }

    /**
     * Shared builder for the browse and my-listings tables; market switches on buy quantities, and
     * quantities holds the per-row text.
     */
    private static VirtualTable<MarketListingRow> listingTable(
            RootGuiHost host,
            ModernScreenContext ctx,
            String id,
            List<MarketListingRow> rows,
            TableViewModel viewModel,
            java.util.function.Consumer<Long> onSelect,
            MarketActionFactory actions,
            boolean market,
            long buyQuantity,
            MarketRowQuantityState quantities) {
        // Only the market view has a buy default; my-listings never touches the quantity state.
        if (market && quantities != null) {
            quantities.setListingBuyDefault(buyQuantity);
        }
        List<TableColumn<MarketListingRow>> columns = new ArrayList<>();
        // Marks the viewer's own listings by appending " (yours)" to the item label while keeping
        // the same icon.
        columns.add(itemCol("item", "Item", 2, r -> {
            TableCell cell = MarketUiCells.item(r.item(), r.displayStack());
            if (!r.own()) {
                return cell;
            }
            return TableCell.item(cell.icon(), Component.literal(cell.label().getString() + " (yours)"));
        }));
        columns.add(col("qty", "Qty", 1, r -> Component.literal(Long.toString(r.qty()))));
        columns.add(spurMillsCol("price", "Unit Price", 1, MarketListingRow::unitPriceSpur));
        columns.add(col("seller", "Seller", 2, r -> Component.literal(r.seller())));
        // The buy_qty column is inserted between Seller and Remaining only for the market view
        // with state.
        if (market && quantities != null) {
            columns.add(inlineQtyCol("buy_qty", r -> quantities.listingBuyQtyText(r.id())));
        }
        columns.addAll(List.of(
                col("remaining", "Remaining", 1, r -> Component.literal(Long.toString(r.qty()))),
                col("expires", "Expires", 1, r -> Component.literal(MarketUiFormatters.formatExpiry(r.expiresAt(), r.expired()))),
                col("action", "Action", 1, r -> Component.literal(listingActionLabel(r)))));
        // The caller's rows are passed as-is, since both public entry points have already capped
        // them.
        VirtualTable<MarketListingRow> table = build(host, ctx, id, columns, rows, viewModel, onSelect, MarketListingRow::id);
        if (actions != null) {
            if (market && quantities != null) {
                // Buy quantity text is editable only on open listings the viewer does not own,
                // which are the rows that would send a buy.
                table.setInlineTextHandler((row, text) -> {
                    quantities.setListingBuyQtyText(row.id(), text);
                    host.markLayoutDirty();
                }, (row, colId) -> isOpenListing(row) && !row.own());
            }
            table.setCellActionHandler(Set.of("action"), (row, column) -> {
                // Listings that are neither ACTIVE nor PARTIAL show their status word and ignore
                // clicks.
                if (!isOpenListing(row)) {
                    return;
                }
                // Own listings cancel, and all others buy, matching listingActionLabel.
                if (row.own()) {
                    actions.send(new AdminAction(AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_CANCEL,
                            Long.toString(row.id()), "", 0L, false, new CompoundTag()));
                } else {
                    // The quantity comes from the per-row state when present, otherwise
                    // buyQuantity floored at 1, so my-listings with buyQuantity 0 sends 1.
                    long qty = quantities == null ? Math.max(1L, buyQuantity) : quantities.listingBuyQty(row.id());
                    actions.send(new AdminAction(AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_BUY,
                            Long.toString(row.id()), "", qty, false, new CompoundTag()));
                }
            });
        }
        return table;
    }

    /**
     * Common path for tables keyed by a numeric id: it wraps the rows in a keyed source, applies
     * the PLAYER_SHOP style, binds to the host and lets the table grow.
     */
    private static <R> VirtualTable<R> build(
            RootGuiHost host,
            ModernScreenContext ctx,
            String id,
            List<TableColumn<R>> columns,
            List<R> rows,
            TableViewModel viewModel,
            java.util.function.Consumer<Long> onSelect,
            Function<R, Long> idExtractor) {
        // The long id is turned into a decimal string because row keys are strings and are also
        // used as the sort tie-breaker.
        TableDataSource<R> source = keyedSource(columns, rows, r -> Long.toString(idExtractor.apply(r)));
        VirtualTable<R> table = new VirtualTable<>(id, columns, source, VirtualTable.TableStyle.PLAYER_SHOP);
        bind(host, table, viewModel);
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return table;
    }

    /**
     * Every table built here is bound through this helper.
     */
    private static void bind(RootGuiHost host, VirtualTable<?> table, TableViewModel viewModel) {
        table.bind(viewModel, host);
    }

    /**
     * Derives two flags from the column id alone: numeric for quantity, price and stat ids, and
     * the fifth flag turned off for clickable action ids.
     */
    private static <R> TableColumn<R> col(String id, String title, int weight, Function<R, Component> cell) {
        // For example, "limit" and "supply_x" are numeric, while "seller" is not.
        boolean numeric = "qty".equals(id) || "price".equals(id) || "default".equals(id) || "live".equals(id)
                || "payout".equals(id) || "offer".equals(id) || "spur".equals(id) || "remaining".equals(id)
                || "limit".equals(id) || id.endsWith("_1d") || id.endsWith("_7d") || id.startsWith("supply_")
                || id.startsWith("demand_");
        // For example, "buy", "fill" and "claim" are action ids, so the fifth flag is false for
        // them and true for columns such as "seller".
        boolean action = "action".equals(id) || "fill".equals(id) || "cancel".equals(id) || "claim".equals(id)
                || "buy".equals(id) || "sell".equals(id) || "max".equals(id) || "qty_minus".equals(id) || "qty_plus".equals(id);
        return TableColumn.text(id, Component.literal(title), weight, numeric, !action, cell);
    }

    private static <R> TableColumn<R> adminActionCol(String id, String title, int weight, Function<R, Component> cell) {
        return TableColumn.text(id, Component.literal(title), weight, false, false, cell);
    }

    /**
     * Item columns render a TableCell, which can carry an icon, instead of a plain Component.
     */
    private static <R> TableColumn<R> itemCol(String id, String title, int weight, Function<R, TableCell> cell) {
        return TableColumn.item(id, Component.literal(title), weight, cell);
    }

    /**
     * Currency columns use the item cell kind so MarketUiCells.spurAmount can decorate the amount.
     */
    private static <R> TableColumn<R> spurMillsCol(String id, String title, int weight, Function<R, Long> millsFn) {
        return itemCol(id, title, weight, r -> MarketUiCells.spurAmount(millsFn.apply(r)));
    }

    /**
     * Revenue cells combine a signed spur amount with a percentage through
     * ExchangeUiFormat.signedSpurWithPercent.
     */
    private static <R> TableColumn<R> leaderboardRevenueCol(
            String id,
            String title,
            int weight,
            Function<R, Long> millsFn,
            Function<R, Double> percentFn) {
        return itemCol(id, title, weight, r -> MarketUiCells.spurAmount(
                ExchangeUiFormat.signedSpurWithPercent(
                        millsFn.apply(r), percentFn.apply(r))));
    }

    private static <R> TableColumn<R> qtyCol(String id, String title, int weight, Function<R, Long> qtyFn) {
        return col(id, title, weight, r -> Component.literal(MarketUiFormatters.formatQuantity(qtyFn.apply(r))));
    }

    /**
     * Editable quantity cell: the header is always "Qty", it is flagged numeric, and the table
     * edits its text through INLINE_TEXT.
     */
    private static <R> TableColumn<R> inlineQtyCol(String id, Function<R, String> text) {
        return new TableColumn<>(id, Component.literal("Qty"), 1, true, false, ColumnCellKind.INLINE_TEXT,
                r -> TableCell.text(text.apply(r)));
    }

    /**
     * Toggle cell that shows "x" when checked; Boolean.TRUE.equals also treats a null result as
     * unchecked.
     */
    private static <R> TableColumn<R> sellMaxCol(String id, Function<R, Boolean> checked) {
        return new TableColumn<>(id, Component.literal("Max"), 1, false, false, ColumnCellKind.CHECK_TOGGLE,
                r -> TableCell.text(Boolean.TRUE.equals(checked.apply(r)) ? "x" : ""));
    }

    /**
     * Keyed source without a key function; every row key comes from the TableDataSource default.
     */
    private static <R> TableDataSource<R> simpleSource(List<TableColumn<R>> columns, List<R> rows) {
        return keyedSource(columns, rows, null);
    }

    /**
     * Overload with a constant base revision of 0, leaving the revision dependent on row content
     * alone.
     */
    private static <R> TableDataSource<R> keyedLiveSource(
            List<TableColumn<R>> columns,
            Supplier<List<R>> rowsSupplier,
            Function<R, String> rowKeyFn) {
        return keyedLiveSource(columns, rowsSupplier, rowKeyFn, () -> 0L);
    }

    /**
     * Data source that fetches rows from a supplier on each call instead of holding a fixed list.
     */
    private static <R> TableDataSource<R> keyedLiveSource(
            List<TableColumn<R>> columns,
            Supplier<List<R>> rowsSupplier,
            Function<R, String> rowKeyFn,
            java.util.function.LongSupplier revisionSupplier) {
        return new TableDataSource<>() {
            @Override
            public long dataRevision() {
                // The revision is a 31-based polynomial over the base revision, the row count and
                // each row's hashCode; with base 5 and two rows hashing to 7 and 11, this gives
                // 5*31+2=157, then 157*31+7=4874, then 4874*31+11=151105. Long overflow wraps
                // silently.
                long rev = revisionSupplier.getAsLong();
                List<R> rows = cap(rowsSupplier.get());
                rev = rev * 31L + rows.size();
                for (R row : rows) {
                    rev = rev * 31L + row.hashCode();
                }
                return rev;
            }

            @Override
            public List<R> rows() {
                // Rows are capped again on every read, since the supplier returns the full decoded
                // list.
                return cap(rowsSupplier.get());
            }

            @Override
            public String rowKey(R row) {
                // A null or blank key from the function falls back to the default key instead of
                // being used.
                if (rowKeyFn != null) {
                    String key = rowKeyFn.apply(row);
                    if (key != null && !key.isBlank()) {
                        return key;
                    }
                }
                return TableDataSource.super.rowKey(row);
            }

            @Override
            public Component cell(ColumnDescriptor column, R row) {
                // The plain text of a cell is the label of its TableCell, so text and rich cells
                // always agree.
                return tableCell(column, row).label();
            }

            @Override
            public TableCell tableCell(ColumnDescriptor column, R row) {
                // Cells are looked up by column id with a linear scan; an id not in the column
                // list renders as "-".
                for (TableColumn<R> c : columns) {
                    if (c.id().equals(column.id())) {
                        return c.cell().apply(row);
                    }
                }
                return TableCell.text("-");
            }

            @Override
            public java.util.Comparator<R> comparator(ColumnDescriptor column, boolean ascending) {
                // A type-specific comparator is used when one exists; otherwise rows compare by
                // their displayed label, ignoring case.
                java.util.Comparator<R> base = rowComparator(column.id());
                if (base == null) {
                    base = java.util.Comparator.comparing(r -> tableCell(column, r).label().getString(),
                            String.CASE_INSENSITIVE_ORDER);
                }
                // The row key breaks ties so equal values keep a stable order; because reversed
                // applies to the whole chain, a descending sort also reverses the tie-break.
                base = base.thenComparing(r -> rowKey(r), String.CASE_INSENSITIVE_ORDER);
                return ascending ? base : base.reversed();
            }

            private java.util.Comparator<R> rowComparator(String columnId) {
                // The row type is taken from the first row of the uncapped supplier list; an empty
                // list leaves only the label sort.
                List<R> sampleRows = rowsSupplier.get();
                if (sampleRows.isEmpty()) {
                    return null;
                }
                R sample = sampleRows.getFirst();
                // Leaderboard rows are the only type with numeric sorting in the live source.
                if (sample instanceof MarketPlayerLeaderboardRow) {
                    return leaderboardComparator(columnId);
                }
                return null;
            }
        };
    }

    /**
     * Maps leaderboard column ids to numeric or name orderings; any other id, such as team,
     * returns null so the caller falls back to the label sort.
     */
    private static <R> java.util.Comparator<R> leaderboardComparator(String columnId) {
        java.util.Comparator<MarketPlayerLeaderboardRow> base = switch (columnId) {
            case "rank" -> java.util.Comparator.comparingInt(MarketPlayerLeaderboardRow::rank);
            case "player" -> java.util.Comparator.comparing(MarketPlayerLeaderboardRow::playerName, String.CASE_INSENSITIVE_ORDER);
            case "balance" -> java.util.Comparator.comparingLong(MarketPlayerLeaderboardRow::balanceMills);
            case "daily" -> java.util.Comparator.comparingLong(MarketPlayerLeaderboardRow::dailyRevenueMills);
            case "weekly" -> java.util.Comparator.comparingLong(MarketPlayerLeaderboardRow::weeklyRevenueMills);
            default -> null;
        };
        // The unchecked cast holds because this is only reached after a MarketPlayerLeaderboardRow
        // sample was seen.
        return base == null ? null : (java.util.Comparator<R>) base;
    }

    /**
     * Data source over a fixed list; callers pass rows that are already capped.
     */
    private static <R> TableDataSource<R> keyedSource(
            List<TableColumn<R>> columns,
            List<R> rows,
            Function<R, String> rowKeyFn) {
        return new TableDataSource<>() {
            @Override
            public List<R> rows() {
                // Returns the list it was given, so sorting and row keys see exactly the rows
                // passed in.
                return rows;
            }

            @Override
            public String rowKey(R row) {
                // Same key rule as the live source: a usable key from the function wins, and the
                // default key covers the rest.
                if (rowKeyFn != null) {
                    String key = rowKeyFn.apply(row);
                    if (key != null && !key.isBlank()) {
                        return key;
                    }
                }
                return TableDataSource.super.rowKey(row);
            }

            @Override
            public Component cell(ColumnDescriptor column, R row) {
                return tableCell(column, row).label();
            }

            @Override
            public TableCell tableCell(ColumnDescriptor column, R row) {
                // Column lookup by id; an id that no column declares shows "-".
                for (TableColumn<R> c : columns) {
                    if (c.id().equals(column.id())) {
                        return c.cell().apply(row);
                    }
                }
                return TableCell.text("-");
            }

            @Override
            public java.util.Comparator<R> comparator(ColumnDescriptor column, boolean ascending) {
                // Typed comparators first, then the case-insensitive label order as a fallback.
                java.util.Comparator<R> base = rowComparator(column.id());
                if (base == null) {
                    base = java.util.Comparator.comparing(r -> tableCell(column, r).label().getString(),
                            String.CASE_INSENSITIVE_ORDER);
                }
                // Row keys break ties; for id-keyed tables the keys are decimal strings, which
                // compare as text, so "10" sorts before "9".
                base = base.thenComparing(r -> rowKey(r), String.CASE_INSENSITIVE_ORDER);
                return ascending ? base : base.reversed();
            }

            private java.util.Comparator<R> rowComparator(String columnId) {
                // An empty table has no sample, so the label comparator is used.
                if (rows.isEmpty()) {
                    return null;
                }
                // The first row decides the comparator family for the whole list, which relies on
                // each source holding a single row type.
                R sample = rows.getFirst();
                if (sample instanceof MarketListingRow) {
                    return listingComparator(columnId);
                }
                if (sample instanceof MarketOrderRow) {
                    return orderComparator(columnId);
                }
                if (sample instanceof MarketShopRow) {
                    return shopComparator(columnId);
                }
                if (sample instanceof MarketSellRow) {
                    return sellComparator(columnId);
                }
                if (sample instanceof MarketMailboxRow mailbox) {
                    return mailboxComparator(columnId);
                }
                if (sample instanceof MarketHistoryRow) {
                    return historyComparator(columnId);
                }
                if (sample instanceof MarketPlayerLeaderboardRow) {
                    return leaderboardComparator(columnId);
                }
                return null;
            }

            // Listing columns sort by their raw values; any other column id falls back to listing
            // id.
            private java.util.Comparator<R> listingComparator(String columnId) {
                java.util.Comparator<MarketListingRow> base = switch (columnId) {
                    case "qty" -> java.util.Comparator.comparingLong(MarketListingRow::qty);
                    case "price" -> java.util.Comparator.comparingLong(MarketListingRow::unitPriceSpur);
                    case "seller" -> java.util.Comparator.comparing(MarketListingRow::seller, String.CASE_INSENSITIVE_ORDER);
                    case "expires" -> java.util.Comparator.comparingLong(MarketListingRow::expiresAt);
                    case "item" -> java.util.Comparator.comparing(MarketListingRow::item, String.CASE_INSENSITIVE_ORDER);
                    // Each comparator below returns a non-null ordering for unknown ids, so the
                    // label fallback never applies to these row types.
                    default -> java.util.Comparator.comparingLong(MarketListingRow::id);
                };
                return (java.util.Comparator<R>) base;
            }

            private java.util.Comparator<R> orderComparator(String columnId) {
                java.util.Comparator<MarketOrderRow> base = switch (columnId) {
                    // Both the qty and remaining columns show qty, so they share one ordering.
                    case "qty", "remaining" -> java.util.Comparator.comparingLong(MarketOrderRow::qty);
                    case "offer" -> java.util.Comparator.comparingLong(MarketOrderRow::unitOfferSpur);
                    case "buyer" -> java.util.Comparator.comparing(MarketOrderRow::buyer, String.CASE_INSENSITIVE_ORDER);
                    case "expires" -> java.util.Comparator.comparingLong(MarketOrderRow::expiresAt);
                    case "item" -> java.util.Comparator.comparing(MarketOrderRow::item, String.CASE_INSENSITIVE_ORDER);
                    default -> java.util.Comparator.comparingLong(MarketOrderRow::id);
                };
                return (java.util.Comparator<R>) base;
            }

            private java.util.Comparator<R> shopComparator(String columnId) {
                java.util.Comparator<MarketShopRow> base = switch (columnId) {
                    case "price" -> java.util.Comparator.comparingLong(MarketShopRow::unitPriceSpur);
                    // Sorts by display name when one is set, otherwise by item id, ignoring case.
                    case "item" -> java.util.Comparator.comparing(r -> r.displayName().isBlank() ? r.item() : r.displayName(),
                            String.CASE_INSENSITIVE_ORDER);
                    // Sorts by the limit alone, not by the purchased/limit text shown in the cell.
                    case "limit" -> java.util.Comparator.comparingLong(MarketShopRow::purchaseLimit);
                    default -> java.util.Comparator.comparing(MarketShopRow::id, String.CASE_INSENSITIVE_ORDER);
                };
                return (java.util.Comparator<R>) base;
            }

            private java.util.Comparator<R> sellComparator(String columnId) {
                java.util.Comparator<MarketSellRow> base = switch (columnId) {
                    // price is accepted as an alias for the payout column.
                    case "price", "payout" -> java.util.Comparator.comparingLong(MarketSellRow::unitPayoutSpur);
                    case "item" -> java.util.Comparator.comparing(r -> r.displayName().isBlank() ? r.item() : r.displayName(),
                            String.CASE_INSENSITIVE_ORDER);
                    default -> java.util.Comparator.comparing(MarketSellRow::id, String.CASE_INSENSITIVE_ORDER);
                };
                return (java.util.Comparator<R>) base;
            }

            private java.util.Comparator<R> mailboxComparator(String columnId) {
                java.util.Comparator<MarketMailboxRow> base = switch (columnId) {
                    case "qty" -> java.util.Comparator.comparingLong(MarketMailboxRow::qty);
                    // spur and player have no matching column in the player mailbox table but are
                    // handled for tables that use those ids.
                    case "spur" -> java.util.Comparator.comparingLong(MarketMailboxRow::moneySpur);
                    case "created" -> java.util.Comparator.comparingLong(MarketMailboxRow::createdAt);
                    case "player" -> java.util.Comparator.comparing(MarketMailboxRow::playerName, String.CASE_INSENSITIVE_ORDER);
                    case "type" -> java.util.Comparator.comparing(MarketMailboxRow::type, String.CASE_INSENSITIVE_ORDER);
                    case "status" -> java.util.Comparator.comparing(MarketMailboxRow::status, String.CASE_INSENSITIVE_ORDER);
                    case "source" -> java.util.Comparator.comparing(MarketMailboxRow::source, String.CASE_INSENSITIVE_ORDER);
                    case "item" -> java.util.Comparator.comparing(MarketMailboxRow::item, String.CASE_INSENSITIVE_ORDER);
                    default -> java.util.Comparator.comparingLong(MarketMailboxRow::id);
                };
                return (java.util.Comparator<R>) base;
            }

            private java.util.Comparator<R> historyComparator(String columnId) {
                java.util.Comparator<MarketHistoryRow> base = switch (columnId) {
                    case "qty" -> java.util.Comparator.comparingLong(MarketHistoryRow::qty);
                    // The price, total and spur ids all sort by the row's net spur amount.
                    case "price", "total", "spur" -> java.util.Comparator.comparingLong(MarketHistoryRow::spur);
                    case "when", "time" -> java.util.Comparator.comparingLong(MarketHistoryRow::timestamp);
                    case "type" -> java.util.Comparator.comparing(MarketHistoryRow::type, String.CASE_INSENSITIVE_ORDER);
                    case "item" -> java.util.Comparator.comparing(MarketHistoryRow::item, String.CASE_INSENSITIVE_ORDER);
                    // Unknown ledger columns, such as other or status, sort chronologically.
                    default -> java.util.Comparator.comparingLong(MarketHistoryRow::timestamp);
                };
                return (java.util.Comparator<R>) base;
            }
        };
    }

    /**
     * Only the exact status strings ACTIVE and PARTIAL count as open; the comparison is
     * case-sensitive, and a null status is closed.
     */
    private static boolean isOpenListing(MarketListingRow row) {
        return "ACTIVE".equals(row.status()) || "PARTIAL".equals(row.status());
    }

    /**
     * Orders use the same two open statuses as listings.
     */
    private static boolean isOpenOrder(MarketOrderRow row) {
        return "ACTIVE".equals(row.status()) || "PARTIAL".equals(row.status());
    }

    /**
     * Closed listings show their status turned into words instead of an action label.
     */
    private static String listingActionLabel(MarketListingRow row) {
        if (!isOpenListing(row)) {
            return MarketUiFormatters.words(row.status());
        }
        return row.own() ? "Cancel" : "Buy";
    }

    private static String orderActionLabel(MarketOrderRow row) {
        if (!isOpenOrder(row)) {
            return MarketUiFormatters.words(row.status());
        }
        return row.own() ? "Cancel" : "Fill";
    }

    /**
     * Shared wrapper turning raw enum-like strings into display words through
     * MarketUiFormatters.words.
     */
    private static Component wordsComponent(String value) {
        return Component.literal(MarketUiFormatters.words(value));
    }

    /**
     * Returns the same list when it is small enough, otherwise a subList view of the first
     * MAX_VISIBLE elements, which stays backed by the original list.
     */
    private static <T> List<T> cap(List<T> rows) {
        if (rows.size() <= MAX_VISIBLE) {
            return rows;
        }
        return rows.subList(0, MAX_VISIBLE);
    }

    /**
     * Admin mailbox across players: no claim column and no actions, and it adds a Player column.
     */
    public static VirtualTable<MarketMailboxRow> adminMailbox(
            RootGuiHost host,
            ModernScreenContext ctx,
            List<MarketMailboxRow> rows,
            TableViewModel viewModel) {
        List<MarketMailboxRow> capped = cap(rows);
        List<TableColumn<MarketMailboxRow>> columns = List.of(
                col("player", "Player", 2, r -> Component.literal(displayPlayerName(r))),
                col("type", "Type", 1, r -> wordsComponent(r.type())),
                itemCol("item", "Item", 2, MarketTableFactory::mailboxItemCell),
                col("qty", "Qty", 1, r -> Component.literal(Long.toString(r.qty()))),
                col("status", "Status", 1, r -> wordsComponent(r.status())),
                col("source", "Source", 2, r -> wordsComponent(r.source())),
                col("created", "Created", 1, r -> Component.literal(MarketUiFormatters.formatTime(r.createdAt()))));
        TableDataSource<MarketMailboxRow> source = simpleSource(columns, capped);
        // COMPACT_ADMIN style, unlike the player mailbox, which uses PLAYER_SHOP.
        VirtualTable<MarketMailboxRow> table = new VirtualTable<>("admin_mailbox_table", columns, source, VirtualTable.TableStyle.COMPACT_ADMIN);
        bind(host, table, viewModel);
        table.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return table;
    }

    /**
     * Chooses the item cell in order: a real item id, then "Invalid item data" for a positive
     * quantity with no item, then a money amount, then "-". For example, item "" with qty 0 and
     * money 500 shows a spur amount of 500.
     */
    private static TableCell mailboxItemCell(MarketMailboxRow row) {
        if (!row.item().isBlank()) {
            return MarketUiCells.item(row.item());
        }
        if (row.qty() > 0L) {
            return MarketUiCells.text(Component.literal("Invalid item data"));
        }
        if (row.moneySpur() > 0L) {
            return MarketUiCells.spurAmount(row.moneySpur());
        }
        return MarketUiCells.text(Component.literal("-"));
    }

    /**
     * Falls back from name to id to "-"; ids longer than 8 characters are cut to the first 8
     * followed by "...", so a 36-character UUID shows 8 characters and the ellipsis.
     */
    private static String displayPlayerName(MarketMailboxRow row) {
        if (row.playerName() != null && !row.playerName().isBlank()) {
            return row.playerName();
        }
        if (row.playerId() != null && !row.playerId().isBlank()) {
            return row.playerId().length() <= 8 ? row.playerId() : row.playerId().substring(0, 8) + "...";
        }
        return "-";
    }

    /**
     * Builds the mailbox claim button row from the options the action factory offers.
     */
    public static GuiComponent claimMailboxActions(ModernScreenContext ctx, MarketActionFactory actions) {
        List<GuiComponent> buttons = new ArrayList<>();
        // find returns null when claim-all is not an available action, and then no button is
        // added.
        AdminActionOption claimAll = actions.find(AdminActionType.PLAYER_MAILBOX_CLAIM_ALL);
        if (claimAll != null) {
            buttons.add(actions.button(claimAll, ActionDescriptor.ActionStyle.PRIMARY));
        }
        // With no buttons, a plain "Mailbox" section is returned so the caller always gets a
        // component.
        if (buttons.isEmpty()) {
            return MarketFormFactory.section("Mailbox");
        }
        // Buttons are laid out in a row with the theme's small spacing.
        return new RowLayout("mailbox_claim_row", ctx.spacing().sm(), buttons);
    }
}
