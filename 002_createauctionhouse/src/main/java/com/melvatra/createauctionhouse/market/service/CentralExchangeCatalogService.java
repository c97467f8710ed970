package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemStates;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * Maintains the live Central Exchange catalog: the enabled item rows and their buy and catalog-kind flags.
 */
public final class CentralExchangeCatalogService {
    public static final String SU_ITEM_ID = "create:shaft";

    private final MarketRuntime runtime;

    public CentralExchangeCatalogService(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    /** Ensure catalog-kind flags and buy-enabled flags on existing enabled rows. */
    public void ensurePopulated(MinecraftServer server) {
        if (!runtime.state.featureSettings().centralExchangeEnabled()) {
            return;
        }
        ensureBuyingEnabledForLiveCatalog();
        ensureCatalogKindsForLiveCatalog();
    }

    private void ensureCatalogKindsForLiveCatalog() {
        for (String itemId : catalogItemIds()) {
            CentralExchangeItemState item = runtime.state.exchangeStates().get(itemId);
            if (item == null) {
                continue;
            }
            ExchangeCatalogKind detected = ExchangeCatalogKindDetector.detect(itemId);
            if (item.catalogKind() == detected) {
                continue;
            }
            // Saved right after the in-memory put so the stored row matches the live map.
            runtime.state.exchangeStates().put(itemId, CentralExchangeItemStates.withCatalogKind(item, detected));
            runtime.centralExchangeStateRepository.save(runtime.state.exchangeStates().get(itemId));
        }
    }

    /** Re-enables buying on every enabled catalog item that has it turned off. */
    private void ensureBuyingEnabledForLiveCatalog() {
        for (String itemId : catalogItemIds()) {
            CentralExchangeItemState item = runtime.state.exchangeStates().get(itemId);
            if (item == null || !item.enabled() || item.buyEnabled()) {
                continue;
            }
            // Only the in-memory state changes here; no repository save happens, unlike the
            // catalog-kind pass.
            runtime.state.exchangeStates().put(itemId, CentralExchangeItemStates.withBuyEnabled(item, true));
        }
    }

    /** Item IDs users may currently trade on the Central Exchange. */
    public Set<String> catalogItemIds() {
        // LinkedHashSet keeps the iteration order of the stored states and drops duplicate item
        // IDs.
        Set<String> ids = new LinkedHashSet<>();
        for (CentralExchangeItemState item : runtime.state.exchangeStates().values()) {
            if (item.enabled()) {
                ids.add(item.itemId());
            }
        }
        return ids;
    }

    /** Live rows in the catalog, in the order of the stored exchange states. */
    public List<CentralExchangeItemState> liveCatalogStates() {
        Set<String> allowed = catalogItemIds();
        List<CentralExchangeItemState> live = new ArrayList<>();
        for (CentralExchangeItemState item : runtime.state.exchangeStates().values()) {
            // The enabled test repeats the one in catalogItemIds, so this yields the same rows in
            // map order.
            if (item.enabled() && allowed.contains(item.itemId())) {
                live.add(item);
            }
        }
        return live;
    }

    /** Compatibility shim; delegates to {@link #ensurePopulated(MinecraftServer)}. */
    @Deprecated
    public void rebuildFromRoles(MinecraftServer server) {
        if (!runtime.state.featureSettings().centralExchangeEnabled()) {
            return;
        }
        ensurePopulated(server);
    }
}
