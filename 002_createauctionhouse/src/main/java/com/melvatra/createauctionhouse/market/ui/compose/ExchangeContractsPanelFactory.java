/*
 * Builds the trade-automation panel of the market screen from the "exchange_context" compound in
 * the UI state: a table of exchange nodes and, once a node is selected and ready, an input/output
 * toggle and a contract form. Every button and committed field turns into an AdminAction sent
 * through MarketActionFactory; draft edits also patch the local context so the next rebuild reads
 * the new value. The panel holds no state of its own, and each rebuild reads the whole form back
 * from the context tag, so draft keys written here must match the keys read back. Field values are
 * parsed with a minimum of 1 and a fallback for blank or unparseable text.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeIoContract;
import com.melvatra.createauctionhouse.market.service.ExchangeCatalogKindDetector;
import com.melvatra.createauctionhouse.market.service.ExchangeNodeContractService;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ColumnDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableColumn;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableDataSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.model.ExchangeMarketRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.widget.RefreshingEditBoxNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Static-only factory with a private constructor; every method rebuilds components from the
 * context tag it is given.
 */
public final class ExchangeContractsPanelFactory {
    private ExchangeContractsPanelFactory() {
    }

    /**
     * Entry point; it only delegates to buildTradeAutomation.
     */
    public static GuiComponent build(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions) {
        return buildTradeAutomation(screen, ctx, state, actions);
    }

    /**
     * Stacks the node table, then either the contract form or a blocked notice, inside a scroll
     * area that is wrapped in a column and a panel. Each of these layers grows so the panel fills
     * the space it is given.
     */
    public static GuiComponent buildTradeAutomation(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions) {
        // Reading a missing key with getCompound gives an empty tag, so every read below falls
        // back to blank strings, false or zero.
        CompoundTag contractCtx = state.raw().getCompound("exchange_context");
        List<GuiComponent> scrollBody = new ArrayList<>();
        scrollBody.add(buildNodeTable(screen, ctx, contractCtx, actions));
        // The form appears only when a node key is set and the context flags it ready; a selected
        // but unready node gets the red notice instead.
        if (hasSelectedNode(contractCtx)) {
            scrollBody.add(buildDirectionToggle(actions, contractCtx));
            scrollBody.add(buildContractSetup(ctx, state, contractCtx, actions));
        } else if (!contractCtx.getString("selected_node_key").isBlank()) {
            scrollBody.add(new LabelNode("contract_node_blocked",
                    Component.literal(contractCtx.getString("contract_demand_block_reason").isBlank()
                            ? "Load the node chunk to configure contracts." : contractCtx.getString("contract_demand_block_reason")).withStyle(ChatFormatting.RED), true, true));
        }
        // The scroll body is laid out as a column before being wrapped, so the scroll layout holds
        // one child.
        ColumnLayout scrollCol = new ColumnLayout("trade_automation_scroll_col", ctx.spacing().xs(), scrollBody);
        scrollCol.withConstraints(LayoutConstraints.builder().grow(1).build());
        ScrollLayout scroll = new ScrollLayout("trade_automation_scroll", scrollCol);
        scroll.withConstraints(LayoutConstraints.builder().grow(1).build());
        ColumnLayout col = new ColumnLayout("trade_automation_col", ctx.spacing().xs(), List.of(scroll));
        col.withConstraints(LayoutConstraints.builder().grow(1).build());
        return new PanelNode("trade_automation_panel", col, true)
                .withConstraints(LayoutConstraints.builder().grow(1).build());
    }

    /**
     * Table of decoded nodes with one row per entry in the "nodes" list, keyed by node key so the
     * selection survives rebuilds.
     */
    private static GuiComponent buildNodeTable(MarketShellScreen screen, ModernScreenContext ctx, CompoundTag contractCtx, MarketActionFactory actions) {
        List<NodeRow> rows = decodeNodes(contractCtx);
        // Column weights 2, 1, 1, 2 give the coordinate and contract-summary columns twice the
        // width of type and link.
        List<TableColumn<NodeRow>> columns = List.of(
                TableColumn.text("coords", Component.literal("Node"), 2, false, true, r -> Component.literal(r.label)),
                TableColumn.text("type", Component.literal("Type"), 1, false, true, r -> Component.literal(r.variantLabel)),
                TableColumn.text("link", Component.literal("Link"), 1, false, true, r -> Component.literal(r.linked ? "Yes" : "—")),
                TableColumn.text("contract", Component.literal("Contract"), 2, false, true, r -> Component.literal(r.contractSummary)));
        // The data source closes over the rows and columns built in this call, so the table
        // reflects only this rebuild's snapshot.
        TableDataSource<NodeRow> source = new TableDataSource<>() {
            @Override
            public List<NodeRow> rows() {
                return rows;
            }

            @Override
            public String rowKey(NodeRow row) {
                return row.key;
            }

            // Finds the column by id with a linear scan; an id that matches none of the four
            // columns renders as an empty component.
            @Override
            public Component cell(ColumnDescriptor column, NodeRow row) {
                for (TableColumn<NodeRow> col : columns) {
                    if (col.id().equals(column.id())) {
                        return col.cell().apply(row).label();
                    }
                }
                return Component.empty();
            }

            // Same lookup as cell, but returns the full TableCell and falls back to an empty text
            // cell.
            @Override
            public TableCell tableCell(ColumnDescriptor column, NodeRow row) {
                for (TableColumn<NodeRow> col : columns) {
                    if (col.id().equals(column.id())) {
                        return col.cell().apply(row);
                    }
                }
                return TableCell.text("");
            }
        };
        VirtualTable<NodeRow> table = new VirtualTable<>("contracts_node_table", columns, source, VirtualTable.TableStyle.COMPACT_ADMIN);
        // The view model is fetched from the screen by name, so its selection persists across
        // rebuilds while the table itself is recreated.
        TableViewModel vm = screen.tableViewModel("contracts_node_vm");
        String selectedKey = contractCtx.getString("selected_node_key");
        // Seeds the selection from the context only when the view model has none, so a selection
        // already held by the user is not overwritten.
        if (!selectedKey.isBlank() && vm.selectionCount() == 0) {
            vm.selectRowKey(selectedKey, false);
        }
        table.bind(vm, screen.rootHost());
        // Clicking the coords, link or contract cell sends a node-select action carrying the row
        // key; the type column has no handler.
        table.setCellActionHandler(Set.of("coords", "link", "contract"), (row, column) -> actions.send(new AdminAction(AdminActionCategory.GENERAL,
                AdminActionType.PLAYER_EXCHANGE_NODE_SELECT, row.key, "", 0L, false, new CompoundTag())));
        // The table grows, but its height is kept between 72 and 140 scaled pixels.
        table.withConstraints(LayoutConstraints.builder().grow(1).minSize(-1, ctx.unwrap().px(72))
                .maxSize(-1, ctx.unwrap().px(140)).build());
        return table;
    }

    /**
     * Two buttons, one per direction; the active direction is styled primary.
     */
    private static GuiComponent buildDirectionToggle(MarketActionFactory actions, CompoundTag contractCtx) {
        String direction = contractCtx.getString("contract_draft_direction");
        if (direction.isBlank()) {
            direction = "output";
        }
        // Only "input" (any case) selects input; a blank value becomes "output" above, and any
        // other value also counts as output. buildContractSetup applies the same rule and must
        // stay in step with it.
        boolean input = "input".equalsIgnoreCase(direction);
        RowLayout row = new RowLayout("contract_dir_row", 6, List.of(
                dirButton(actions, "input", input),
                dirButton(actions, "output", !input)));
        row.withConstraints(LayoutConstraints.builder().grow(0).build());
        return row;
    }

    /**
     * Contract form for the selected node. The input branch edits a rate cap and enables intake;
     * the output branch edits a quantity and either an SU/min rate or a schedule interval, with a
     * live cost estimate. A halt/delete row is added when the node already has a contract.
     */
    private static GuiComponent buildContractSetup(ModernScreenContext ctx, MarketUiState state, CompoundTag contractCtx, MarketActionFactory actions) {
        // The contract's own item takes precedence; the item picked on the chart is used only when
        // no contract item is set.
        String itemId = contractCtx.getString("contract_schedule_item");
        if (itemId.isBlank()) {
            itemId = state.raw().getString("exchange_chart_item");
        }
        String chartItem = itemId;
            // Looks up the market row for the item to get a display name and live price; the row
            // stays null when the item is blank or not listed.
            ExchangeMarketRow row = chartItem.isBlank() ? null : MarketUiRowCodec.exchange(state).stream()
                    .filter(r -> r.itemId().equals(chartItem)).findFirst().orElse(null);
        // Direction is re-read here with the same default and comparison as buildDirectionToggle,
        // so the form always matches the highlighted button.
        String direction = contractCtx.getString("contract_draft_direction");
        if (direction.isBlank()) {
            direction = "output";
        }
        boolean input = "input".equalsIgnoreCase(direction);
        List<GuiComponent> stack = new ArrayList<>();
        stack.add(MarketFormFactory.section("Automation"));

        // The node type line needs both a linked node and a variant label; the hint below is added
        // only for the three known variants.
        if (contractCtx.getBoolean("has_linked_node")
                && contractCtx.contains("selected_node_variant_label")) {
            String variantLabel = contractCtx.getString("selected_node_variant_label");
            stack.add(new LabelNode("trade_node_type",
                    Component.literal("Node: ").append(Component.literal(variantLabel).withStyle(ChatFormatting.AQUA)), true, false));
            String hint = nodeSetupHint(contractCtx.getString("selected_node_variant"));
            if (!hint.isBlank()) {
                stack.add(new LabelNode("trade_node_hint",
                        Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY), true, false));
            }
        }

        // Without an item the form still renders, but both bind buttons stay disabled because
        // canSupply and canDemand require a non-blank item.
        if (chartItem.isBlank()) {
            stack.add(new LabelNode("trade_contract_pick",
                    Component.literal("Select an item on the chart to configure IO.").withStyle(ChatFormatting.DARK_GRAY), true, false));
        } else {
            String name = row != null ? row.displayName() : MarketUiFormatters.itemLabel(chartItem);
            stack.add(new LabelNode("trade_contract_item",
                    Component.literal("Item: ").append(Component.literal(name).withStyle(ChatFormatting.WHITE)), true, false));
        }

        // With no item the kind is treated as ITEM, which picks the item-per-tick label and
        // default.
        if (input) {
            ExchangeCatalogKind kind = chartItem.isBlank()
                    ? ExchangeCatalogKind.ITEM
                    : ExchangeCatalogKindDetector.detect(chartItem);
            // Default rate cap: 1 for fluids, 512 for items and SU; a saved draft quantity above 0
            // replaces it.
            long defaultRate = kind == ExchangeCatalogKind.FLUID ? 1L : 512L;
            long rateCap = contractCtx.getLong("contract_draft_qty");
            if (rateCap <= 0) {
                rateCap = defaultRate;
            }
            // One-element array holders let the lambdas refer to fields that are created after the
            // lambdas themselves.
            RefreshingEditBoxNode[] rateField = new RefreshingEditBoxNode[1];
            Runnable syncRateDraft = () -> draftLong(actions, "contractDraftQty", rateField[0].rawValue());
            rateField[0] = MarketFormFactory.refreshingNumberField(ctx, "contract_draft_rate_cap", Long.toString(rateCap), actions::markLayoutDirty)
                    .withCommit(syncRateDraft);
            // The field label follows the catalog kind; any kind other than FLUID or SU falls to
            // the items-per-tick label.
            String rateLabel = switch (kind) {
                case FLUID -> "Max buckets / pulse";
                case SU -> "Stress Unit /min";
                default -> "Max items / tick";
            };
            stack.add(new LabelNode("contract_input_mode_help",
                    Component.literal(kind == ExchangeCatalogKind.SU
                            ? "SU supply — paid after each full minute of shaft output at your configured SU/min (acts as stress load on the line)."
                            : kind == ExchangeCatalogKind.FLUID
                            ? "Fluid intake — supply is credited in whole buckets (1000 mB each) as matching fluid enters the top port."
                            : "Input — no schedule. Supply is credited as it enters (rate capped below).")
                            .withStyle(ChatFormatting.GRAY), true, true));
            stack.add(MarketFormFactory.field(ctx, rateLabel, rateField[0]));
            String supplyBlock = contractCtx.getString("contract_supply_block_reason");
            // Intake is allowed only with an item chosen and the server flag contract_can_supply
            // set; otherwise the button shows the block reason or a generic one.
            boolean canSupply = !chartItem.isBlank() && contractCtx.getBoolean("contract_can_supply");
            ButtonNode bind = new ButtonNode("contracts_bind", Component.literal("Enable intake"),
                    () -> actions.send(bindContractAction(contractCtx, rateField[0], null)), ActionDescriptor.ActionStyle.PRIMARY);
            // The disabled reason is set even when the button is enabled, so it is ready if the
            // flag changes.
            bind.enabled(canSupply).disabledReason(Component.literal(supplyBlock.isBlank() ? "Cannot enable intake" : supplyBlock));
            stack.add(bind);
            // The red line duplicates the reason only when one exists; an unexplained block shows
            // just the disabled button.
            if (!chartItem.isBlank() && !canSupply && !supplyBlock.isBlank()) {
                stack.add(new LabelNode("contract_supply_locked", Component.literal(supplyBlock).withStyle(ChatFormatting.RED), true, true));
            }
        } else {
            // The stored draft quantity can be 0, which shows as "0" in the field; on commit
            // parseDraftLong raises it to 1.
            long qty = contractCtx.getLong("contract_draft_qty");
            int timeValue = contractCtx.getInt("contract_draft_time_value");
            String timeUnit = contractCtx.getString("contract_draft_time_unit");
            if (timeUnit.isBlank()) {
                timeUnit = "m";
            }
            ExchangeCatalogKind kind = chartItem.isBlank()
                    ? ExchangeCatalogKind.ITEM
                    : ExchangeCatalogKindDetector.detect(chartItem);
            // Holders again: the estimate label and fields are referenced by the refresh lambdas
            // before they are assigned.
            LabelNode[] estimateLabel = new LabelNode[1];
            RefreshingEditBoxNode[] qtyField = new RefreshingEditBoxNode[1];
            RefreshingEditBoxNode[] timeField = new RefreshingEditBoxNode[1];
            Runnable syncQtyDraft = () -> draftLong(actions, "contractDraftQty", qtyField[0].rawValue());
            // Recomputes the SU estimate from the field text, falling back to the stored qty when
            // the text is blank or unparseable. For example, typing "256" makes the label show the
            // cost of 256 SU per minute.
            Runnable refreshSuEstimate = () -> {
                long parsed = parseDraftLong(qtyField[0].rawValue(), qty);
                // The null check covers a callback that runs before the estimate label has been
                // assigned.
                if (estimateLabel[0] != null) {
                    estimateLabel[0].setText(suMinuteEstimateLine(contractCtx, row, parsed));
                }
                actions.markLayoutDirty();
            };
            qtyField[0] = MarketFormFactory.refreshingNumberField(ctx, "contract_draft_qty_field", Long.toString(qty), refreshSuEstimate)
                    .withCommit(syncQtyDraft);
            // SU output uses a single SU/min field with no schedule row; every other kind gets
            // quantity, interval and unit.
            if (kind == ExchangeCatalogKind.SU) {
                stack.add(new LabelNode("contract_su_output_help",
                        Component.literal("SU demand — billed each minute while running at 32 RPM. Partial minutes are not refunded when halted.")
                                .withStyle(ChatFormatting.GRAY), true, true));
                stack.add(MarketFormFactory.field(ctx, "Stress Unit /min", qtyField[0]));
                estimateLabel[0] = new LabelNode("contract_est_hr",
                        suMinuteEstimateLine(contractCtx, row, qty), true, true);
                stack.add(estimateLabel[0]);
            } else {
                // Time and quantity changes both rerun the output estimate, so the label tracks
                // whichever field was edited last.
                Runnable syncTimeDraft = () -> draftInt(actions, "contractDraftTimeValue", timeField[0].rawValue());
                String activeTimeUnit = timeUnit;
                // activeTimeUnit is an effectively final copy of timeUnit so the lambda can
                // capture it.
                Runnable refreshOutputEstimate = () -> {
                    int parsedTime = parseDraftInt(timeField[0].rawValue(), timeValue);
                    long parsedQty = parseDraftLong(qtyField[0].rawValue(), qty);
                    if (estimateLabel[0] != null) {
                        estimateLabel[0].setText(estimateLine(contractCtx, row, parsedQty, parsedTime, activeTimeUnit, false));
                    }
                    actions.markLayoutDirty();
                };
                timeField[0] = MarketFormFactory.refreshingNumberField(ctx, "contract_draft_time_field",
                        Integer.toString(timeValue), refreshOutputEstimate).withCommit(syncTimeDraft);
                // In this branch qtyField[0] is replaced by a field whose change callback
                // refreshes the output estimate rather than the SU one.
                qtyField[0] = MarketFormFactory.refreshingNumberField(ctx, "contract_draft_qty_field",
                        Long.toString(qty), refreshOutputEstimate).withCommit(syncQtyDraft);
                stack.add(automationScheduleRow(ctx, actions, qtyField[0], timeField[0], timeUnit));
                estimateLabel[0] = new LabelNode("contract_est_hr",
                        estimateLine(contractCtx, row, qty, timeValue, timeUnit, false), true, true);
                stack.add(estimateLabel[0]);
            }
            // Mirrors the intake button, using the demand flag and demand block reason.
            String demandBlock = contractCtx.getString("contract_demand_block_reason");
            boolean canDemand = !chartItem.isBlank() && contractCtx.getBoolean("contract_can_demand");
            ButtonNode bind = new ButtonNode("contracts_bind", Component.literal("Confirm contract"),
                    () -> actions.send(bindContractAction(contractCtx, qtyField[0], timeField[0])), ActionDescriptor.ActionStyle.PRIMARY);
            bind.enabled(canDemand).disabledReason(Component.literal(demandBlock.isBlank() ? "Cannot confirm contract" : demandBlock));
            stack.add(bind);
            if (!chartItem.isBlank() && !canDemand && !demandBlock.isBlank()) {
                stack.add(new LabelNode("contract_demand_locked", Component.literal(demandBlock).withStyle(ChatFormatting.RED), true, true));
            }
        }

        // The manage row shows only when the node already has a contract, whichever direction the
        // draft is set to.
        if (contractCtx.getBoolean("selected_node_has_contract")) {
            // Halt and Resume send the same HALT action with no payload; only the label and style
            // depend on the enabled flag.
            boolean halted = !contractCtx.getBoolean("selected_node_contract_enabled");
            stack.add(new RowLayout("contract_manage_row", ctx.spacing().sm(), List.of(
                    new ButtonNode("contracts_halt", Component.literal(halted ? "Resume" : "Halt"),
                            () -> actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.PLAYER_EXCHANGE_CONTRACT_HALT,
                                    "", "", 0L, false, new CompoundTag())),
                            halted ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY),
                    new ButtonNode("contracts_delete", Component.literal("Delete"),
                            () -> actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.PLAYER_EXCHANGE_CONTRACT_DELETE,
                                    "", "", 0L, false, new CompoundTag())), ActionDescriptor.ActionStyle.DANGER))));
            stack.add(new LabelNode("contract_active_summary",
                    Component.literal(contractCtx.getString("selected_node_contract_summary")).withStyle(ChatFormatting.GRAY), true, true));
            // The active-SU line shows only for a positive unit count reported by the context.
            if (contractCtx.getLong("active_su_units") > 0) {
                stack.add(new LabelNode("su_storage_active",
                        Component.literal("SU demand active: " + contractCtx.getLong("active_su_units") + " SU/min @ 32 RPM")
                                .withStyle(ChatFormatting.DARK_AQUA), true, true));
            }
        }

        ColumnLayout col = new ColumnLayout("trade_contract_setup", ctx.spacing().xs(), stack);
        col.withConstraints(LayoutConstraints.builder().grow(0).build());
        return new PanelNode("trade_contract_panel", col, true)
                .withConstraints(LayoutConstraints.builder().grow(0).build());
    }

    /**
     * Lays out "Qty [field] Every [field]" followed by four unit buttons. The quantity field takes
     * the spare width, and the labels and time field have fixed scaled widths.
     */
    private static GuiComponent automationScheduleRow(ModernScreenContext ctx, MarketActionFactory actions,
                                                      RefreshingEditBoxNode qtyField, RefreshingEditBoxNode timeField, String timeUnit) {
        LabelNode qtyLabel = new LabelNode("contract_qty_label", Component.literal("Qty"), false, false);
        qtyLabel.withConstraints(LayoutConstraints.builder().grow(0).prefSize(ctx.unwrap().px(28), -1).build());
        LabelNode everyLabel = new LabelNode("contract_every_label", Component.literal("Every"), false, false);
        everyLabel.withConstraints(LayoutConstraints.builder().grow(0).prefSize(ctx.unwrap().px(36), -1).build());
        // Field heights of 22 are passed raw, unlike the widths, which go through ctx.unwrap().px.
        qtyField.withConstraints(LayoutConstraints.builder().grow(1).prefSize(-1, 22).build());
        timeField.withConstraints(LayoutConstraints.builder().grow(0).prefSize(ctx.unwrap().px(44), 22).build());
        RowLayout row = new RowLayout("contract_schedule_row", ctx.spacing().xs(), List.of(
                qtyLabel, qtyField, everyLabel, timeField,
                unitButton(actions, "s", timeUnit),
                unitButton(actions, "m", timeUnit),
                unitButton(actions, "h", timeUnit),
                unitButton(actions, "d", timeUnit)));
        row.withConstraints(LayoutConstraints.builder().grow(0).build());
        return row;
    }

    /**
     * The unit price comes from the context estimate, and the live market price replaces it when
     * that price is positive. The minute cost is delegated to ExchangeNodeContractService.
     */
    private static Component suMinuteEstimateLine(CompoundTag contractCtx, ExchangeMarketRow row, long suPerMinute) {
        long unitMills = contractCtx.getLong("contract_est_unit_mills");
        if (row != null && row.currentPriceMills() > 0) {
            unitMills = row.currentPriceMills();
        }
        long costMills = ExchangeNodeContractService.estimateMinuteCostMills(suPerMinute, unitMills);
        return Component.literal("Cost ~" + MarketUiFormatters.formatSpur(costMills) + " per minute @ " + suPerMinute + " SU/min (billed while contract runs)")
                .withStyle(ChatFormatting.GOLD);
    }

    /**
     * Turns a quantity per interval into an hourly figure. The interval is converted to ticks and
     * the per-hour cost comes from ExchangeNodeContractService. The price is chosen as in
     * suMinuteEstimateLine.
     */
    private static Component estimateLine(CompoundTag contractCtx, ExchangeMarketRow row, long qty, int timeValue, String timeUnit, boolean input) {
        long unitMills = contractCtx.getLong("contract_est_unit_mills");
        if (row != null && row.currentPriceMills() > 0) {
            unitMills = row.currentPriceMills();
        }
        // A time value of 0 or below is treated as 1, so the interval passed to the service is
        // never built from a zero count.
        int interval = ExchangeNodeIoContract.intervalTicksFor(
                Math.max(1, timeValue),
                ExchangeNodeIoContract.TimeUnit.fromString(timeUnit));
        long perHour = ExchangeNodeContractService.estimatePerHourMills(qty, interval, unitMills);
        String formatted = MarketUiFormatters.formatSpur(perHour);
        // Both callers pass false, so the spend wording is the one shown; the income wording
        // remains reachable only through this flag.
        return input
                ? Component.literal("Est. income ~" + formatted + "/hr at current price").withStyle(ChatFormatting.GREEN)
                : Component.literal("Est. spend ~" + formatted + "/hr at current price").withStyle(ChatFormatting.GOLD);
    }

    /**
     * The unit button is highlighted when its unit matches the active one, ignoring case. The
     * payload tag is built once when the button is created.
     */
    private static ButtonNode unitButton(MarketActionFactory actions, String unit, String active) {
        boolean on = unit.equalsIgnoreCase(active);
        CompoundTag data = new CompoundTag();
        data.putString("contractDraftTimeUnit", unit);
        // The local context is patched before sending, so a rebuild that happens before the server
        // replies already shows the new unit.
        return new ButtonNode("contract_unit_" + unit, Component.literal(unit), () -> {
            actions.patchExchangeContext(ctx -> ctx.putString("contract_draft_time_unit", unit));
            actions.send(new AdminAction(AdminActionCategory.GENERAL,
                    AdminActionType.PLAYER_UPDATE_DRAFT, "contractDraftTimeUnit", unit, 0L, false, data));
        }, on ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.GHOST);
    }

    /**
     * Same patch-then-send pattern as unitButton, for the draft direction.
     */
    private static ButtonNode dirButton(MarketActionFactory actions, String dir, boolean active) {
        CompoundTag data = new CompoundTag();
        data.putString("contractDraftDirection", dir);
        return new ButtonNode("contract_dir_" + dir, Component.literal(dir.equals("input") ? "Input (supply)" : "Output (buy)"), () -> {
            actions.patchExchangeContext(ctx -> ctx.putString("contract_draft_direction", dir));
            actions.send(new AdminAction(AdminActionCategory.GENERAL,
                    AdminActionType.PLAYER_UPDATE_DRAFT, "contractDraftDirection", dir, 0L, false, data));
        }, active ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY);
    }

    /**
     * Sends a draft update with the field name as key and the parsed value both as text and as a
     * number. Blank or invalid text becomes 1.
     */
    private static void draftLong(MarketActionFactory actions, String field, String raw) {
        long value = parseDraftLong(raw, 1L);
        CompoundTag data = new CompoundTag();
        data.putLong(field, value);
        actions.send(new AdminAction(AdminActionCategory.GENERAL,
                AdminActionType.PLAYER_UPDATE_DRAFT, field, Long.toString(value), value, false, data));
    }

    /**
     * Int counterpart of draftLong, with the same fallback of 1.
     */
    private static void draftInt(MarketActionFactory actions, String field, String raw) {
        int value = parseDraftInt(raw, 1);
        CompoundTag data = new CompoundTag();
        data.putInt(field, value);
        actions.send(new AdminAction(AdminActionCategory.GENERAL,
                AdminActionType.PLAYER_UPDATE_DRAFT, field, Integer.toString(value), value, false, data));
    }

    /**
     * Builds the bind payload from the live field text, not the stored draft, so uncommitted edits
     * are still sent. A null timeField, as used by the input form, leaves out
     * contractDraftTimeValue.
     */
    private static AdminAction bindContractAction(CompoundTag contractCtx, RefreshingEditBoxNode qtyField, RefreshingEditBoxNode timeField) {
        CompoundTag data = new CompoundTag();
        String selectedKey = contractCtx.getString("selected_node_key");
        if (!selectedKey.isBlank()) {
            data.putString("selected_node_key", selectedKey);
        }
        data.putLong("contractDraftQty", parseDraftLong(qtyField.rawValue(), 1L));
        // The time value is written only when a time field exists; the input form and the SU
        // output form pass null here.
        if (timeField != null) {
            data.putInt("contractDraftTimeValue", parseDraftInt(timeField.rawValue(), 1));
        }
        return new AdminAction(AdminActionCategory.GENERAL,
                AdminActionType.PLAYER_EXCHANGE_CONTRACT_BIND, "", "", 0L, false, data);
    }

    /**
     * Parses trimmed text and clamps it to at least 1. For example, "0" or "-5" give 1, while
     * "abc" or a number too large for a long give the fallback. The fallback itself is returned
     * unclamped.
     */
    private static long parseDraftLong(String raw, long fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // Parsing of untrimmed input would fail on surrounding spaces, so the text is trimmed
            // first.
            return Math.max(1L, Long.parseLong(raw.trim()));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int parseDraftInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Math.max(1, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A node counts as selected only with a non-blank key and the contract_node_ready flag. This
     * gate decides between the form and the blocked notice.
     */
    private static boolean hasSelectedNode(CompoundTag contractCtx) {
        if (contractCtx.getString("selected_node_key").isBlank()) {
            return false;
        }
        return contractCtx.getBoolean("contract_node_ready");
    }

    /**
     * Maps the node variant to attachment guidance; unknown or blank variants return an empty
     * string, which the caller skips.
     */
    private static String nodeSetupHint(String variant) {
        return switch (variant) {
            case "ITEM" -> "Attach funnels on the top or bottom — one shared item buffer, contract rate is total throughput.";
            case "FLUID" -> "Attach Create pipes on the top or bottom — one tank, contract rate is total throughput.";
            case "SU" -> "Attach Create shafts on the top or bottom — one 32 RPM output, contract SU/min is total throughput.";
            default -> "";
        };
    }

    /**
     * Decodes the "nodes" list; getList with TAG_COMPOUND yields only compound entries, which
     * makes the cast safe.
     */
    private static List<NodeRow> decodeNodes(CompoundTag contractCtx) {
        List<NodeRow> rows = new ArrayList<>();
        for (Tag raw : contractCtx.getList("nodes", Tag.TAG_COMPOUND)) {
            CompoundTag node = (CompoundTag) raw;
            String key = node.getString("key");
            // The label is built from the block coordinates, for example x=10, y=64, z=-3 gives
            // "10, 64, -3", and "▸ " is prefixed when the node is flagged selected.
            String label = node.getInt("x") + ", " + node.getInt("y") + ", " + node.getInt("z");
            if (node.getBoolean("selected")) {
                label = "▸ " + label;
            }
            String summary = node.getString("contract_summary");
            if (summary.isBlank()) {
                summary = "—";
            }
            // A missing variant label falls back to a generic name; a present but empty one is
            // kept as empty.
            String variantLabel = node.contains("variant_label") ? node.getString("variant_label") : "Exchange Node";
            rows.add(new NodeRow(key, label, variantLabel, node.getBoolean("linked"), summary));
        }
        return rows;
    }

    /**
     * Immutable row snapshot for the node table; key is the row identity used for selection and
     * select actions.
     */
    private record NodeRow(String key, String label, String variantLabel, boolean linked, String contractSummary) {
    }
}
