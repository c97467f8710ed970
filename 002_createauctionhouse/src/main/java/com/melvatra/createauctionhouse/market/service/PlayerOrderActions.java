/*
 * Runs a player's fill, create and cancel actions on buy orders by merging optional form data with
 * the player's stored draft and passing the result to orderService. When action data is present it
 * is parsed first. A parse failure returns at once without touching state, and parsed values are
 * written back into runtime.playerDrafts so the form reopens with them. After the service call,
 * markDirty runs whatever code the service returned.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.OrderSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class PlayerOrderActions {
    private final MarketRuntime runtime;
    private final PlayerFormParser formParser;

    PlayerOrderActions(MarketRuntime runtime, PlayerFormParser formParser) {
        this.runtime = runtime;
        this.formParser = formParser;
    }

    MarketResult fillOrder(ServerPlayer player, AdminAction action) {
        long orderId = PlayerActionSupport.parseId(action.targetId());
        // A positive action value wins, otherwise the draft's fillQuantity is used; form data,
        // when present, overrides both. For example, longValue 0 with a draft value of 5 and no
        // data gives 5.
        long quantity = action.longValue() > 0 ? action.longValue() : runtime.draft(player.getUUID()).fillQuantity();
        if (!action.data().isEmpty()) {
            FormParseResult<Long> parsed = formParser.parseFillQuantity(action.data());
            if (parsed.hasErrors()) {
                return parsed.toFailureResult();
            }
            quantity = parsed.value();
            // Only quantities taken from the form are remembered; a quantity from longValue leaves
            // the draft unchanged.
            runtime.playerDrafts.put(player.getUUID(), runtime.draft(player.getUUID()).withFillQuantity(quantity));
        }
        MarketResult result = runtime.orderService.fillOrder(player, orderId, quantity);
        runtime.markDirty();
        return result;
    }

    MarketResult createOrder(ServerPlayer player, AdminAction action) {
        PlayerMarketDraft draft = runtime.draft(player.getUUID());
        String itemId = draft.orderItemId();
        long quantity = draft.orderQuantity();
        long unitOffer = draft.orderUnitOfferSpur();
        long duration = draft.orderDurationSeconds();
        if (!action.data().isEmpty()) {
            OrderSettings orderSettings = runtime.state.orderSettings();
            FormParseResult<PlayerFormParser.PlayerOrderCreateForm> parsed = formParser.parseOrderCreate(
                    action.data(),
                    orderSettings.minDurationSeconds(),
                    orderSettings.maxDurationSeconds()
            );
            if (parsed.hasErrors()) {
                return parsed.toFailureResult();
            }
            PlayerFormParser.PlayerOrderCreateForm form = parsed.value();
            itemId = form.itemId();
            quantity = form.quantity();
            unitOffer = form.unitOfferSpur();
            duration = form.durationSeconds();
            // CompoundTag.getBoolean gives false for a missing key, so leaving the key out turns
            // total-price mode off.
            boolean totalOffer = action.data().getBoolean("orderOfferTotalPrice");
            // The draft is stored before the item is resolved, so a later unknown-item failure
            // still keeps the entered values.
            runtime.playerDrafts.put(player.getUUID(), draft
                    .withOrderItemId(itemId)
                    .withOrderQuantity(quantity)
                    .withOrderUnitOffer(unitOffer)
                    .withOrderDuration(duration)
                    .withOrderOfferTotalPrice(totalOffer));
        }
        // Without form data the item comes from the draft's orderItemId.
        CompoundTag itemData = action.data();
        if (itemData.isEmpty()) {
            itemData = new CompoundTag();
            // Builds a tag holding only itemId for resolveItemStack.
            itemData.putString("itemId", itemId);
        }
        ItemStack requested = PlayerActionSupport.resolveItemStack(player, itemData);
        if (requested.isEmpty()) {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Unknown item id");
        }
        MarketResult result = runtime.orderService.createOrder(player, requested, quantity, unitOffer, duration);
        // Announces only on success and only when the action asks for it, and names the normalized
        // item id rather than the raw draft string.
        if (result.code() == MarketErrorCode.OK && PlayerActionSupport.shouldAnnounce(action)) {
            MarketAnnouncementService.announceOrder(player, runtime.inventoryService.normalizeItemKey(requested).itemId(), quantity, unitOffer);
        }
        runtime.markDirty();
        return result;
    }

    MarketResult cancelOrder(ServerPlayer player, AdminAction action) {
        // markDirty runs after this whatever the cancel outcome.
        MarketResult result = runtime.orderService.cancelOrder(player, PlayerActionSupport.parseId(action.targetId()), false);
        runtime.markDirty();
        return result;
    }
}
