/*
 * Builds the player market screen's widget tree for whichever tab the shared UI state has
 * selected, reading the server-sent "player_form" compound for defaults, sort keys and previews.
 * Each tab method creates search fields, sort dropdowns and tables and hands them to the screen,
 * so filters, row quantities and table view models survive the next rebuild. User input flows out
 * in two ways: draft edits go through the action factory's updateDraftField, and submit buttons
 * pack a CompoundTag into an AdminAction and send it. The listing and order create modals keep
 * their mutable form state in one-element arrays captured by lambdas, and close themselves by
 * popping the screen's overlay.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.AdminPlayerRankingMetric;
import com.melvatra.createauctionhouse.market.domain.MarketPricing;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.SpurParseResult;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.Chart;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates.MasterDetailLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.FillColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.SplitLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.CheckboxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SearchFieldNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketHistoryRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketListingRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketMailboxRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketOrderRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerLeaderboardRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketSellRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketShopRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.widget.InventoryItemGridNode;
import com.melvatra.createauctionhouse.market.ui.widget.RefreshingEditBoxNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public final class PlayerMarketViewFactory {
	/**
	 * Owner of the table view models, table filters, row quantities and overlay stack that the
	 * built views read from and write back to.
	 */
	private final MarketShellScreen screen;
	/**
	 * UI state snapshot read on every build; its raw compound holds "player_form" and the row data
	 * the tables decode.
	 */
	private final MarketUiState state;
	/**
	 * Sends actions to the server and stores draft field edits; every button and dropdown in this
	 * class routes through it.
	 */
	private final MarketActionFactory actions;

	public PlayerMarketViewFactory(MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
		this.screen = screen;
		this.state = state;
		this.actions = actions;
	}

	/**
	 * Picks the tab builder by the exact tab label string. "Exchange"/"Central Exchange" and
	 * "Leaderboard"/"Rankings" are aliases that open the same view. Any label not listed,
	 * including an empty one, falls through to the legacy summary of text lines and action panel.
	 */
	public GuiComponent build(ModernScreenContext ctx) {
		return switch (state.selectedTab()) {
			case "Auctions" -> auctions(ctx);
			case "Browse" -> browse(ctx);
			case "Sell / My Listings" -> sellListings(ctx);
			case "Orders" -> combinedOrders(ctx);
			case "My Orders" -> myOrders(ctx);
			case "Server Shop" -> serverShop(ctx);
			case "Server Sell" -> serverSell(ctx);
			case "Mailbox" -> mailbox(ctx);
			case "History" -> history(ctx);
			case "Exchange", "Central Exchange" -> centralExchange(ctx);
			case "Leaderboard", "Rankings" -> playerLeaderboard(ctx);
			case "Daily Rewards" -> DailyRewardsPanelFactory.build(ctx, screen, state, actions);
			default -> legacySummary(ctx);
		};
	}

	private GuiComponent auctions(ModernScreenContext ctx) {
		// A missing "player_form" yields an empty compound, so the getString/getBoolean reads
		// below return "" and false rather than failing.
		CompoundTag form = state.raw().getCompound("player_form");
		// Labels and values are matched by index, so both arrays must keep the same length and
		// order.
		String[] sortLabels = {"Newest", "Price ^", "Price v"};
		String[] sortValues = {"newest", "price_asc", "price_desc"};
		RefreshingEditBoxNode search = listingSearchField(ctx, "auctions_search", "Search available listings...");
		CheckboxNode activeOnly = new CheckboxNode("auctions_active", Component.literal("Active only"), form.getBoolean("listingActiveOnly"));
		// Changing the sort only records a GENERAL draft field. The long argument is unused for
		// string fields and passed as 0.
		GuiComponent sort = MarketFormFactory.sortDropdown("auctions_sort", sortLabels, sortValues, form.getString("listingSort"),
				v -> actions.updateDraftField(AdminActionCategory.GENERAL, "listingSort", v, 0L));
		// A blank or non-numeric "buyQuantity" falls back to 1.
		long buyQty = parseLong(form.getString("buyQuantity"), 1L);
		// Sets the default buy quantity before the table is built, so rows without their own
		// quantity start from the form value.
		screen.rowQuantities.setListingBuyDefault(buyQty);
		ButtonNode addListing = new ButtonNode("auction_add_listing", Component.literal("Add listing"), () -> openListingModal(ctx), ActionDescriptor.ActionStyle.PRIMARY);
		List<GuiComponent> filters = List.of(
				MarketFormFactory.field(ctx, "Search", search),
				activeOnly,
				MarketFormFactory.field(ctx, "Sort", sort),
				addListing);
		// The "browse" view model is shared with the Browse tab, so its scroll position and
		// selection carry across both tabs.
		TableViewModel tableVm = screen.tableViewModel("browse");
		// Reapplies the screen's stored search text on each rebuild; the search field writes back
		// through setListingTableFilter.
		tableVm.setFilter(screen.listingTableFilter());
		List<MarketListingRow> rows = MarketUiRowCodec.listings(state, "market_listings");
		VirtualTable<MarketListingRow> table = MarketTableFactory.browseListings(
				screen.rootHost(), ctx, rows, tableVm, actions.listingSelectSender(), actions, buyQty, screen.rowQuantities);
		// Registers the view model with the rows it currently shows, so the screen can match later
		// selections and filter changes to this data.
		screen.trackListingTable(tableVm, rows);
		// The filter toolbar sits above the table, which fills the remaining space in the sticky
		// table tab layout.
		return MarketFormFactory.stickyTableTab(ctx, "auctions_panel",
				ResponsiveLayoutHelper.responsiveToolbar(ctx, "auction_filters", filters), table);
	}

	/**
	 * Opens a blocking modal for listing an inventory item. Quantity follows the grid selection,
	 * price can be entered per unit or as a total, and duration comes from preset buttons. On
	 * "Post listing" the per-unit price is derived and a PLAYER_LISTING_CREATE action is sent.
	 */
	private void openListingModal(ModernScreenContext ctx) {
		CompoundTag form = state.raw().getCompound("player_form");
		EditBoxNode qty = MarketFormFactory.numberField(ctx, "modal_listing_qty", "1");
		// One-element holder so the grid's own selection callback can refer to the grid while its
		// constructor is still running.
		InventoryItemGridNode[] gridRef = new InventoryItemGridNode[1];
		float listingInventoryScale = 1.8f;
		// On each slot click, copies the selected stack count into the quantity box, clamped to at
		// least 1. The layout is then marked dirty so the modal redraws.
		gridRef[0] = new InventoryItemGridNode("modal_listing_inventory", 4, 9, listingInventoryScale, () -> {
			qty.setValue(ctx.unwrap(), Long.toString(Math.max(1, gridRef[0].selectedCount())));
			screen.markLayoutDirty();
		});
		InventoryItemGridNode itemGrid = gridRef[0];
		// The minimum size scales the base size by the grid scale: 360×1.8 = 648 and 120×1.8 = 216
		// before px conversion. grow 0 keeps the grid from stretching.
		itemGrid.withConstraints(LayoutConstraints.builder()
				.grow(0.0f)
				.minSize(ctx.unwrap().px(Math.round(360 * listingInventoryScale)), ctx.unwrap().px(Math.round(120 * listingInventoryScale)))
				.build());
		// Seeds the quantity box from any selection already present when the modal opens; with
		// nothing selected it shows 1.
		qty.setValue(ctx.unwrap(), Long.toString(Math.max(1, itemGrid.selectedCount())));
		EditBoxNode price = MarketFormFactory.spurEditBox(ctx, "modal_listing_price", "");
		// Price mode flag starts as per-unit (false). The dropdown below flips it, and the post
		// handler reads it when dividing a total price.
		boolean[] totalPrice = new boolean[]{false};
		// Snaps the server's default duration to the nearest preset so exactly one duration button
		// starts highlighted. A missing or non-numeric default falls back to 86400 seconds (1d)
		// before snapping.
		long[] selectedListingDuration = new long[]{
				MarketDurationPresets.nearestPreset(parseLong(form.getString("defaultListingDurationSeconds"), 86400L))};
		EditBoxNode duration = MarketFormFactory.numberField(ctx, "modal_listing_duration", Long.toString(selectedListingDuration[0]));
		// Stores the typed duration as a draft field. If the box does not parse as a number, the
		// last selected preset is stored instead.
		Runnable syncListingDurationDraft = () -> actions.updateDraftField(AdminActionCategory.AUCTIONS,
				"listingDuration", "", parseLong(duration.rawValue(), selectedListingDuration[0]));
		GuiComponent priceModel = MarketFormFactory.offerModeDropdown("modal_listing_price_model", totalPrice[0],
				total -> totalPrice[0] = total);
		RowLayout inputRow = new RowLayout("modal_listing_input_row", ctx.spacing().sm(), List.of(
				MarketFormFactory.field(ctx, "Qty", qty),
				MarketFormFactory.field(ctx, "Price",
						MarketFormFactory.spurAmountInput(ctx, "modal_listing_price_field", price)),
				MarketFormFactory.field(ctx, "Per", priceModel)));
		RowLayout[] listingDurationRowRef = new RowLayout[1];
		// Marks both the duration row and the whole screen dirty, because a button's highlight
		// depends on the selected preset and only shows after relayout.
		Runnable relayoutListingDurations = () -> {
			// The row reference is filled only after the row is built, so this guard covers a
			// callback that runs before the assignment below.
			if (listingDurationRowRef[0] != null) {
				listingDurationRowRef[0].markLayoutDirty();
			}
			screen.markLayoutDirty();
		};
		RowLayout durationRow = new RowLayout("modal_listing_duration_row", ctx.spacing().xs(), List.of(
				durationButton(ctx, "listing_1h", "1h", duration, 3600L, selectedListingDuration, syncListingDurationDraft, relayoutListingDurations),
				durationButton(ctx, "listing_4h", "4h", duration, 14400L, selectedListingDuration, syncListingDurationDraft, relayoutListingDurations),
				durationButton(ctx, "listing_1d", "1d", duration, 86400L, selectedListingDuration, syncListingDurationDraft, relayoutListingDurations),
				durationButton(ctx, "listing_3d", "3d", duration, 259200L, selectedListingDuration, syncListingDurationDraft, relayoutListingDurations),
				durationButton(ctx, "listing_5d", "5d", duration, 432000L, selectedListingDuration, syncListingDurationDraft, relayoutListingDurations),
				durationButton(ctx, "listing_1w", "1w", duration, 604800L, selectedListingDuration, syncListingDurationDraft, relayoutListingDurations)));
		// Completes the reference the relayout callback uses; it must stay after the row is built.
		listingDurationRowRef[0] = durationRow;
		CheckboxNode announceListing = new CheckboxNode("modal_listing_announce",
				Component.literal("Announce listing to server"),
				true);
		List<GuiComponent> fields = List.of(
				new LabelNode("modal_listing_hint", Component.literal("Click a slot to select the item to list."), true, false),
				itemGrid,
				inputRow,
				MarketFormFactory.field(ctx, "Duration", durationRow),
				announceListing,
				new LabelNode("modal_listing_fee", Component.literal("Fee: " + form.getString("listingFeePreview")), true, false),
				new RowLayout("modal_listing_actions", ctx.spacing().sm(), List.of(
						new ButtonNode("modal_listing_post", Component.literal("Post listing"), () -> {
							// If the quantity box is not a number, uses the grid selection count,
							// with a minimum of 1.
							long quantity = parseLong(qty.rawValue(), Math.max(1, itemGrid.selectedCount()));
							// An empty or invalid price becomes 0 mills rather than failing.
							long rawMills = parseOfferMills(price.rawValue());
							// In total mode the entered amount is spread over the quantity; in
							// per-unit mode it is used as the unit price.
							long unitPrice = MarketPricing.unitMillsFromRaw(rawMills, quantity, totalPrice[0]);
							CompoundTag data = new CompoundTag();
							// Writes the selected item stack into the payload; the server learns
							// which item is listed only through these keys.
							itemGrid.appendSelectedStackTo(data);
							// The quantity is clamped again here because a typed 0 or negative
							// value would otherwise pass through unchanged.
							data.putString("quantity", Long.toString(Math.max(1L, quantity)));
							// A zero or negative unit price becomes an empty string instead of a
							// formatted amount.
							data.putString("unitPriceSpur", formatSpurInput(unitPrice));
							// Duration is sent as the raw box text. The presets write plain
							// seconds into it, for example 259200 for "3d".
							data.putString("durationSeconds", duration.rawValue());
							data.putBoolean("announcePosting", announceListing.isChecked());
							actions.send(new AdminAction(AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE,
									"", "", 0L, false, data));
							// Closes the modal right after sending; the result is not awaited
							// here.
							screen.marketOverlay().pop();
						}, ActionDescriptor.ActionStyle.PRIMARY),
						new ButtonNode("modal_listing_cancel", Component.literal("Cancel"),
								screen.marketOverlay()::pop, ActionDescriptor.ActionStyle.SECONDARY))));
		// The modal also closes via the overlay's dismiss callback, for example when clicked
		// outside, the same way Cancel does.
		screen.marketOverlay().showBlockingModal("listing_create_modal",
				MarketFormFactory.auctionFormModalCard(ctx, "listing_create_modal_card", "Add listing", fields),
				screen.marketOverlay()::pop);
	}

	private RefreshingEditBoxNode listingSearchField(ModernScreenContext ctx, String id, String hint) {
		// Shares one filter string with every listing table. Typing here updates the screen, which
		// filters the table on the next rebuild.
		return MarketSearchFields.tableFilter(ctx, id, hint, screen.listingTableFilter(), screen::setListingTableFilter);
	}

	private RefreshingEditBoxNode orderSearchField(ModernScreenContext ctx, String id, String hint) {
		// Same as the listing search but bound to the screen's order filter, so order tables share
		// it.
		return MarketSearchFields.tableFilter(ctx, id, hint, screen.orderTableFilter(), screen::setOrderTableFilter);
	}

	/**
	 * Builds the Orders tab: the search/active/sort toolbar plus an "Add order" button above a
	 * table of all market orders. It mirrors auctions but uses fillQuantity for the per-row
	 * default.
	 */
	private GuiComponent combinedOrders(ModernScreenContext ctx) {
		CompoundTag form = state.raw().getCompound("player_form");
		RefreshingEditBoxNode search = orderSearchField(ctx, "orders_search", "Search wanted items...");
		CheckboxNode activeOnly = new CheckboxNode("orders_active", Component.literal("Active only"), form.getBoolean("orderActiveOnly"));
		String[] sortLabels = {"Newest", "Offer ^", "Offer v"};
		String[] sortValues = {"newest", "offer_asc", "offer_desc"};
		GuiComponent sort = MarketFormFactory.sortDropdown("orders_sort", sortLabels, sortValues, form.getString("orderSort"),
				v -> actions.updateDraftField(AdminActionCategory.GENERAL, "orderSort", v, 0L));
		// Default fill quantity for each order row, falling back to 1 when blank or non-numeric.
		long fillQty = parseLong(form.getString("fillQuantity"), 1L);
		screen.rowQuantities.setOrderFillDefault(fillQty);
		List<GuiComponent> filters = List.of(
				MarketFormFactory.field(ctx, "Search", search),
				activeOnly,
				MarketFormFactory.field(ctx, "Sort", sort),
				new ButtonNode("order_add", Component.literal("Add order"),
						() -> openOrderModal(ctx), ActionDescriptor.ActionStyle.PRIMARY));
		// The "orders" view model keeps its scroll and selection across rebuilds, and the stored
		// order filter is reapplied below.
		TableViewModel tableVm = screen.tableViewModel("orders");
		tableVm.setFilter(screen.orderTableFilter());
		List<MarketOrderRow> rows = MarketUiRowCodec.orders(state, "market_orders");
		VirtualTable<MarketOrderRow> table = MarketTableFactory.marketOrders(
				screen.rootHost(), ctx, rows, tableVm, actions.orderSelectSender(), actions, fillQty, screen.rowQuantities);
		screen.trackOrderTable(tableVm, rows);
		return MarketFormFactory.stickyTableTab(ctx, "orders_panel",
				ResponsiveLayoutHelper.responsiveToolbar(ctx, "order_filters", filters), table);
	}

	/**
	 * Opens the "Add order" modal. An escrow/fee label recalculates whenever quantity, offer or
	 * price mode changes. On submit a PLAYER_ORDER_CREATE action is sent with the item id, clamped
	 * quantity, derived unit offer, duration and announce flag.
	 */
	private void openOrderModal(ModernScreenContext ctx) {
		CompoundTag form = state.raw().getCompound("player_form");
		// The price mode starts from the player's saved preference, unlike the listing modal which
		// always starts per-unit.
		boolean preferTotal = form.getBoolean("orderOfferTotalPrice");
		// The creation fee is read once as a long in mills and shown unchanged in every preview
		// update.
		long feeMills = form.getLong("orderCreationFeeSpur");
		boolean[] totalOffer = new boolean[]{preferTotal};
		// The preview callback and the two input fields need each other, so one-element holders
		// are used. The callback is assigned first, then passed into the fields, and it reads the
		// fields through their holders when it runs.
		Runnable[] refreshPreview = new Runnable[1];
		RefreshingEditBoxNode[] qtyRef = new RefreshingEditBoxNode[1];
		RefreshingEditBoxNode[] offerRef = new RefreshingEditBoxNode[1];
		// The first preview uses the saved form values because the input fields do not exist yet.
		LabelNode escrowNote = new LabelNode("modal_order_escrow",
				Component.literal(formatOrderEscrowPreview(
						parseLong(form.getString("orderQuantity"), 1L),
						form.getString("orderUnitOfferSpur"),
						preferTotal,
						feeMills)),
				true, false);
		// A fixed minimum height with shrinking disabled keeps the label from collapsing when its
		// text changes length.
		escrowNote.withConstraints(LayoutConstraints.builder()
				.minSize(-1, ctx.unwrap().px(16))
				.shrinkAllowed(false)
				.build());
		// Must be assigned before the fields below are created, since they capture
		// refreshPreview[0] at creation. Running it requires qtyRef and offerRef to be set
		// already.
		refreshPreview[0] = () -> {
			escrowNote.setText(Component.literal(formatOrderEscrowPreview(
					parseLong(qtyRef[0].rawValue(), 1L),
					offerRef[0].rawValue(),
					totalOffer[0],
					feeMills)));
			screen.markLayoutDirty();
		};
		// Clearing the item search also clears the draft item id. A non-blank value only triggers
		// a relayout here.
		SearchFieldNode itemId = MarketSearchFields.itemId(ctx, "modal_order_item", "Search wanted item...", state, "", value -> {
			if (value == null || value.isBlank()) {
				actions.updateDraftField(AdminActionCategory.ORDERS, "orderItemId", "", 0L);
			}
			screen.markLayoutDirty();
		});
		// The quantity field starts from the saved form quantity. The offer field always starts
		// empty.
		qtyRef[0] = MarketFormFactory.refreshingNumberField(ctx, "modal_order_qty", form.getString("orderQuantity"), refreshPreview[0]);
		offerRef[0] = MarketFormFactory.refreshingSpurField(ctx, "modal_order_offer", "", refreshPreview[0]);
		RefreshingEditBoxNode qty = qtyRef[0];
		RefreshingEditBoxNode offer = offerRef[0];
		// Snaps the default order duration to a preset; a missing or invalid value falls back to
		// 604800 seconds (1w) first.
		long[] selectedOrderDuration = new long[]{
				MarketDurationPresets.nearestPreset(parseLong(form.getString("defaultOrderDurationSeconds"), 604800L))};
		EditBoxNode duration = MarketFormFactory.numberField(ctx, "modal_order_duration", Long.toString(selectedOrderDuration[0]));
		Runnable syncOrderDurationDraft = () -> actions.updateDraftField(AdminActionCategory.ORDERS,
				"orderDuration", "", parseLong(duration.rawValue(), selectedOrderDuration[0]));
		// Switching price mode updates the local flag, stores it as a draft field
		// ("true"/"false"), and refreshes the escrow preview.
		GuiComponent priceModel = MarketFormFactory.offerModeDropdown("modal_order_price_model", totalOffer[0], total -> {
			totalOffer[0] = total;
			actions.updateDraftField(AdminActionCategory.ORDERS, "orderOfferTotalPrice", total ? "true" : "false", 0L);
			refreshPreview[0].run();
		});
		RowLayout offerRow = new RowLayout("modal_order_offer_row", ctx.spacing().sm(), List.of(
				MarketFormFactory.field(ctx, "Qty", qty),
				MarketFormFactory.field(ctx, "Offer",
						MarketFormFactory.spurAmountInput(ctx, "modal_order_offer_field", offer)),
				MarketFormFactory.field(ctx, "Price", priceModel)));
		RowLayout[] durationRowRef = new RowLayout[1];
		Runnable relayoutOrderDurations = () -> {
			if (durationRowRef[0] != null) {
				durationRowRef[0].markLayoutDirty();
			}
			screen.markLayoutDirty();
		};
		RowLayout durationRow = new RowLayout("modal_order_duration_row", ctx.spacing().sm(), List.of(
				durationButton(ctx, "order_1h", "1h", duration, 3600L, selectedOrderDuration, syncOrderDurationDraft, relayoutOrderDurations),
				durationButton(ctx, "order_4h", "4h", duration, 14400L, selectedOrderDuration, syncOrderDurationDraft, relayoutOrderDurations),
				durationButton(ctx, "order_1d", "1d", duration, 86400L, selectedOrderDuration, syncOrderDurationDraft, relayoutOrderDurations),
				durationButton(ctx, "order_3d", "3d", duration, 259200L, selectedOrderDuration, syncOrderDurationDraft, relayoutOrderDurations),
				durationButton(ctx, "order_5d", "5d", duration, 432000L, selectedOrderDuration, syncOrderDurationDraft, relayoutOrderDurations),
				durationButton(ctx, "order_1w", "1w", duration, 604800L, selectedOrderDuration, syncOrderDurationDraft, relayoutOrderDurations)));
		durationRowRef[0] = durationRow;
		CheckboxNode announceOrder = new CheckboxNode("modal_order_announce",
				Component.literal("Announce order to server"),
				true);
		// Reserves at least 36 px of height so the duration buttons, each at least 30 px tall, are
		// not clipped.
		durationRow.withConstraints(LayoutConstraints.builder().minSize(-1, ctx.unwrap().px(36)).build());
		List<GuiComponent> fields = List.of(
				MarketFormFactory.field(ctx, "Item wanted", itemId),
				offerRow,
				MarketFormFactory.field(ctx, "Duration", durationRow),
				announceOrder,
				escrowNote,
				new RowLayout("modal_order_actions", ctx.spacing().sm(), List.of(
						new ButtonNode("modal_order_post", Component.literal("Post order"), () -> {
							// An invalid quantity falls back to 1, and it is clamped to at least 1
							// again when written to the payload.
							long quantity = parseLong(qty.rawValue(), 1L);
							long rawMills = parseOfferMills(offer.rawValue());
							// Converts the entered amount to a unit offer using the current price
							// mode. With total mode, quantity 4 and offer 100 the unit offer is
							// whatever MarketPricing derives from those three values.
							long unitOffer = MarketPricing.unitMillsFromRaw(rawMills, quantity, totalOffer[0]);
							CompoundTag data = new CompoundTag();
							// Sends whatever text the item search holds; an empty search sends an
							// empty item id.
							data.putString("itemId", itemId.rawValue());
							data.putString("quantity", Long.toString(Math.max(1L, quantity)));
							data.putString("unitOfferSpur", formatSpurInput(unitOffer));
							data.putString("durationSeconds", duration.rawValue());
							// The price mode is sent along with the already converted unit offer.
							data.putBoolean("orderOfferTotalPrice", totalOffer[0]);
							data.putBoolean("announcePosting", announceOrder.isChecked());
							actions.send(new AdminAction(AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_CREATE,
									"", "", 0L, false, data));
							screen.marketOverlay().pop();
						}, ActionDescriptor.ActionStyle.PRIMARY),
						new ButtonNode("modal_order_cancel", Component.literal("Cancel"),
								screen.marketOverlay()::pop, ActionDescriptor.ActionStyle.SECONDARY))));
		screen.marketOverlay().showBlockingModal("order_create_modal",
				MarketFormFactory.auctionFormModalCard(ctx, "order_create_modal_card", "Add order", fields),
				screen.marketOverlay()::pop);
	}

	/**
	 * Builds the Browse tab: a filter grid, then a master-detail split of the listing table and a
	 * purchase preview for the selected listing. Unlike auctions, the search here is a suggestion
	 * field seeded from the saved "listingSearch" text.
	 */
	private GuiComponent browse(ModernScreenContext ctx) {
		CompoundTag form = state.raw().getCompound("player_form");
		String[] sortLabels = {"Newest", "Price ^", "Price v"};
		String[] sortValues = {"newest", "price_asc", "price_desc"};
		SearchFieldNode search = MarketSearchFields.filter(ctx, "browse_search", "Search items...",
				MarketSuggestionProvider.listingSuggestions(state, 512), form.getString("listingSearch"));
		CheckboxNode activeOnly = new CheckboxNode("browse_active", Component.literal("Active only"), form.getBoolean("listingActiveOnly"));
		GuiComponent sort = MarketFormFactory.sortDropdown("browse_sort", sortLabels, sortValues, form.getString("listingSort"),
				v -> actions.updateDraftField(AdminActionCategory.GENERAL, "listingSort", v, 0L));
		long buyQty = parseLong(form.getString("buyQuantity"), 1L);
		MarketFormFactory.quantityStepper(ctx, "buy_qty", "Buy quantity", buyQty,
				() -> actions.updateDraftField(AdminActionCategory.AUCTIONS, "buyQuantity", "", Math.max(1L, buyQty - 1L)),
				() -> actions.updateDraftField(AdminActionCategory.AUCTIONS, "buyQuantity", "", buyQty + 1L));
		List<GuiComponent> filters = List.of(
				MarketFormFactory.field(ctx, "Search", search),
				activeOnly,
				MarketFormFactory.field(ctx, "Sort", sort));
		GuiComponent filterRow = MarketFormFactory.formGrid(ctx, "browse_filters", filters);
		// Shares the "browse" view model with the Auctions tab.
		TableViewModel tableVm = screen.tableViewModel("browse");
		List<MarketListingRow> rows = MarketUiRowCodec.listings(state, "market_listings");
		VirtualTable<MarketListingRow> table = MarketTableFactory.browseListings(
				screen.rootHost(), ctx, rows, tableVm, actions.listingSelectSender(), actions, buyQty);
		screen.trackListingTable(tableVm, rows);
		// An empty "selected_listing" compound shows the "Select a listing" hint card instead of
		// details.
		GuiComponent detail = listingDetailPanel(ctx, form, MarketUiRowCodec.selectedDetail(state, "selected_listing"));
		GuiComponent lower = MasterDetailLayout.create("browse_detail", table, detail, true);
		// Only the lower split grows, so the filter grid keeps its natural height.
		lower.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		List<GuiComponent> stack = new ArrayList<>();
		stack.add(filterRow);
		stack.add(lower);
		return tablePanel(ctx, "browse_panel", stack);
	}

	/**
	 * Shows a purchase card for the selected listing, with item, seller, total cost for the chosen
	 * quantity and the buy action button. Values come from the server-sent selection compound, not
	 * recalculated here. Missing numeric keys read as 0.
	 */
	private GuiComponent listingDetailPanel(ModernScreenContext ctx, CompoundTag form, CompoundTag selected) {
		if (selected.isEmpty()) {
			return MarketFormFactory.card(ctx, "listing_detail_empty", "Selection",
					List.of(new LabelNode("listing_hint",
							Component.literal("Select a listing to preview purchase."), true, false)));
		}
		long id = selected.getLong("id");
		long buyQty = selected.getLong("buy_qty");
		long total = selected.getLong("total_cost");
		// The buy button is created from the listing-buy action option known to the action
		// factory, so its payload comes from there and not from this card.
		AdminActionOption buy = actions.find(AdminActionType.PLAYER_LISTING_BUY);
		List<GuiComponent> inner = new ArrayList<>();
		inner.add(new LabelNode("sel_item", Component.literal(MarketUiFormatters.itemLabel(selected.getString("item"))), false, false));
		inner.add(new LabelNode("sel_seller", Component.literal("Seller: " + selected.getString("seller")), true, false));
		inner.add(new LabelNode("sel_total", Component.literal(
				"Total: " + MarketUiFormatters.formatSpur(total) + " for " + buyQty), true, false));
		inner.add(actions.button(buy, ActionDescriptor.ActionStyle.PRIMARY));
		return MarketFormFactory.card(ctx, "listing_detail", "Listing #" + id, inner);
	}

	/**
	 * Builds the "Sell / My Listings" tab: a create-listing form card on the left and the player's
	 * active listings on the right, split at 0.42 of the width. The form sends the raw text of
	 * each box without converting or clamping it.
	 */
	private GuiComponent sellListings(ModernScreenContext ctx) {
		CompoundTag form = state.raw().getCompound("player_form");
		// Each box starts from the saved form value, so the values survive rebuilds only if they
		// were stored as drafts elsewhere.
		EditBoxNode qty = MarketFormFactory.numberField(ctx, "listing_qty", form.getString("quantity"));
		EditBoxNode price = MarketFormFactory.spurEditBox(ctx, "listing_price", form.getString("unitPriceSpur"));
		EditBoxNode duration = MarketFormFactory.numberField(ctx, "listing_duration", form.getString("durationSeconds"));
		// The validation hints and "Expected" total are calculated once at build time from the
		// starting values, so they update only on the next rebuild.
		List<GuiComponent> formFields = List.of(
				new LabelNode("listing_fee", Component.literal("Fee: " + form.getString("listingFeePreview")), true, false),
				MarketFormFactory.field(ctx, "Quantity", qty),
				MarketFormFactory.validationHint(MarketFormFactory.positiveNumberValidation(qty.rawValue())),
				MarketFormFactory.field(ctx, "Unit price", MarketFormFactory.spurAmountInput(ctx, "listing_price_field", price)),
				MarketFormFactory.validationHint(MarketFormFactory.spurAmountValidation(price.rawValue())),
				MarketFormFactory.field(ctx, "Duration (seconds)", duration),
				MarketFormFactory.validationHint(MarketFormFactory.positiveNumberValidation(duration.rawValue())),
				new LabelNode("listing_total", Component.literal("Expected: " + estimateListingTotal(form)), true, false),
				new ButtonNode("listing_create", Component.literal("Create listing"), () -> {
					// Unlike the modal, quantity, unit price and duration are sent exactly as
					// typed.
					CompoundTag data = new CompoundTag();
					data.putString("quantity", qty.rawValue());
					data.putString("unitPriceSpur", price.rawValue());
					data.putString("durationSeconds", duration.rawValue());
					actions.send(new AdminAction(AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0L, false, data));
				}, ActionDescriptor.ActionStyle.PRIMARY));
		GuiComponent createForm = MarketFormFactory.card(ctx, "create_listing", "Create listing", formFields);

		TableViewModel tableVm = screen.tableViewModel("my_listings");
		List<MarketListingRow> rows = MarketUiRowCodec.listings(state, "my_listings");
		VirtualTable<MarketListingRow> table = MarketTableFactory.myListings(
				screen.rootHost(), ctx, rows, tableVm, actions.listingSelectSender(), actions);
		GuiComponent tableCard = MarketFormFactory.card(ctx, "my_listings_card", "My active listings", List.of(table));
		GuiComponent split = new SplitLayout("sell_split", 0.42, createForm, tableCard, false);
		split.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		return tablePanel(ctx, "sell_panel", List.of(split));
	}

	private GuiComponent orders(ModernScreenContext ctx) {
		CompoundTag form = state.raw().getCompound("player_form");
		RefreshingEditBoxNode search = orderSearchField(ctx, "orders_search", "Search wanted items...");
		CheckboxNode activeOnly = new CheckboxNode("orders_active", Component.literal("Active only"), form.getBoolean("orderActiveOnly"));
		String[] sortLabels = {"Newest", "Offer ^", "Offer v"};
		String[] sortValues = {"newest", "offer_asc", "offer_desc"};
		GuiComponent sort = MarketFormFactory.sortDropdown("orders_sort", sortLabels, sortValues, form.getString("orderSort"),
				v -> actions.updateDraftField(AdminActionCategory.GENERAL, "orderSort", v, 0L));
		long fillQty = parseLong(form.getString("fillQuantity"), 1L);
		MarketFormFactory.quantityStepper(ctx, "fill_qty", "Fill quantity", fillQty,
				() -> actions.updateDraftField(AdminActionCategory.ORDERS, "fillQuantity", "", Math.max(1L, fillQty - 1L)),
				() -> actions.updateDraftField(AdminActionCategory.ORDERS, "fillQuantity", "", fillQty + 1L));
		List<GuiComponent> filters = List.of(
				MarketFormFactory.field(ctx, "Search", search),
				activeOnly,
				MarketFormFactory.field(ctx, "Sort", sort));
		TableViewModel tableVm = screen.tableViewModel("orders");
		VirtualTable<MarketOrderRow> table = MarketTableFactory.marketOrders(
				screen.rootHost(), ctx, MarketUiRowCodec.orders(state, "market_orders"),
				tableVm, actions.orderSelectSender(), actions, fillQty);
		screen.trackOrderTable(tableVm, MarketUiRowCodec.orders(state, "market_orders"));
		GuiComponent detail = orderDetailPanel(ctx, MarketUiRowCodec.selectedDetail(state, "selected_order"));
		GuiComponent body = MasterDetailLayout.create("orders_detail", table, detail, true);
		body.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		List<GuiComponent> stack = new ArrayList<>();
		stack.add(MarketFormFactory.formGrid(ctx, "order_filters", filters));
		stack.add(body);
		return tablePanel(ctx, "orders_panel", stack);
	}

	private GuiComponent orderDetailPanel(ModernScreenContext ctx, CompoundTag selected) {
		if (selected.isEmpty()) {
			return MarketFormFactory.card(ctx, "order_detail_empty", "Selection",
					List.of(new LabelNode("order_hint",
							Component.literal("Select an order to preview fill payout."), true, false)));
		}
		AdminActionOption fill = actions.find(AdminActionType.PLAYER_ORDER_FILL);
		List<GuiComponent> inner = List.of(
				new LabelNode("sel_item", Component.literal(MarketUiFormatters.itemLabel(selected.getString("item"))), false, false),
				new LabelNode("sel_buyer", Component.literal("Buyer: " + selected.getString("buyer")), true, false),
				new LabelNode("sel_payout", Component.literal(
						"Payout: " + MarketUiFormatters.formatSpur(selected.getLong("payout"))), true, false),
				actions.button(fill, ActionDescriptor.ActionStyle.PRIMARY));
		return MarketFormFactory.card(ctx, "order_detail", "Order #" + selected.getLong("id"), inner);
	}

	/**
	 * Builds the "My Orders" tab: a create-order form next to the player's active orders, split at
	 * 0.42. The escrow and fee preview text comes from the server in "player_form" rather than
	 * being calculated here.
	 */
	private GuiComponent myOrders(ModernScreenContext ctx) {
		CompoundTag form = state.raw().getCompound("player_form");
		// The item search starts from the saved "itemId" value.
		SearchFieldNode itemId = MarketSearchFields.itemId(ctx, "order_item", "Search wanted item...", state, form.getString("itemId"));
		EditBoxNode qty = MarketFormFactory.numberField(ctx, "order_qty", form.getString("orderQuantity"));
		EditBoxNode offer = MarketFormFactory.spurEditBox(ctx, "order_offer", form.getString("unitOfferSpur"));
		EditBoxNode duration = MarketFormFactory.numberField(ctx, "order_duration", form.getString("orderDurationSeconds"));
		List<GuiComponent> formFields = List.of(
				MarketFormFactory.field(ctx, "Item", itemId),
				MarketFormFactory.field(ctx, "Quantity", qty),
				MarketFormFactory.field(ctx, "Unit offer", MarketFormFactory.spurAmountInput(ctx, "order_offer_field", offer)),
				MarketFormFactory.validationHint(MarketFormFactory.spurAmountValidation(offer.rawValue())),
				MarketFormFactory.field(ctx, "Duration (seconds)", duration),
				new LabelNode("escrow_preview", Component.literal(
						"Escrow: " + form.getString("escrowPreview") + " \u00c3\u201a\u00c2\u00b7 Fee: " + form.getString("orderFeePreview")),
						true, false),
				new ButtonNode("order_create", Component.literal("Create order"), () -> {
					// All four fields are sent as raw text; validation is left to the receiving
					// side.
					CompoundTag data = new CompoundTag();
					data.putString("itemId", itemId.rawValue());
					data.putString("quantity", qty.rawValue());
					data.putString("unitOfferSpur", offer.rawValue());
					data.putString("durationSeconds", duration.rawValue());
					actions.send(new AdminAction(AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_CREATE, "", "", 0L, false, data));
				}, ActionDescriptor.ActionStyle.PRIMARY));
		GuiComponent createForm = MarketFormFactory.card(ctx, "create_order", "Create order", formFields);

		TableViewModel tableVm = screen.tableViewModel("my_orders");
		// The player's own orders come from "my_orders", separate from the public "market_orders"
		// list.
		VirtualTable<MarketOrderRow> table = MarketTableFactory.myOrders(
				screen.rootHost(), ctx, MarketUiRowCodec.orders(state, "my_orders"), tableVm, actions);
		GuiComponent tableCard = MarketFormFactory.card(ctx, "my_orders_card", "My active orders", List.of(table));
		GuiComponent split = new SplitLayout("my_orders_split", 0.42, createForm, tableCard, false);
		split.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		return tablePanel(ctx, "my_orders_panel", List.of(split));
	}

	/**
	 * Builds the Server Shop tab: the listing search, active and sort controls above the shop
	 * table. It shares the listing filter, the listingSort draft key and "buyQuantity" with the
	 * auction tabs.
	 */
	private GuiComponent serverShop(ModernScreenContext ctx) {
		CompoundTag form = state.raw().getCompound("player_form");
		// Default per-row buy quantity; blank or invalid falls back to 1.
		long qty = parseLong(form.getString("buyQuantity"), 1L);
		String[] sortLabels = {"Newest", "Price ^", "Price v"};
		String[] sortValues = {"newest", "price_asc", "price_desc"};
		RefreshingEditBoxNode search = listingSearchField(ctx, "shop_search", "Search server shop...");
		CheckboxNode activeOnly = new CheckboxNode("shop_active", Component.literal("Active only"), form.getBoolean("listingActiveOnly"));
		GuiComponent sort = MarketFormFactory.sortDropdown("shop_sort", sortLabels, sortValues, form.getString("listingSort"),
				v -> actions.updateDraftField(AdminActionCategory.GENERAL, "listingSort", v, 0L));
		List<GuiComponent> filters = List.of(
				MarketFormFactory.field(ctx, "Search", search),
				activeOnly,
				MarketFormFactory.field(ctx, "Sort", sort));
		// The shop has its own view model but the same listing filter text, so a search typed on
		// Auctions also filters here.
		TableViewModel tableVm = screen.tableViewModel("server_shop");
		tableVm.setFilter(screen.listingTableFilter());
		List<MarketShopRow> rows = MarketUiRowCodec.shop(state);
		VirtualTable<MarketShopRow> table = MarketTableFactory.serverShop(screen.rootHost(), ctx, rows, tableVm, actions, qty,
				screen.rowQuantities);
		// Filters are a plain row here, not the responsive toolbar used by Auctions and Orders.
		return MarketFormFactory.stickyTableTab(ctx, "server_shop_panel",
				new RowLayout("shop_filters", ctx.spacing().sm(), filters), table);
	}

	/**
	 * Builds the Server Sell tab in the same shape as Server Shop, but the per-row default comes
	 * from "fillQuantity" and the rows from the sell data.
	 */
	private GuiComponent serverSell(ModernScreenContext ctx) {
		CompoundTag form = state.raw().getCompound("player_form");
		long qty = parseLong(form.getString("fillQuantity"), 1L);
		String[] sortLabels = {"Newest", "Price ^", "Price v"};
		String[] sortValues = {"newest", "price_asc", "price_desc"};
		RefreshingEditBoxNode search = listingSearchField(ctx, "server_sell_search", "Search server sell...");
		CheckboxNode activeOnly = new CheckboxNode("server_sell_active", Component.literal("Active only"), form.getBoolean("listingActiveOnly"));
		GuiComponent sort = MarketFormFactory.sortDropdown("server_sell_sort", sortLabels, sortValues, form.getString("listingSort"),
				v -> actions.updateDraftField(AdminActionCategory.GENERAL, "listingSort", v, 0L));
		List<GuiComponent> filters = List.of(
				MarketFormFactory.field(ctx, "Search", search),
				activeOnly,
				MarketFormFactory.field(ctx, "Sort", sort));
		TableViewModel tableVm = screen.tableViewModel("server_sell");
		tableVm.setFilter(screen.listingTableFilter());
		List<MarketSellRow> rows = MarketUiRowCodec.sell(state);
		VirtualTable<MarketSellRow> table = MarketTableFactory.serverSell(screen.rootHost(), ctx, rows, tableVm, actions, qty,
				screen.rowQuantities);
		return MarketFormFactory.stickyTableTab(ctx, "server_sell_panel",
				new RowLayout("server_sell_filters", ctx.spacing().sm(), filters), table);
	}

	/**
	 * Builds the mailbox: a claim-actions row above two tables, with PENDING entries in the inbox
	 * and everything else in history. The two filters are complementary, so each mailbox row
	 * appears in exactly one table. A null status counts as history.
	 */
	private GuiComponent mailbox(ModernScreenContext ctx) {
		List<MarketMailboxRow> rows = MarketUiRowCodec.mailbox(state);
		List<MarketMailboxRow> inboxRows = rows.stream()
				.filter(row -> "PENDING".equals(row.status()))
				.toList();
		List<MarketMailboxRow> historyRows = rows.stream()
				.filter(row -> !"PENDING".equals(row.status()))
				.toList();
		TableViewModel inboxVm = screen.tableViewModel("mailbox_inbox");
		TableViewModel historyVm = screen.tableViewModel("mailbox_history");
		VirtualTable<MarketMailboxRow> inboxTable = MarketTableFactory.mailbox(
				screen.rootHost(), ctx, "mailbox_inbox_table", inboxRows, inboxVm, actions);
		VirtualTable<MarketMailboxRow> historyTable = MarketTableFactory.mailbox(
				screen.rootHost(), ctx, "mailbox_history_table", historyRows, historyVm, actions);
		List<GuiComponent> claimRow = new ArrayList<>();
		claimRow.add(MarketTableFactory.claimMailboxActions(ctx, actions));
		GuiComponent inboxCard = MarketFormFactory.card(ctx, "mailbox_inbox", "Inbox", List.of(inboxTable));
		inboxCard.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		GuiComponent historyCard = MarketFormFactory.card(ctx, "mailbox_history", "History", List.of(historyTable));
		historyCard.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		// Gives the inbox 0.55 of the split and history the rest; both cards grow to fill their
		// share.
		SplitLayout split = new SplitLayout("mailbox_split", 0.55, inboxCard, historyCard, true);
		split.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		List<GuiComponent> stack = new ArrayList<>();
		stack.add(new RowLayout("mailbox_actions", ctx.spacing().sm(), claimRow));
		stack.add(split);
		return tablePanel(ctx, "mailbox_panel", stack);
	}

	/**
	 * Builds the leaderboard. When the server disables rankings only a notice is shown. Otherwise
	 * a Players/Companies switcher sits above either the company panel or the viewer's standing, a
	 * help line and the player table.
	 */
	private GuiComponent playerLeaderboard(ModernScreenContext ctx) {
		if (!MarketUiRowCodec.showPlayerRankings(state.raw())) {
			return scrollPanel(ctx, "leaderboard_panel", List.of(
					new LabelNode("leaderboard_disabled",
							Component.literal("Leaderboards are disabled on this server."), true, false)));
		}
		// Normalizing the stored subview means any value other than "companies" shows the players
		// view.
		String subview = LeaderboardSubview.normalize(state.raw().getString("leaderboard_subview"));
		List<GuiComponent> stack = new ArrayList<>();
		stack.add(buildLeaderboardSubviewBar(ctx, subview));
		if ("companies".equals(subview)) {
			GuiComponent companies = ExchangeMarketPanelFactory.buildLeaderboardCompaniesPanel(screen, ctx, state, actions);
			companies.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
			stack.add(companies);
		} else {
			// The ranking metric only labels the summary and hint; the table itself is built from
			// the screen's data.
			AdminPlayerRankingMetric metric = AdminPlayerRankingMetric.fromId(MarketUiRowCodec.playerRankingMetric(state.raw()));
			VirtualTable<MarketPlayerLeaderboardRow> table = MarketTableFactory.playerLeaderboard(
					screen, ctx, "player_rankings");
			GuiComponent leaderboardCard = MarketFormFactory.card(ctx, "player_rankings_card", "Players", List.of(table));
			leaderboardCard.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
			stack.add(viewerRankingSummary(ctx, metric));
			stack.add(new LabelNode("leaderboard_hint", Component.literal(
					"Rank # uses " + metric.label() + " (admin). Team is display-only. "
							+ "24h/7d revenue = balance change since local midnight / Sunday 00:00.")
					.withStyle(ChatFormatting.GRAY), true, false));
			stack.add(leaderboardCard);
		}
		FillColumnLayout body = new FillColumnLayout(
				"leaderboard_panel_col", ctx.spacing().sm(), stack, ctx.unwrap().px(160));
		body.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		// The column is wrapped in a growing panel so the leaderboard fills the tab area.
		return new PanelNode("leaderboard_panel", body, false)
				.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
	}

	/**
	 * Renders both subview buttons in a responsive toolbar; the active one is highlighted.
	 */
	private GuiComponent buildLeaderboardSubviewBar(ModernScreenContext ctx, String active) {
		List<GuiComponent> tabs = List.of(
				leaderboardSubviewButton("Players", "players", active),
				leaderboardSubviewButton("Companies", "companies", active));
		return ResponsiveLayoutHelper.responsiveToolbar(ctx, "leaderboard_subview_bar", tabs);
	}

	/**
	 * Clicking asks the action factory to switch subview. The button style is PRIMARY only when
	 * its id equals the normalized active subview.
	 */
	private ButtonNode leaderboardSubviewButton(String label, String id, String active) {
		return new ButtonNode("leaderboard_tab_" + id, Component.literal(label), () -> {
			actions.selectLeaderboardSubview(id);
		}, id.equals(active) ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY);
	}

	/**
	 * Summarizes the viewer's own standing on one line: name, rank under the chosen metric,
	 * balance, and 24h/7d revenue with percentages. A blank viewer name returns an empty label
	 * instead of the card, so the column layout still gets a child.
	 */
	private GuiComponent viewerRankingSummary(ModernScreenContext ctx, AdminPlayerRankingMetric metric) {
		String name = MarketUiRowCodec.viewerRankingName(state.raw());
		if (name.isBlank()) {
			return new LabelNode("viewer_ranking_empty", Component.empty(), true, false);
		}
		int rank = MarketUiRowCodec.viewerRankingRank(state.raw());
		String balance = MarketUiRowCodec.viewerBalanceLabel(state.raw());
		long dailyMills = MarketUiRowCodec.viewerDailyRevenueMills(state.raw());
		long weeklyMills = MarketUiRowCodec.viewerWeeklyRevenueMills(state.raw());
		Component daily = ExchangeUiFormat.signedSpurWithPercent(dailyMills,
				MarketUiRowCodec.viewerDailyRevenuePercent(state.raw()));
		Component weekly = ExchangeUiFormat.signedSpurWithPercent(weeklyMills,
				MarketUiRowCodec.viewerWeeklyRevenuePercent(state.raw()));
		// A rank of 0 or below is shown as "Not ranked yet" rather than "#0".
		String rankLine = rank > 0 ? "#" + rank : "Not ranked yet";
		// Masking with 0xFFFFFF keeps only the low 24 RGB bits of the theme colour, e.g.
		// 0xFFE0E0E0 becomes 0xE0E0E0, which is what Style.withColor expects.
		int mainColor = ctx.theme().textPrimary() & 0xFFFFFF;
		Component summary = Component.literal("You: ").withStyle(ChatFormatting.GRAY)
				.append(Component.literal(name).withStyle(Style.EMPTY.withColor(mainColor)))
				.append(Component.literal("  \u00c3\u201a\u00c2\u00b7  Rank (" + metric.label() + "): " + rankLine)
						.withStyle(ChatFormatting.GRAY))
				.append(Component.literal("  \u00c3\u201a\u00c2\u00b7  Balance: ").withStyle(ChatFormatting.GOLD))
				.append(Component.literal(balance).withStyle(ChatFormatting.GOLD))
				.append(Component.literal("  \u00c3\u201a\u00c2\u00b7  24h: ").withStyle(ChatFormatting.GRAY))
				.append(daily)
				.append(Component.literal("  \u00c3\u201a\u00c2\u00b7  7d: ").withStyle(ChatFormatting.GRAY))
				.append(weekly);
		return MarketFormFactory.card(ctx, "viewer_ranking_card", "Your standing", List.of(
				new LabelNode("viewer_ranking_summary", summary, true, false)));
	}

	/**
	 * Builds the History tab with the balance chart above the transaction table.
	 */
	private GuiComponent history(ModernScreenContext ctx) {
		List<GuiComponent> stack = new ArrayList<>();
		stack.add(historyBalanceChart(ctx));
		TableViewModel tableVm = screen.tableViewModel("history");
		VirtualTable<MarketHistoryRow> table = MarketTableFactory.history(
				screen.rootHost(), ctx, MarketUiRowCodec.history(state), tableVm);
		stack.add(table);
		return tablePanel(ctx, "history_panel", stack);
	}

	/**
	 * Draws daily account values as a line chart, converting each stored mills value to spur as a
	 * float. An empty series shows a text placeholder instead of an empty chart.
	 */
	private GuiComponent historyBalanceChart(ModernScreenContext ctx) {
		// Reads the series through screen.uiState() rather than the state field passed to the
		// constructor.
		long[] values = MarketUiRowCodec.historyDailyValues(screen.uiState().raw());
		if (values.length == 0) {
			return new LabelNode("history_chart_empty",
					Component.literal("Account value chart will appear after transactions are recorded."), true, false);
		}
		float[] series = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			series[i] = (float) SpurMoney.toSpur(values[i]);
		}
		// The preferred height is fixed at 160 and grow is 0, so the chart does not take space
		// from the table.
		return Chart.line("history_balance_chart", "Daily account value", series,
				ChartOptions.builder().hoverGuide(true).build())
				.withConstraints(LayoutConstraints.builder().prefSize(-1, 160).grow(0.0f).build());
	}

	/**
	 * Builds the central exchange view; the trailing false is passed as-is to the exchange panel
	 * factory.
	 */
	private GuiComponent centralExchange(ModernScreenContext ctx) {
		return ExchangeMarketPanelFactory.build(screen, ctx, state, actions, false);
	}

	/**
	 * Fallback view for unknown tabs: one label per state text line, plus the action panel only
	 * when the state has actions, all inside a scrolling column.
	 */
	private GuiComponent legacySummary(ModernScreenContext ctx) {
		List<GuiComponent> lines = new ArrayList<>();
		for (String line : state.lines()) {
			lines.add(new LabelNode("line_" + line.hashCode(), Component.literal(line), true, false));
		}
		if (!state.actions().isEmpty()) {
			lines.add(actions.actionPanel(ctx, state.actions()));
		}
		return scrollPanel(ctx, "legacy_panel", lines);
	}

	/**
	 * Creates a duration preset button. Clicking it records the preset as selected, writes its
	 * seconds into the duration box, then runs the draft sync and relayout callbacks; either
	 * callback may be null. The highlight predicate runs on each render, so the button is
	 * highlighted whenever MarketDurationPresets.isPreset matches its seconds to the shared
	 * selection.
	 */
	private ButtonNode durationButton(ModernScreenContext ctx, String id, String label, EditBoxNode target, long seconds,
			long[] selectedSeconds, Runnable afterSelect, Runnable relayout) {
		ButtonNode button = new ButtonNode(id, Component.literal(label), () -> {
			selectedSeconds[0] = seconds;
			target.setValue(ctx.unwrap(), Long.toString(seconds));
			if (afterSelect != null) {
				afterSelect.run();
			}
			if (relayout != null) {
				relayout.run();
			}
		}, ActionDescriptor.ActionStyle.GHOST, () -> MarketDurationPresets.isPreset(seconds, selectedSeconds[0]));
		// Minimum 48×30 and preferred 52×32 px keep the six preset buttons readable in one row.
		button.withConstraints(LayoutConstraints.builder()
				.minSize(ctx.unwrap().px(48), ctx.unwrap().px(30))
				.prefSize(ctx.unwrap().px(52), ctx.unwrap().px(32))
				.build());
		return button;
	}

	private static long ceilDiv(long numerator, long denominator) {
		if (denominator <= 0L) {
			return Math.max(1L, numerator);
		}
		return Math.max(1L, (numerator + denominator - 1L) / denominator);
	}

	/**
	 * Wraps children in a growing column inside a growing panel without scrolling, for tabs whose
	 * tables scroll by themselves.
	 */
	private GuiComponent tablePanel(ModernScreenContext ctx, String id, List<GuiComponent> children) {
		ColumnLayout body = new ColumnLayout(id + "_col", ctx.spacing().sm(), children);
		body.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		return new PanelNode(id, body, false).withConstraints(LayoutConstraints.builder().grow(1.0f).build());
	}

	/**
	 * Same structure as tablePanel but inserts a ScrollLayout, for plain content that may be
	 * taller than the view.
	 */
	private GuiComponent scrollPanel(ModernScreenContext ctx, String id, List<GuiComponent> children) {
		ColumnLayout body = new ColumnLayout(id + "_col", ctx.spacing().sm(), children);
		body.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
		return new PanelNode(id,
				new ScrollLayout(id + "_scroll", body), false)
				.withConstraints(LayoutConstraints.builder().grow(1.0f).build());
	}

	/**
	 * Trims and parses a long. Blank, non-numeric or out-of-range input returns the fallback, e.g.
	 * "" with fallback 1 returns 1.
	 */
	private static long parseLong(String raw, long fallback) {
		try {
			return Long.parseLong(raw.trim());
		} catch (NumberFormatException ex) {
			return fallback;
		}
	}

	/**
	 * Builds the escrow/fee preview text. Quantity is clamped to at least 1, the raw offer is
	 * turned into a unit price using the price mode, and escrow is calculated from unit and
	 * quantity. An unparseable offer counts as 0 mills.
	 */
	private static String formatOrderEscrowPreview(long quantity, String rawOffer, boolean totalOffer, long feeMills) {
		long qty = Math.max(1L, quantity);
		long unit = MarketPricing.unitMillsFromRaw(parseOfferMills(rawOffer), qty, totalOffer);
		long escrow = MarketPricing.escrowMills(unit, qty);
		return "Escrow: " + MarketUiFormatters.formatSpur(escrow)
				+ " \u00c3\u201a\u00c2\u00b7 Fee: " + MarketUiFormatters.formatSpur(feeMills);
	}

	/**
	 * Uses the parser for required positive amounts, so blank, zero, negative and malformed inputs
	 * all return 0 instead of an error.
	 */
	private static long parseOfferMills(String raw) {
		SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(raw);
		return parsed.ok() ? parsed.mills() : 0L;
	}

	/**
	 * Amounts of zero or less become an empty string, so a failed price parse is not sent as a
	 * formatted number.
	 */
	private static String formatSpurInput(long mills) {
		if (mills <= 0L) {
			return "";
		}
		return MarketUiFormatters.formatSpurInput(mills);
	}

	/**
	 * Estimates the listing total from the saved form values. It returns "-" when the quantity is
	 * not a number, the unit price fails to parse, or multiplying the two fails. For example
	 * quantity "3" with a valid unit price gives the formatted product of the unit mills and 3.
	 */
	private static String estimateListingTotal(CompoundTag form) {
		try {
			long qty = Long.parseLong(form.getString("quantity").trim());
			SpurParseResult unitParsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(form.getString("unitPriceSpur"));
			if (!unitParsed.ok()) {
				return "-";
			}
			SpurParseResult totalParsed = SpurInputParser.multiplyMills(unitParsed.mills(), qty);
			return totalParsed.ok() ? MarketUiFormatters.formatSpur(totalParsed.mills()) : "-";
		} catch (NumberFormatException ex) {
			return "-";
		}
	}
}
