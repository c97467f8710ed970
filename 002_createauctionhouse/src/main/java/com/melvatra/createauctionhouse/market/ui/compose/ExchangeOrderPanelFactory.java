/*
 * Builds the order panel for one exchange row: a price label, a quantity row with step buttons
 * around a text field, a cost preview, and Buy and Sell buttons. The quantity lives in
 * MarketRowQuantityState keyed by item id. Every edit or step writes it there and then calls
 * refreshTradeControls, which re-enables the buttons and updates the preview from the stored
 * value. One-element arrays let callbacks made before the buttons and preview exist reach them
 * later. Submitting sends a select action followed by the buy or sell action.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.service.SuTradeUnitResolver;
import com.melvatra.createauctionhouse.market.ui.MarketRowQuantityState;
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
import com.melvatra.createauctionhouse.market.ui.model.ExchangeMarketRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.widget.RefreshingEditBoxNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ExchangeOrderPanelFactory {
    private ExchangeOrderPanelFactory() {
    }

    public static GuiComponent build(MarketShellScreen screen, ModernScreenContext ctx, ExchangeMarketRow row,
            MarketUiState state, MarketActionFactory actions, MarketRowQuantityState quantities) {
        List<GuiComponent> stack = new ArrayList<>();
        stack.add(new LabelNode("exchange_order_price",
                ExchangeUiFormat.spurPriceWithChange(row.formattedCurrentPrice(), row.change24hPercent()), true, false));

        // When the form's "exchange_clear_qty_row" names this item, the stored quantity is cleared
        // before the field reads it. A blank value clears nothing.
        String clearQtyRow = state.raw().getCompound("player_form").getString("exchange_clear_qty_row");
        if (!clearQtyRow.isBlank() && clearQtyRow.equals(row.itemId())) {
            quantities.clearExchangeQty(row.itemId());
        }

        String qtyRaw = quantities.exchangeQtyText(row.itemId());
        // These slots are filled after the field and step buttons are created. Their callbacks
        // read the slots at run time, so they see the buttons and preview once those exist.
        final ButtonNode[] buyRef = new ButtonNode[1];
        final ButtonNode[] sellRef = new ButtonNode[1];
        final LabelNode[] previewRef = new LabelNode[1];
        final RefreshingEditBoxNode[] qtyHolder = new RefreshingEditBoxNode[1];
        // Each edit stores the raw text first and then refreshes, so buttons and preview follow
        // the parsed stored quantity, not the field object.
        qtyHolder[0] = MarketFormFactory.refreshingNumberField(ctx, "exchange_order_qty", qtyRaw,
                () -> {
                    quantities.setExchangeQtyText(row.itemId(), qtyHolder[0].rawValue());
                    refreshTradeControls(row, quantities, buyRef, sellRef, previewRef);
                });
        qtyHolder[0].withConstraints(LayoutConstraints.builder().grow(1.0F).prefSize(-1, 22).build());
        stack.add(qtyAdjustRow(ctx, quantities, row, qtyHolder[0], buyRef, sellRef, previewRef));

        // The preview is always built but is hidden while the stored quantity is zero.
        LabelNode preview = orderPreview(row, quantities.exchangeQty(row.itemId()));
        previewRef[0] = preview;
        preview.visible(quantities.exchangeQty(row.itemId()) > 0L);
        stack.add(preview);

        // The quantity is read when the button is clicked, not when it is built. Buy sends a
        // DEMAND action and Sell sends a SUPPLY action.
        ButtonNode buy = new ButtonNode("exchange_order_buy", Component.literal("Buy"),
                () -> submit(actions, row, quantities.exchangeQty(row.itemId()), AdminActionType.PLAYER_EXCHANGE_DEMAND),
                ActionDescriptor.ActionStyle.PRIMARY);
        buyRef[0] = buy;
        ButtonNode sell = new ButtonNode("exchange_order_sell", Component.literal("Sell"),
                () -> submit(actions, row, quantities.exchangeQty(row.itemId()), AdminActionType.PLAYER_EXCHANGE_SUPPLY),
                ActionDescriptor.ActionStyle.DANGER);
        sellRef[0] = sell;
        // Runs once all three slots are set, giving the buttons their initial enabled state.
        refreshTradeControls(row, quantities, buyRef, sellRef, previewRef);
        RowLayout tradeButtons = new RowLayout("exchange_trade_buttons", ctx.spacing().xs(), List.of(buy, sell));
        tradeButtons.withConstraints(LayoutConstraints.builder().grow(0.0F).build());
        stack.add(tradeButtons);

        ColumnLayout col = new ColumnLayout("exchange_order_col", ctx.spacing().xs(), stack);
        // The column and its panel do not grow and ask for widths of 148 and 156, keeping the
        // order panel a fixed narrow strip.
        col.withConstraints(LayoutConstraints.builder()
                .grow(0.0F)
                .prefSize(148, -1)
                .build());
        return new PanelNode("exchange_order_panel", col, true)
                .withConstraints(LayoutConstraints.builder()
                        .grow(0.0F)
                        .prefSize(156, -1)
                        .build());
    }

    private static void refreshTradeControls(ExchangeMarketRow row, MarketRowQuantityState quantities,
            ButtonNode[] buyRef, ButtonNode[] sellRef, LabelNode[] previewRef) {
        // Buy needs the row to allow demand and Sell needs it to allow supply. Both need a
        // quantity above zero, so a quantity of 0 disables both buttons.
        long tradeQty = quantities.exchangeQty(row.itemId());
        if (buyRef[0] != null) {
            buyRef[0].enabled(row.canDemand() && tradeQty > 0L);
        }
        if (sellRef[0] != null) {
            sellRef[0].enabled(row.canSupply() && tradeQty > 0L);
        }
        if (previewRef[0] != null) {
            if (tradeQty > 0L) {
                previewRef[0].setText(previewText(row, tradeQty));
                previewRef[0].visible(true);
            } else {
                previewRef[0].visible(false);
            }
        }
    }

    private static Component previewText(ExchangeMarketRow row, long tradeQty) {
        // When the mills price is zero or less, the unit price is derived from the spur price
        // instead. The total is that unit price multiplied by the quantity through SpurMoney.
        long unitMills = row.currentPriceMills() > 0L ? row.currentPriceMills() : SpurMoney.toMills(row.currentPriceSpur());
        long totalMills = SpurMoney.multiplyMills(unitMills, tradeQty);
        // SU catalog rows use the resolver's trade-unit suffix and all other rows use " items". A
        // quantity of 12 on a non-SU row reads "~<total> for x12 items".
        String unit = "SU".equals(row.catalogKind()) ? SuTradeUnitResolver.tradeUnitSuffix() : " items";
        return Component.literal("~" + MarketUiFormatters.formatSpur(totalMills) + " for x" + tradeQty + unit)
                .withStyle(ChatFormatting.GRAY);
    }

    private static LabelNode orderPreview(ExchangeMarketRow row, long tradeQty) {
        return new LabelNode("exchange_order_preview", previewText(row, tradeQty), true, false);
    }

    private static GuiComponent qtyAdjustRow(ModernScreenContext ctx, MarketRowQuantityState quantities,
            ExchangeMarketRow row, RefreshingEditBoxNode qtyField, ButtonNode[] buyRef, ButtonNode[] sellRef,
            LabelNode[] previewRef) {
        // Holds the quantity that apply writes. Each bump starts from the stored quantity, so a
        // value typed in the field is the base for the next bump.
        long[] current = { quantities.exchangeQty(row.itemId()) };
        // Writes the clamped value to the state and to the visible field, then refreshes. The
        // quantity can therefore never go below 0.
        Runnable apply = () -> {
            quantities.setExchangeQtyText(row.itemId(), Long.toString(Math.max(0L, current[0])));
            qtyField.setValue(ctx.unwrap(), Long.toString(Math.max(0L, current[0])));
            refreshTradeControls(row, quantities, buyRef, sellRef, previewRef);
        };
        List<GuiComponent> buttons = new ArrayList<>();
        // The minus steps clamp at zero: a stored 7 minus 10 gives 0, not -3.
        buttons.add(qtyBump(ctx, "-100", () -> { current[0] = Math.max(0L, quantities.exchangeQty(row.itemId()) - 100L); apply.run(); }));
        buttons.add(qtyBump(ctx, "-10", () -> { current[0] = Math.max(0L, quantities.exchangeQty(row.itemId()) - 10L); apply.run(); }));
        buttons.add(qtyBump(ctx, "-1", () -> { current[0] = Math.max(0L, quantities.exchangeQty(row.itemId()) - 1L); apply.run(); }));
        buttons.add(qtyField);
        // The plus steps have no cap: a stored 7 plus 10 gives 17.
        buttons.add(qtyBump(ctx, "+1", () -> { current[0] = quantities.exchangeQty(row.itemId()) + 1L; apply.run(); }));
        buttons.add(qtyBump(ctx, "+10", () -> { current[0] = quantities.exchangeQty(row.itemId()) + 10L; apply.run(); }));
        buttons.add(qtyBump(ctx, "+100", () -> { current[0] = quantities.exchangeQty(row.itemId()) + 100L; apply.run(); }));
        RowLayout adjustRow = new RowLayout("exchange_qty_adjust", ctx.spacing().xs(), buttons);
        adjustRow.withConstraints(LayoutConstraints.builder().grow(0.0F).build());
        return adjustRow;
    }

    /**
     * The button id comes from the label, such as "exchange_qty_+10". Its minimum size of 36 by 18
     * is scaled through the context's px.
     */
    private static ButtonNode qtyBump(ModernScreenContext ctx, String label, Runnable onClick) {
        ButtonNode btn = new ButtonNode("exchange_qty_" + label, Component.literal(label), onClick,
                ActionDescriptor.ActionStyle.GHOST);
        btn.withConstraints(LayoutConstraints.builder()
                .grow(0.0F)
                .minSize(ctx.unwrap().px(36), ctx.unwrap().px(18))
                .build());
        return btn;
    }

    /**
     * A quantity of zero or less sends nothing. The select action, with an empty data tag, always
     * goes before the trade action. The trade action carries the quantity both in its numeric
     * field and under "exchangeQuantity".
     */
    private static void submit(MarketActionFactory actions, ExchangeMarketRow row, long tradeQty, AdminActionType type) {
        if (tradeQty <= 0L) {
            return;
        }
        CompoundTag data = new CompoundTag();
        data.putLong("exchangeQuantity", tradeQty);
        actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_EXCHANGE_SELECT,
                row.itemId(), "", 0L, false, new CompoundTag()));
        actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, type, row.itemId(), "", tradeQty, false, data));
    }
}
