/*
 * Builds and sends client-to-server AdminAction packets for the market shell, and creates the
 * buttons, rows and confirmation modals that trigger them. Every packet goes through send(), which
 * attaches the admin flag of the MarketUiState held at that moment. resetState swaps that
 * snapshot, so later sends, find and filter all use the new state. Tab and subview choices are
 * normalized before they become draft updates. Destructive buttons go through confirmDestructive,
 * which shows a blocking modal on the screen's overlay.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.net.ClientActionPayload;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Action-sending helpers: send(), resetState(), draft updates,
 * and button creation helpers.
 */
public final class MarketActionFactory {
    private final MarketShellScreen screen;
    /**
     * Not final because resetState replaces it. Click handlers built earlier call send(), which
     * reads this field when it runs, so they pick up the newest admin flag.
     */
    private MarketUiState state;

    public MarketActionFactory(MarketShellScreen screen, MarketUiState state) {
        this.screen = screen;
        this.state = state;
    }

    public MarketShellScreen screen() { return screen; }

    public void resetState(MarketUiState next) {
        state = next;
    }

    /**
     * The admin flag comes from the state current at send time, not from the state current when
     * the action or its button was built.
     */
    public void send(AdminAction action) {
        PacketDistributor.sendToServer(new ClientActionPayload(state.admin(), action));
    }

    public void selectTab(String tab) {
        // A tab change travels as SELECT_TAB under GENERAL, with the tab name as the target id and
        // an empty tag. No normalization happens here.
        send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.SELECT_TAB, tab, "", 0L, false, new CompoundTag()));
    }

    /**
     * Whole-tag variant: target, value and index stay empty or zero, so the server receives the
     * changes only through data.
     */
    public void updateDraft(AdminActionCategory category, CompoundTag data) {
        send(new AdminAction(category, AdminActionType.PLAYER_UPDATE_DRAFT, "", "", 0L, false, data));
    }

    /**
     * Single-field variant: field, value and index travel in the action's target, value and long
     * slots, and the tag is left empty.
     */
    public void updateDraftField(AdminActionCategory category, String field, String value, long index) {
        CompoundTag noData = new CompoundTag();
        send(new AdminAction(category, AdminActionType.PLAYER_UPDATE_DRAFT, field, value, index, false, noData));
    }

    public void markLayoutDirty() {
        screen.markLayoutDirty();
    }

    public void markStructureDirty() {
        screen.markStructureDirty();
    }

    public void patchExchangeContext(Consumer<CompoundTag> patch) {
        screen.patchExchangeContext(patch);
    }

    /**
     * Admin screens use normalizeAdmin, so "Trade" becomes "Items" for admins but stays "Trade"
     * for players. The chart item key is added only for a non-blank id; otherwise it is absent
     * from the tag.
     */
    public void selectExchangeSubview(String subviewLabel, String selectedItemId) {
        CompoundTag data = new CompoundTag();
        data.putString("exchangeSubview",
                state.admin() ? ExchangeSubview.normalizeAdmin(subviewLabel) : ExchangeSubview.normalize(subviewLabel));
        if (selectedItemId != null && !selectedItemId.isBlank()) {
            data.putString("exchangeChartItem", selectedItemId);
        }
        updateDraft(AdminActionCategory.CENTRAL_EXCHANGE, data);
    }

    public void selectLeaderboardSubview(String subviewLabel) {
        CompoundTag data = new CompoundTag();
        // The label is normalized first, so " Company " is stored as "companies".
        data.putString("leaderboardSubview", LeaderboardSubview.normalize(subviewLabel));
        updateDraft(AdminActionCategory.GENERAL, data);
    }

    // --- Button / action helpers ---

    public ButtonNode button(AdminActionOption action, ActionDescriptor.ActionStyle style) {
        // Without a context, no size constraints are applied, and any confirmation falls back to
        // the screen's own modern context.
        return button(null, action, style);
    }

    /**
     * A null option yields a disabled "-" placeholder with id "missing", so callers can pass the
     * result of find() directly. For real options, the click handler checks enabled again even
     * though the node is also disabled.
     */
    public ButtonNode button(ModernScreenContext ctx, AdminActionOption action, ActionDescriptor.ActionStyle style) {
        if (action == null) {
            ButtonNode disabled = new ButtonNode("missing", Component.literal("-"), () -> {}, style);
            disabled.enabled(false);
            return disabled;
        }
        ButtonNode button = new ButtonNode("action_" + action.id(), Component.literal(action.label()), () -> {
            if (!action.enabled()) {
                return;
            }
            Runnable run = () -> send(new AdminAction(action.category(), action.type(), action.targetId(),
                    action.value(), action.longValue(), false, new CompoundTag()));
            // Destructive actions ask for confirmation first. If neither ctx nor the screen
            // supplies a context, the action runs at once with no prompt.
            if (action.destructive()) {
                ModernScreenContext confirmCtx = ctx != null ? ctx : screen.modernContext();
                if (confirmCtx != null) {
                    confirmDestructive(confirmCtx, action.label(), "This cannot be undone. Proceed?", run);
                } else {
                    run.run();
                }
            } else {
                run.run();
            }
        }, style);
        button.enabled(action.enabled());
        // Sizing applies only when a context is given. Width is the label width plus px(28), and
        // height is px(24) when compact or px(28) otherwise. For example, a 40-pixel label at
        // scale 1 gets 68×28.
        if (ctx != null) {
            int textW = ctx.unwrap().font().width(action.label());
            int minW = textW + ctx.unwrap().px(28);
            int h = ctx.unwrap().px(ctx.isCompact() ? 24 : 28);
            button.withConstraints(LayoutConstraints.builder()
                    .minSize(minW, h)
                    .prefSize(minW, h)
                    .build());
        }
        return button;
    }

    /**
     * Returns the first option of that type in state order, or null when none exists. button()
     * turns a null into a placeholder.
     */
    public AdminActionOption find(AdminActionType type) {
        return state.actions().stream().filter(action -> action.type() == type).findFirst().orElse(null);
    }

    /**
     * Keeps state order and returns an unmodifiable list.
     */
    public List<AdminActionOption> filter(Set<AdminActionType> types) {
        return state.actions().stream().filter(action -> types.contains(action.type())).toList();
    }

    /**
     * Destructive options get the DANGER style and the rest get SECONDARY. The panel id comes from
     * the list's hashCode, so two lists with equal contents get the same id.
     */
    public GuiComponent actionPanel(ModernScreenContext ctx, List<AdminActionOption> actions) {
        List<GuiComponent> buttons = new ArrayList<>();
        for (AdminActionOption action : actions) {
            ActionDescriptor.ActionStyle style = action.destructive()
                    ? ActionDescriptor.ActionStyle.DANGER
                    : ActionDescriptor.ActionStyle.SECONDARY;
            buttons.add(button(ctx, action, style));
        }
        return new PanelNode("actions_" + actions.hashCode(), new RowLayout("actions_row", ctx.spacing().sm(), buttons), false);
    }

    public GuiComponent actionRow(ModernScreenContext ctx, List<GuiComponent> children) {
        return actionRow(ctx, "default", children);
    }

    /** RowLayout con id por scope; usa "default" si falta. */
    public GuiComponent actionRow(ModernScreenContext ctx, String scopeId, List<GuiComponent> children) {
        // Scoping keeps row ids distinct; dangerGroup passes a title hash here. A null or blank
        // scope gives "action_row_default".
        String scope = scopeId == null || scopeId.isBlank() ? "default" : scopeId;
        return new RowLayout("action_row_" + scope, ctx.spacing().sm(), children);
    }

    /**
     * All ids derive from the title's hash, so two groups with the same title share ids.
     */
    public GuiComponent dangerGroup(ModernScreenContext ctx, String title, List<GuiComponent> actions) {
        String id = Integer.toString(title.hashCode());
        List<GuiComponent> children = new ArrayList<>();
        children.add(new LabelNode("danger_title_" + id, Component.literal(title), false, false));
        children.add(actionRow(ctx, id, actions));
        return new PanelNode("danger_" + id, new ColumnLayout("danger_col_" + id, ctx.spacing().xs(), children), true);
    }

    public void confirmDestructive(String title, String message, Runnable onConfirm) {
        confirmDestructive(null, title, message, onConfirm);
    }

    /**
     * With no context from ctx or the screen, nothing is shown and onConfirm never runs. The
     * overlay id is built from the title hash. The same cancel action, popping the overlay, serves
     * both the cancel button and modal dismissal.
     */
    public void confirmDestructive(ModernScreenContext ctx, String title, String message, Runnable onConfirm) {
        ModernScreenContext resolved = ctx != null ? ctx : screen.modernContext();
        if (resolved == null) {
            return;
        }
        String overlayId = "confirm_" + Math.abs(title.hashCode());
        Runnable cancel = screen.marketOverlay()::pop;
        screen.marketOverlay().showBlockingModal(overlayId,
                MarketFormFactory.compactConfirm(resolved, overlayId, title, message, "Confirm", onConfirm, cancel),
                cancel);
    }

    /**
     * The returned consumer sends the chosen id as a decimal-string target under AUCTIONS, for
     * example 42 becomes "42".
     */
    public Consumer<Long> listingSelectSender() {
        return id -> {
            send(new AdminAction(
                    AdminActionCategory.AUCTIONS,
                    AdminActionType.PLAYER_LISTING_SELECT,
                    Long.toString(id),
                    "",
                    0L,
                    false,
                    new CompoundTag()
            ));
        };
    }

    /**
     * Same shape as listingSelectSender, but under ORDERS with PLAYER_ORDER_SELECT.
     */
    public Consumer<Long> orderSelectSender() {
        return id -> {
            send(new AdminAction(
                    AdminActionCategory.ORDERS,
                    AdminActionType.PLAYER_ORDER_SELECT,
                    Long.toString(id),
                    "",
                    0L,
                    false,
                    new CompoundTag()
            ));
        };
    }

    /**
     * Builds a new EnumSet on each call, intended as the argument to filter().
     */
    public static Set<AdminActionType> playerDraftTypes() {
        return EnumSet.of(AdminActionType.PLAYER_UPDATE_DRAFT);
    }
}
