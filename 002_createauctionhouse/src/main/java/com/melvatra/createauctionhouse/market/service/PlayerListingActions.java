/*
 * Handles a player's auction actions: buying from a listing, creating a listing and cancelling
 * one. Each action takes its inputs from form data when present and otherwise from the player's
 * draft or held item, then calls the auction service. Validated form values are saved back into
 * the draft. The runtime is marked dirty after every call to the auction service, whatever the
 * outcome.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Auction buy/create/cancel actions. */
final class PlayerListingActions {
    private final MarketRuntime runtime;
    /**
     * Shared parser used for the buy-quantity and listing-create forms.
     */
    private final PlayerFormParser formParser;

    PlayerListingActions(MarketRuntime runtime, PlayerFormParser formParser) {
        this.runtime = runtime;
        this.formParser = formParser;
    }

    /**
     * Quantity is a positive longValue, else the draft's buyQuantity. Any non-empty data must
     * carry a valid positive "buyQuantity"; a parse error returns before the draft or auction is
     * touched.
     */
    MarketResult buyListing(ServerPlayer player, AdminAction action) {
        long listingId = PlayerActionSupport.parseId(action.targetId());
        long quantity = action.longValue() > 0 ? action.longValue() : runtime.draft(player.getUUID()).buyQuantity();
        if (!action.data().isEmpty()) {
            FormParseResult<Long> parsed = formParser.parseBuyQuantity(action.data());
            if (parsed.hasErrors()) {
                return parsed.toFailureResult();
            }
            quantity = parsed.value();
            runtime.playerDrafts.put(player.getUUID(), runtime.draft(player.getUUID()).withBuyQuantity(quantity));
        }
        MarketResult result = runtime.auctionService.buyListing(player, listingId, quantity);
        runtime.markDirty();
        return result;
    }

    /**
     * Defaults come from the draft and the main-hand item; non-empty data can replace the item
     * and, after validation against the auction's duration bounds, all three numbers.
     */
    MarketResult createListing(ServerPlayer player, AdminAction action) {
        ItemStack stack = player.getMainHandItem();
        PlayerMarketDraft draft = runtime.draft(player.getUUID());
        long quantity = draft.listingQuantity();
        long unitPrice = draft.listingUnitPriceSpur();
        long duration = draft.listingDurationSeconds();
        if (!action.data().isEmpty()) {
            ItemStack selected = PlayerActionSupport.resolveItemStack(player, action.data());
            // An empty resolved stack keeps the held item as a fallback.
            if (!selected.isEmpty()) {
                stack = selected;
            }
            AuctionSettings auction = runtime.state.auctionSettings();
            FormParseResult<PlayerFormParser.PlayerListingCreateForm> parsed = formParser.parseListingCreate(
                    action.data(), auction.minDurationSeconds(), auction.maxDurationSeconds());
            if (parsed.hasErrors()) {
                return parsed.toFailureResult();
            }
            PlayerFormParser.PlayerListingCreateForm form = parsed.value();
            quantity = form.quantity();
            unitPrice = form.unitPriceSpur();
            duration = form.durationSeconds();
            // The draft is updated only after every field has passed validation.
            runtime.playerDrafts.put(player.getUUID(), draft
                    .withListingQuantity(quantity)
                    .withListingUnitPrice(unitPrice)
                    .withListingDuration(duration));
        }
        // Checked after form parsing, so form errors are reported ahead of a missing item.
        if (stack.isEmpty()) {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Select or hold an item to list");
        }
        MarketResult result = runtime.auctionService.createListing(player, stack, quantity, unitPrice, duration);
        // The announcement needs both a successful listing and an action that asks for it, and
        // uses the normalized item id.
        if (result.code() == MarketErrorCode.OK && PlayerActionSupport.shouldAnnounce(action)) {
            MarketAnnouncementService.announceListing(player,
                    runtime.inventoryService.normalizeItemKey(stack).itemId(), quantity, unitPrice);
        }
        runtime.markDirty();
        return result;
    }

    /**
     * The listing id comes from the action's target id; the runtime is marked dirty whatever the
     * result.
     */
    MarketResult cancelListing(ServerPlayer player, AdminAction action) {
        MarketResult result = runtime.auctionService.cancelListing(player, PlayerActionSupport.parseId(action.targetId()), false);
        runtime.markDirty();
        return result;
    }
}
