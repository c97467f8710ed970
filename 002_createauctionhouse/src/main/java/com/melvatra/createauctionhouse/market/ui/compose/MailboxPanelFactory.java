/*
 * Builds the mailbox views from market UI state: a table of grouped pending mailbox rows, and a
 * blocking modal that wraps that table with a title, a total-returns summary and a Claim All
 * button. Only rows whose status is exactly "PENDING" are shown; the rows are grouped by
 * MailboxRowAggregator. showModal builds the panel, flags the host's utility modal as the mailbox,
 * removes any open modal with the same id, then shows the new one, whose close callback clears the
 * host's utility modal state.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.model.MailboxRowAggregator;
import com.melvatra.createauctionhouse.market.ui.model.MarketMailboxRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class MailboxPanelFactory {
	/**
	 * The same id is used to pop an existing modal and to show the new one, so reopening replaces
	 * rather than stacks.
	 */
	public static final String MODAL_ID = "mailbox_utility_modal";

	private MailboxPanelFactory() {
	}

	public static GuiComponent buildPanel(MarketShellScreen host, ModernScreenContext ctx, MarketUiState data,
			MarketActionFactory actions) {
		// Rows with any other status are dropped before grouping.
		List<MarketMailboxRow> pending = MailboxRowAggregator
				.aggregate(MarketUiRowCodec.mailbox(data).stream().filter(r -> "PENDING".equals(r.status())).toList());
		TableViewModel inboxVm = host.tableViewModel("mailbox_inbox");
		VirtualTable<MarketMailboxRow> inbox = MarketTableFactory.mailbox(host.rootHost(), ctx, "mailbox_inbox_table",
				pending, inboxVm, actions);
		// Grow 1 lets the table take the column's spare height, with a scaled minimum height of
		// 140.
		inbox.withConstraints(
				LayoutConstraints.builder().grow(1f).minSize(-1, ctx.unwrap().px(140)).build());
		return inbox;
	}

	public static void showModal(MarketShellScreen host, MarketUiState data, MarketActionFactory actions) {
		ModernScreenContext ctx = host.modernContext();
		// The same filtered and grouped list is rebuilt here so the total and group count match
		// the rows buildPanel shows.
		List<MarketMailboxRow> pending = MailboxRowAggregator
				.aggregate(MarketUiRowCodec.mailbox(data).stream().filter(r -> "PENDING".equals(r.status())).toList());
		GuiComponent table = buildPanel(host, ctx, data, actions);
		long totalReturnsMills = MailboxRowAggregator.totalReturnsMills(pending);

		LabelNode title = new LabelNode("mailbox_modal_title", Component.literal("Mailbox"), false, true);
		// Pluralizes the count, e.g. 1 group or 3 groups.
		LabelNode subtitle = new LabelNode("mailbox_total_returns", Component.literal("Total returns: "
				+ MarketUiFormatters.formatSpur(totalReturnsMills) + "  ·  " + pending.size() + (pending.size() == 1 ? " group" : " groups")),
				true, false);
		// The action carries no row target, amount or payload, so it addresses the whole mailbox
		// rather than one group.
		ButtonNode claimAll = new ButtonNode("mailbox_claim_all", Component.literal("Claim All"),
				() -> actions.send(new AdminAction(AdminActionCategory.MAINTENANCE, AdminActionType.PLAYER_MAILBOX_CLAIM_ALL,
						"", "", 0L, false, new CompoundTag())),
				ActionDescriptor.ActionStyle.PRIMARY);
		// Grow 0 keeps the button at its 32 scaled-pixel minimum height instead of stretching.
		claimAll.withConstraints(LayoutConstraints.builder().minSize(-1, ctx.unwrap().px(32)).grow(0f).build());

		// Stacks title, subtitle, table and button top to bottom with small spacing.
		ColumnLayout content = new ColumnLayout("mailbox_modal_col", ctx.spacing().sm(), List.of(title, subtitle, table, claimAll));
		content.withConstraints(UtilityModalMetrics.constraints(ctx).build());
		// The host is marked first, then any earlier mailbox modal is removed before the new one
		// is shown.
		host.markUtilityModalMailbox();
		host.marketOverlay().popIfId(MODAL_ID);
		host.marketOverlay().showBlockingModal(MODAL_ID, content, host::clearUtilityModal, true);
	}
}
