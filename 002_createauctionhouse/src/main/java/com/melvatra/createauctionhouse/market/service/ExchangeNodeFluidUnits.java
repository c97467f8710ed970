/*
 * Static conversions between fluid catalog units and millibuckets, based on the unit that
 * FluidTradeUnitResolver resolves for a catalog id. An id that cannot be resolved yields 0 or
 * false instead of failing.
 */
package com.melvatra.createauctionhouse.market.service;

import java.util.Optional;

/**
 * Converts between fluid catalog units and millibuckets.
 */
public final class ExchangeNodeFluidUnits {
    private ExchangeNodeFluidUnits() {
    }

    /**
     * Builds the catalog id by appending "_bucket" to the fluid id.
     */
    public static String bucketCatalogId(String fluidId) {
        return fluidId + "_bucket";
    }

    public static Optional<FluidTradeUnitResolver.FluidUnit> unit(String catalogItemId) {
        return FluidTradeUnitResolver.resolve(catalogItemId);
    }

    public static int millibucketsForCatalogUnits(String catalogItemId, long catalogUnits) {
        if (catalogUnits <= 0) {
            return 0;
        }
        // The product is clamped to Integer.MAX_VALUE; with 250 mB per unit, 3 units give 750.
        return unit(catalogItemId)
            .map(u -> (int)Math.min(Integer.MAX_VALUE, catalogUnits * u.millibucketsPerUnit()))
            .orElse(0);
    }

    public static long catalogUnitsFromMillibuckets(String catalogItemId, int millibuckets) {
        if (millibuckets <= 0) {
            return 0L;
        }
        // Integer division drops any remainder; with 250 mB per unit, 800 mB gives 3 units.
        return unit(catalogItemId)
            .map(u -> (long)millibuckets / u.millibucketsPerUnit())
            .orElse(0L);
    }

    public static boolean fluidMatchesCatalog(String catalogItemId, String fluidId) {
        return unit(catalogItemId).map(u -> u.fluidId().equals(fluidId)).orElse(false);
    }
}
