/*
 * Builds the admin panel for one selected player from the market UI state passed in and wires its
 * buttons to admin actions. build picks an empty, loading or full view. The full view stacks seven
 * section cards inside a growing scroll area, under a card titled with the player's name. Balance
 * and maintenance buttons read their edit boxes only when clicked, convert the text to whole Spur
 * and send AdminAction objects through the shared MarketActionFactory. The factory keeps no state
 * of its own, so every call rebuilds the panel from the state it is given.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ResponsiveGridLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketHistoryRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerDetail;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Admin dashboard panel: selected player detail, KPIs, balance tools, and maintenance.
 */
public final class AdminPlayerDetailPanelFactory {

    private AdminPlayerDetailPanelFactory() {
    }

    /**
     * The checks run in order. A blank or null id gives the hint card. If the state has neither a
     * player detail nor a player row matching the id, the loading card is shown. The detail from
     * the state is preferred; otherwise one is synthesized from the matching summary row. The
     * section order added below is the top-to-bottom order on screen.
     */
    public static GuiComponent build(
            MarketShellScreen screen,
            ModernScreenContext ctx,
            MarketUiState state,
            MarketActionFactory actions,
            String selectedPlayerId) {
        if (selectedPlayerId == null || selectedPlayerId.isBlank()) {
            return emptySelection(ctx);
        }
        Optional<MarketPlayerDetail> detailOpt = MarketUiRowCodec.playerDetail(state);
        MarketPlayerRow summary = MarketUiRowCodec.players(state).stream()
                .filter(row -> selectedPlayerId.equals(row.playerId()))
                .findFirst()
                .orElse(null);
        if (detailOpt.isEmpty() && summary == null) {
            return loadingSelection(ctx, selectedPlayerId);
        }
        // orElseGet runs fallbackDetail only when no detail is present, and the check above
        // guarantees that summary is non-null in that case.
        MarketPlayerDetail detail = detailOpt.orElseGet(() -> fallbackDetail(summary));
        List<GuiComponent> sections = new ArrayList<>();
        sections.add(overviewCard(ctx, detail));
        sections.add(kpiGrid(ctx, detail));
        sections.add(balanceCard(ctx, actions, detail));
        sections.add(cahTrackingCard(ctx, actions, detail));
        sections.add(recentActivity(ctx, state, detail));
        sections.add(marketStateCard(ctx, detail));
        sections.add(destructiveCard(ctx, screen, actions, detail));

        GuiComponent scroll = MarketFormFactory.modalScroll(ctx, "admin_player_detail_scroll", sections);
        // grow(1) on both the scroll and the card lets the panel take the free space, so the
        // sections scroll instead of overflowing.
        scroll.withConstraints(LayoutConstraints.builder().grow(1).build());

        GuiComponent card = MarketFormFactory.card(ctx, "admin_player_detail_card",
                detail.playerName(), List.of(scroll));
        card.withConstraints(LayoutConstraints.builder().grow(1).build());
        return card;
    }

    private static GuiComponent emptySelection(ModernScreenContext ctx) {
        return MarketFormFactory.card(ctx, "admin_player_detail_empty", "Selected player", List.of(
                new LabelNode("admin_player_detail_hint",
                        Component.literal("Select a player to inspect wallet/bank balances, market activity, and admin controls."),
                        true, false)
        ));
    }

    /**
     * Shown while a player is selected but neither the detail nor their summary row has reached
     * the state yet.
     */
    private static GuiComponent loadingSelection(ModernScreenContext ctx, String playerId) {
        return MarketFormFactory.card(ctx, "admin_player_detail_loading", "Selected player", List.of(
                new LabelNode("admin_player_detail_loading_lbl",
                        Component.literal("Loading profile for " + shortId(playerId) + "…"), true, false)
        ));
    }

    /**
     * Maps a summary row into a detail record so the panel can render before full data arrives.
     * The summary's wallet fills two balance positions, and the boolean is false. Every numeric
     * field the row lacks is zero and the text field is empty, so those figures read as zero until
     * the real detail replaces this one.
     */
    private static MarketPlayerDetail fallbackDetail(MarketPlayerRow summary) {
        return new MarketPlayerDetail(summary.playerId(), summary.playerName(), "",
                summary.spur(), summary.wallet(), summary.bank(), summary.wallet(),
                false, summary.listings(), summary.orders(), summary.mailbox(),
                0L, 0L, 0L, 0L, 0L, 0L, 0, summary.warnings());
    }

    private static GuiComponent overviewCard(ModernScreenContext ctx, MarketPlayerDetail detail) {
        java.util.List<GuiComponent> lines = new java.util.ArrayList<>();
        lines.add(new LabelNode("admin_player_detail_id",
                Component.literal("UUID: " + detail.playerId()), true, false));
        // A zero or negative timestamp counts as no transaction, so the line is left out rather
        // than showing a meaningless time.
        if (detail.lastTransactionAt() > 0L) {
            lines.add(new LabelNode("admin_player_detail_last_tx",
                    Component.literal("Last transaction: " + MarketUiFormatters.formatTime(detail.lastTransactionAt())),
                    true, false));
        }
        if (detail.warnings() != null && !detail.warnings().isBlank()) {
            lines.add(new LabelNode("admin_player_detail_warn",
                    Component.literal("Warnings: " + detail.warnings()), true, false));
        }
        return MarketFormFactory.card(ctx, "admin_player_detail_overview", "Overview", lines);
    }

    private static GuiComponent kpiGrid(ModernScreenContext ctx, MarketPlayerDetail detail) {
        // Net trade is sold minus bought, so it goes negative for net buyers: sold 500 and bought
        // 200 gives 300, while sold 100 and bought 400 gives -300.
        long netTrade = detail.sold() - detail.bought();
        java.util.List<GuiComponent> cells = List.of(
                statCell(ctx, "Bought", MarketUiFormatters.formatSpur(detail.bought())),
                statCell(ctx, "Sold", MarketUiFormatters.formatSpur(detail.sold())),
                statCell(ctx, "Net trade", MarketUiFormatters.formatSpur(netTrade)),
                statCell(ctx, "Tax paid", MarketUiFormatters.formatSpur(detail.tax())),
                statCell(ctx, "Supplied", Long.toString(detail.supplied())),
                statCell(ctx, "Demanded", Long.toString(detail.demanded()))
        );
        GuiComponent grid = new ResponsiveGridLayout("admin_player_detail_kpi_grid", ctx.spacing().sm(),
                2, 3, 120, cells);
        return MarketFormFactory.card(ctx, "admin_player_detail_kpis", "Lifetime totals", List.of(grid));
    }

    /**
     * Node ids come from the label's hashCode, which is deterministic for a String. Each stat cell
     * therefore keeps the same ids across rebuilds, and the six distinct labels keep the cells
     * apart.
     */
    private static GuiComponent statCell(ModernScreenContext ctx, String label, String value) {
        return new ColumnLayout("admin_player_stat_" + label.hashCode(), ctx.spacing().xs(), java.util.List.of(
                new LabelNode("admin_player_stat_lbl_" + label.hashCode(), Component.literal(label), true, false),
                new LabelNode("admin_player_stat_val_" + label.hashCode(), Component.literal(value), false, false)
        ));
    }

    private static GuiComponent balanceCard(
            ModernScreenContext ctx,
            MarketActionFactory actions,
            MarketPlayerDetail detail) {
        java.util.List<GuiComponent> lines = new java.util.ArrayList<>();
        lines.add(new LabelNode("admin_player_detail_live_wallet",
                Component.literal("Numismatics wallet (whole Spur): " + MarketUiFormatters.formatSpur(detail.liveWallet())),
                true, false));
        lines.add(new LabelNode("admin_player_detail_bank",
                Component.literal("Sub-spur buffer (CAH, < 1 Spur): " + MarketUiFormatters.formatSpur(detail.bank())),
                true, false));
        // The affordable total adds the wallet and the buffer in the same internal unit.
        // sendAdjust uses this sum to cap removals.
        lines.add(new LabelNode("admin_player_detail_total",
                Component.literal("Affordable total: " + MarketUiFormatters.formatSpur(detail.liveWallet() + detail.bank())),
                false, false));
        lines.add(new LabelNode("admin_player_detail_numismatics_note",
                Component.literal("CAH prices use micro-spur internally. Credits below 1 Spur stay in the buffer until a whole "
                        + "Spur can be deposited to Numismatics. Add/Remove/Set wallet change Numismatics only. "
                        + "Restart the server after deleting numismatics.nbt."),
                true, false));

        // The adjust field starts at 100 whole Spur on every rebuild. Its value is read only when
        // Add or Remove is clicked.
        EditBoxNode adjustAmount = MarketFormFactory.numberField(ctx, "admin_player_detail_adjust", "100");
        // Prefilled with the current whole-Spur wallet. The integer division drops any remainder
        // below one Spur, so Apply with an unedited field sends only a refresh.
        EditBoxNode setWallet = MarketFormFactory.numberField(ctx, "admin_player_detail_set_wallet",
                Long.toString(detail.liveWallet() / SpurMoney.MILLS_PER_SPUR));

        java.util.List<GuiComponent> adjustRow = List.of(
                new ButtonNode("admin_player_detail_compensate", Component.literal("Add"),
                        () -> sendAdjust(actions, detail, adjustAmount, true), ActionDescriptor.ActionStyle.PRIMARY),
                new ButtonNode("admin_player_detail_deduct", Component.literal("Remove"),
                        () -> sendAdjust(actions, detail, adjustAmount, false), ActionDescriptor.ActionStyle.SECONDARY),
                new ButtonNode("admin_player_detail_refresh", Component.literal("Refresh"),
                        () -> actions.send(playerAction(AdminActionType.PLAYER_SELECT, detail.playerId(), 0L)),
                        ActionDescriptor.ActionStyle.SECONDARY));

        java.util.List<GuiComponent> setRow = List.of(
                MarketFormFactory.field(ctx, "Set wallet to (whole Spur)", setWallet),
                new ButtonNode("admin_player_detail_apply_wallet", Component.literal("Apply"),
                        () -> sendSetWallet(actions, detail, setWallet), ActionDescriptor.ActionStyle.PRIMARY));

        lines.add(MarketFormFactory.field(ctx, "Adjust by (whole Spur)", adjustAmount));
        lines.add(new RowLayout("admin_player_detail_adjust_row", ctx.spacing().sm(), adjustRow));
        lines.add(new RowLayout("admin_player_detail_set_row", ctx.spacing().sm(), setRow));
        return MarketFormFactory.card(ctx, "admin_player_detail_balance", "Balances", lines);
    }

    private static GuiComponent cahTrackingCard(
            ModernScreenContext ctx,
            MarketActionFactory actions,
            MarketPlayerDetail detail) {
        // Unlike the maintenance buttons, this reset is sent at once with no confirmation dialog,
        // although it is styled as dangerous.
        java.util.List<GuiComponent> lines = List.of(
                new LabelNode("admin_player_detail_cah_note",
                        Component.literal("Clears the sub-spur buffer (exchange bank), leaderboard balance snapshots, "
                                + "and any CAH-side tracking. Does not modify Numismatics whole-Spur wallets."),
                        true, false),
                new ButtonNode("admin_player_detail_reset_cah", Component.literal("Reset CAH tracking"),
                        () -> sendPlayerAdminOp(actions, detail.playerId(), "reset_cah_tracking"),
                        ActionDescriptor.ActionStyle.DANGER));
        return MarketFormFactory.card(ctx, "admin_player_detail_cah", "CAH economy tracking", lines);
    }

    /**
     * Adds a button only when the action factory offers an option of that type. A null lookup
     * leaves the row unchanged, so missing actions simply produce no button.
     */
    private static void addIfPresent(
            java.util.List<GuiComponent> row,
            MarketActionFactory actions,
            AdminActionType type,
            ActionDescriptor.ActionStyle style) {
        AdminActionOption action = actions.find(type);
        if (action != null) {
            row.add(actions.button(action, style));
        }
    }

    private static GuiComponent recentActivity(ModernScreenContext ctx, MarketUiState state, MarketPlayerDetail detail) {
        // Takes at most the first 10 ledger rows in the order the codec returns them. The title's
        // count therefore never exceeds 10, even when the ledger is longer.
        List<MarketHistoryRow> rows = MarketUiRowCodec.playerLedger(state).stream().limit(10).toList();
        if (rows.isEmpty()) {
            return MarketFormFactory.card(ctx, "admin_player_detail_activity", "Recent activity", List.of(
                    new LabelNode("admin_player_detail_no_tx",
                            Component.literal("No ledger entries yet."), true, false)
            ));
        }
        java.util.List<GuiComponent> lines = new java.util.ArrayList<>();
        for (MarketHistoryRow row : rows) {
            // A null or blank item name is shown as a dash, so the columns of each line stay
            // aligned.
            String item = row.item() == null || row.item().isBlank() ? "—" : row.item();
            lines.add(new LabelNode("admin_player_tx_" + row.id(), Component.literal(
                    MarketUiFormatters.formatTime(row.timestamp()) + "  " + row.type() + "  " + item
                            + "  " + MarketUiFormatters.formatSpur(row.spur())),
                    true, false));
        }
        ColumnLayout list = new ColumnLayout("admin_player_detail_activity_list", ctx.spacing().xs(), lines);
        // A minimum height is scaled through the context's px, and -1 leaves the width
        // unconstrained, so a short ledger still gives the card a usable size.
        list.withConstraints(LayoutConstraints.builder()
                .minSize(-1, ctx.unwrap().px(80))
                .build());
        return MarketFormFactory.card(ctx, "admin_player_detail_activity",
                "Recent activity (" + rows.size() + ")", List.of(list));
    }

    private static GuiComponent marketStateCard(ModernScreenContext ctx, MarketPlayerDetail detail) {
        return MarketFormFactory.card(ctx, "admin_player_detail_market", "Market state", List.of(
                new LabelNode("admin_player_detail_market_counts",
                        Component.literal("Active listings: " + detail.listings()
                                + "  ·  Active orders: " + detail.orders()
                                + "  ·  Mailbox entries: " + detail.mailbox()),
                        true, false)
        ));
    }

    private static GuiComponent destructiveCard(
            ModernScreenContext ctx,
            MarketShellScreen screen,
            MarketActionFactory actions,
            MarketPlayerDetail detail) {
        java.util.List<GuiComponent> stack = new java.util.ArrayList<>();
        stack.add(new RowLayout("admin_player_detail_open_row", ctx.spacing().sm(), java.util.List.of(
                new ButtonNode("admin_player_detail_profile", Component.literal("Full profile & charts"),
                        () -> {
                            // Opens the full-profile modal for this player. The structure is then
                            // marked dirty so the screen is laid out again with the modal in
                            // place.
                            screen.requestPlayerModal(detail.playerId());
                            screen.markStructureDirty();
                        },
                        ActionDescriptor.ActionStyle.SECONDARY)
        )));
        stack.add(destructiveButton(ctx, "Clear listings", AdminActionType.PLAYER_CLEAR_LISTINGS, actions));
        stack.add(destructiveButton(ctx, "Clear orders", AdminActionType.PLAYER_CLEAR_ORDERS, actions));
        stack.add(destructiveButton(ctx, "Clear mailbox", AdminActionType.PLAYER_CLEAR_MAILBOX, actions));
        return MarketFormFactory.card(ctx, "admin_player_detail_destructive", "Maintenance", stack);
    }

    /**
     * Player operations without their own action type are sent as PLAYER_UPDATE_DRAFT. The
     * operation name goes in the tag's "playerAdminOp" key, the target is the player id, and the
     * string is empty with value 0.
     */
    private static void sendPlayerAdminOp(MarketActionFactory actions, String playerId, String op) {
        CompoundTag data = new CompoundTag();
        data.putString("playerAdminOp", op);
        actions.send(new AdminAction(AdminActionCategory.PLAYERS, AdminActionType.PLAYER_UPDATE_DRAFT,
                playerId, "", 0L, false, data));
    }

    /**
     * Shared constructor for the player-category actions below. The value is in whole Spur for
     * compensate and deduct, and the tag is always a fresh empty one.
     */
    private static AdminAction playerAction(AdminActionType type, String playerId, long value) {
        return new AdminAction(AdminActionCategory.PLAYERS, type, playerId, "", value, false, new CompoundTag());
    }

    private static void sendSetWallet(MarketActionFactory actions, MarketPlayerDetail detail, EditBoxNode setWalletField) {
        // A blank, invalid or negative field would parse to 0, so it is ignored and nothing is sent.
        String raw = setWalletField.rawValue();
        if (raw == null || raw.isBlank()) {
            return;
        }
        try {
            // The negated >= test also rejects NaN, because any comparison with NaN is false, so
            // "NaN" is ignored rather than read as zero.
            if (!(Double.parseDouble(raw.trim()) >= 0.0D)) {
                return;
            }
        } catch (NumberFormatException ex) {
            return;
        }
        // Target and current balance are compared in whole Spur, and only the difference is sent.
        // With a current wallet of 50, entering 80 sends a compensation of 30, entering 20 sends a
        // deduction of 30, and entering 50 sends a refresh. "0" is accepted and deducts the whole
        // wallet.
        long target = parseWholeSpur(raw);
        long currentWhole = detail.liveWallet() / SpurMoney.MILLS_PER_SPUR;
        if (target > currentWhole) {
            actions.send(playerAction(AdminActionType.PLAYER_COMPENSATE, detail.playerId(), target - currentWhole));
        } else if (target < currentWhole) {
            actions.send(playerAction(AdminActionType.PLAYER_DEDUCT, detail.playerId(), currentWhole - target));
        } else {
            actions.send(playerAction(AdminActionType.PLAYER_SELECT, detail.playerId(), 0L));
        }
    }

    /**
     * Add and Remove share this path and differ only in the action type. The amount is sent in
     * whole Spur, but a removal is checked against wallet plus buffer after converting it with
     * toMills.
     */
    private static void sendAdjust(
            MarketActionFactory actions,
            MarketPlayerDetail detail,
            EditBoxNode amountField,
            boolean compensate) {
        long amount = parseWholeSpur(amountField.rawValue());
        // Zero comes back for blank, unparseable or negative text as well as a literal 0, so all
        // of these do nothing.
        if (amount <= 0L) {
            return;
        }
        long affordable = detail.liveWallet() + detail.bank();
        // Only removals are capped. A removal larger than wallet plus buffer is dropped silently
        // instead of being sent, while an addition of any size goes through.
        if (!compensate && SpurMoney.toMills(amount) > affordable) {
            return;
        }
        actions.send(playerAction(compensate ? AdminActionType.PLAYER_COMPENSATE : AdminActionType.PLAYER_DEDUCT,
                detail.playerId(), amount));
    }

    /**
     * Converts text to a whole, non-negative count of Spur. The long cast truncates fractions
     * toward zero, so "2.9" gives 2 and "-3" is clamped to 0. Very large values such as "1e30"
     * saturate at Long.MAX_VALUE, and "NaN" casts to 0.
     */
    private static long parseWholeSpur(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0L;
        }
        try {
            return Math.max(0L, (long) Double.parseDouble(raw.trim()));
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    private static GuiComponent destructiveButton(
            ModernScreenContext ctx,
            String label,
            AdminActionType type,
            MarketActionFactory actions) {
        // The option is looked up once, when the panel is built, and the click handler captures
        // it. A missing or disabled option makes the button do nothing until the panel is rebuilt
        // with fresh options.
        AdminActionOption action = actions.find(type);
        return new ButtonNode("admin_player_detail_" + type.name(), Component.literal(label),
                () -> {
                    if (action != null && action.enabled()) {
                        actions.confirmDestructive(ctx, label, "This cannot be undone. Proceed?",
                                () -> actions.send(new AdminAction(action.category(), action.type(),
                                        action.targetId(), action.value(), action.longValue(),
                                        false, new CompoundTag())));
                    }
                },
                ActionDescriptor.ActionStyle.DANGER)
                .withConstraints(LayoutConstraints.builder().minSize(-1, 28).prefSize(-1, 28).build());
    }

    /**
     * Shortens an id to its first eight characters in lower case plus an ellipsis, so
     * "ABCDEF12-3456" becomes "abcdef12…". Ids under eight characters are returned unchanged, and
     * null becomes an empty string.
     */
    private static String shortId(String playerId) {
        if (playerId == null || playerId.length() < 8) {
            return playerId == null ? "" : playerId;
        }
        return playerId.substring(0, 8).toLowerCase(Locale.ROOT) + "…";
    }
}
