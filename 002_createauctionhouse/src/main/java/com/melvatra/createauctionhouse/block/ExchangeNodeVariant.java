/*
 * Lists the three kinds of exchange node. Each one ties a catalog kind to an asset id and a
 * display name. The boolean helpers all compare the catalog kind by identity, so each variant
 * handles exactly one kind. ExchangeNodeBlock reads the variant to choose its shaft, item and
 * fluid ports. Only ITEM allows ports to be toggled by hand.
 */
package com.melvatra.createauctionhouse.block;

import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;

/** Which automation surface an Exchange node exposes, and its catalog kind. */
public enum ExchangeNodeVariant {
    /**
     * Each constant lists, in order, its catalog kind, its asset id and the name shown to players.
     */
    ITEM(ExchangeCatalogKind.ITEM, "exchange_item_node", "Item Exchange Node"),
    FLUID(ExchangeCatalogKind.FLUID, "exchange_fluid_node", "Fluid Exchange Node"),
    SU(ExchangeCatalogKind.SU, "exchange_su_node", "Stress Exchange Node");

    private final ExchangeCatalogKind catalogKind;
    private final String assetId;
    private final String displayName;

    ExchangeNodeVariant(ExchangeCatalogKind catalogKind, String assetId, String displayName) {
        this.catalogKind = catalogKind;
        this.assetId = assetId;
        this.displayName = displayName;
    }

    public ExchangeCatalogKind catalogKind() {
        return catalogKind;
    }

    public String assetId() {
        return assetId;
    }

    public String displayName() {
        return displayName;
    }

    public boolean supports(ExchangeCatalogKind kind) {
        // An exact match only: a variant supports just its own catalog kind.
        return catalogKind == kind;
    }

    public boolean handlesItems() {
        return catalogKind == ExchangeCatalogKind.ITEM;
    }

    public boolean handlesFluid() {
        return catalogKind == ExchangeCatalogKind.FLUID;
    }

    public boolean handlesSu() {
        return catalogKind == ExchangeCatalogKind.SU;
    }

    /** Only item nodes allow toggling ports manually. */
    public boolean allowsManualPortToggle() {
        return this == ITEM;
    }
}
