/*
 * Connects Exchange Node contracts to the central exchange. Each supply or demand is checked
 * against the trade policy with the NODE_CONTRACT source, and accepted supply is deposited through
 * CentralExchangeService.supplyDeposited. Item supply first maps a stack to an enabled ITEM
 * catalog entry in the state repository. Fluid and SU supply pass a catalog id and a unit count
 * directly. Delivery goes the other way, turning an item catalog entry back into a physical stack
 * through InventoryService and ItemKeyAdapter.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.init.AHItems;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.platform.ItemKeyAdapter;
import com.melvatra.createauctionhouse.market.repository.CentralExchangeStateRepository;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Contract automation for the central AH catalog (SU, items, fluids).
 */
public final class ExchangeNodeAutomationService {
    private final CentralExchangeTradePolicy tradePolicy;
    private final CentralExchangeStateRepository stateRepository;
    private final CentralExchangeService centralExchangeService;
    private final InventoryService inventoryService;
    private final ItemKeyAdapter itemKeyAdapter;

    public ExchangeNodeAutomationService(
        CentralExchangeTradePolicy tradePolicy,
        CentralExchangeStateRepository stateRepository,
        CentralExchangeService centralExchangeService,
        InventoryService inventoryService,
        ItemKeyAdapter itemKeyAdapter
    ) {
        this.tradePolicy = tradePolicy;
        this.stateRepository = stateRepository;
        this.centralExchangeService = centralExchangeService;
        this.inventoryService = inventoryService;
        this.itemKeyAdapter = itemKeyAdapter;
    }

    /**
     * Asks the policy about a single unit only, so a true result does not promise that a larger
     * quantity would pass.
     */
    public boolean allowedToSupply(ServerPlayer player, String itemId) {
        return tradePolicy.canSupply(player, itemId, 1L, CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT).allowed();
    }

    public boolean allowedToDemand(ServerPlayer player, String itemId) {
        // Any result code other than OK counts as not allowed, whatever its message.
        return validateAutomationDemand(player, itemId, 1L).code() == MarketErrorCode.OK;
    }

    /** Checks the trade policy's demand rules for a node contract trade. */
    public MarketResult validateAutomationDemand(ServerPlayer player, String itemId, long quantity) {
        return tradePolicy.canDemand(player, itemId, quantity, CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT)
            .toResult();
    }

    /**
     * Returns the registry id only if the stack is non-empty, is not a stress unit, and has a
     * catalog state that is enabled and of ITEM kind; in every other case it returns empty.
     */
    public Optional<String> catalogItemIdForStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        // Stress units are kept out of the item path even if the catalog lists them, since SU has
        // its own supply methods below.
        if (stack.is((Item) AHItems.STRESS_UNIT.get())) {
            return Optional.empty();
        }
        // The item's registry key in "namespace:path" form is the key the catalog state is stored
        // under.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // An id with no stored state becomes null here and falls through to the empty result.
        CentralExchangeItemState state = stateRepository.findByItemId(id).orElse(null);
        if (state != null && state.enabled() && state.catalogKind() == ExchangeCatalogKind.ITEM) {
            return Optional.of(id);
        }
        return Optional.empty();
    }

    public MarketResult supplyItems(ServerPlayer player, ItemStack stack) {
        Optional<String> itemId = catalogItemIdForStack(stack);
        if (itemId.isEmpty()) {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Not on the central exchange catalog");
        }
        long count = stack.getCount();
        // The whole stack count is deposited in one call; unlike the fluid and SU paths, this
        // method makes no tradePolicy.canSupply call of its own first.
        MarketResult result = centralExchangeService.supplyDeposited(player, itemId.get(), count);
        if (result.code() == MarketErrorCode.OK) {
            // The stack is shrunk only after an OK result, so a failed deposit leaves the player's
            // items as they were; a stack of 32 shrinks by 32 to empty.
            stack.shrink((int)count);
        }
        return result;
    }

    public MarketResult supplyFluidCatalogUnits(ServerPlayer player, String bucketCatalogId, long catalogUnits) {
        // Zero or negative amounts are rejected before the policy is asked.
        if (catalogUnits <= 0) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "No fluid");
        }
        CentralExchangeTradePolicy.TradeDecision decision = tradePolicy.canSupply(
            player,
            bucketCatalogId,
            catalogUnits,
            CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT
        );
        if (!decision.allowed()) {
            return decision.toResult();
        }
        return centralExchangeService.supplyDeposited(player, bucketCatalogId, catalogUnits);
    }

    /** Called when a contract pulse fires; only validates the scheduled demand against the trade policy. */
    public MarketResult fulfillScheduledDemand(ServerPlayer player, ExchangeNodeScheduleEntry entry) {
        // Only checks the per-pulse quantity against the policy and returns that result; nothing
        // is moved or deposited here.
        return validateAutomationDemand(player, entry.catalogItemId(), entry.quantityPerPulse());
    }

    public MarketResult supplySuFromShaft(ServerPlayer player, long suUnits) {
        if (suUnits <= 0) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "No SU");
        }
        // An entry counts as SU if its stored kind is SU or if the detector recognises its id; the
        // first match in findAll order is used.
        Optional<String> suItemId = stateRepository.findAll().stream()
            .filter(s -> s.catalogKind() == ExchangeCatalogKind.SU
                || ExchangeCatalogKindDetector.isSuItem(s.itemId()))
            .map(CentralExchangeItemState::itemId)
            .findFirst();
        if (suItemId.isEmpty()) {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "No SU catalog entry");
        }
        return supplySuFromShaft(player, suItemId.get(), suUnits);
    }

    /**
     * This overload does no positive-quantity check, so callers other than the one above must pass
     * a positive suUnits themselves.
     */
    public MarketResult supplySuFromShaft(ServerPlayer player, String catalogItemId, long suUnits) {
        CentralExchangeTradePolicy.TradeDecision decision = tradePolicy.canSupply(
            player,
            catalogItemId,
            suUnits,
            CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT
        );
        if (!decision.allowed()) {
            return decision.toResult();
        }
        return centralExchangeService.supplyDeposited(player, catalogItemId, suUnits);
    }

    /** Converts an item catalog line into a physical stack of at most 64; empty for other kinds. */
    public ItemStack itemStackForCatalogDelivery(HolderLookup.Provider registries, String itemId, long quantity) {
        CentralExchangeItemState state = stateRepository.findByItemId(itemId).orElse(null);
        // With no stored state the kind defaults to ITEM, but the state null check on the next
        // line still makes that case return EMPTY.
        ExchangeCatalogKind kind = ExchangeCatalogKindDetector.effectiveKind(itemId, state == null ? ExchangeCatalogKind.ITEM : state.catalogKind());
        if (kind == ExchangeCatalogKind.ITEM && state != null) {
            // The count is capped at 64, so a line of 200 gives a 64-item stack; a null result
            // from the inventory helpers yields EMPTY.
            StoredItemStack stored = inventoryService.withCount(inventoryService.withResolvedItemId(state.displayStack(), itemId), Math.min(quantity, 64));
            if (stored == null) {
                return ItemStack.EMPTY;
            }
            return itemKeyAdapter.createStack(stored, registries);
        }
        return ItemStack.EMPTY;
    }
}
