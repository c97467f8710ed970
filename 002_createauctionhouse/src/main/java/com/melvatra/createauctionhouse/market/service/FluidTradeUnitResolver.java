/*
 * Maps catalog item ids to an exchange kind and, for bucket items, to a fluid trade unit fixed at
 * 1000 mB per bucket. detectKind is the gate for the other methods: resolve yields a unit only
 * when it reports FLUID, and catalogDisplayName sends SU ids to SuTradeUnitResolver before it
 * tries the fluid label or the caller's name. formatFluidLabel and fluidResource turn a namespaced
 * fluid id into a readable label and a ResourceLocation.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Resolves fluid bucket items ({@code *_bucket}) to exchange catalog dimensions: fluid id + mB per bucket.
 */
public final class FluidTradeUnitResolver {
    private FluidTradeUnitResolver() {
    }

    public record FluidUnit(String fluidId, int millibucketsPerUnit, String displayLabel) {
    }

    /**
     * Null or blank ids count as ITEM, and any id ending in _bucket is FLUID before the shared
     * detector is asked, so the suffix wins over whatever the detector would return.
     */
    public static ExchangeCatalogKind detectKind(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return ExchangeCatalogKind.ITEM;
        }
        if (itemId.endsWith("_bucket")) {
            return ExchangeCatalogKind.FLUID;
        }
        return ExchangeCatalogKindDetector.detect(itemId);
    }

    public static Optional<FluidUnit> resolve(String itemId) {
        if (detectKind(itemId) != ExchangeCatalogKind.FLUID) {
            return Optional.empty();
        }
        // Only the trailing _bucket is cut off, so minecraft:lava_bucket gives minecraft:lava; an
        // id the detector called FLUID without that suffix is used whole.
        String fluidId = itemId.endsWith("_bucket")
                ? itemId.substring(0, itemId.length() - "_bucket".length())
                : itemId;
        String label = formatFluidLabel(fluidId, 1000);
        return Optional.of(new FluidUnit(fluidId, 1000, label));
    }

    public static String formatFluidLabel(String fluidId, int millibuckets) {
        String name = fluidId;
        int colon = fluidId.indexOf(':');
        // A colon in the last position keeps the whole id. For example, mod:honey_syrup with 1000
        // becomes Honey syrup · 1000 mB/bucket: the namespace is dropped, underscores become
        // spaces and only the first letter is uppercased.
        if (colon >= 0 && colon < fluidId.length() - 1) {
            name = fluidId.substring(colon + 1);
        }
        name = name.replace('_', ' ');
        if (!name.isEmpty()) {
            name = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
        }
        return name + " · " + millibuckets + " mB/bucket";
    }

    public static String catalogDisplayName(String itemId, String fallback) {
        if (detectKind(itemId) == ExchangeCatalogKind.SU) {
            return SuTradeUnitResolver.catalogDisplayName(itemId, fallback);
        }
        return resolve(itemId)
                .map(FluidUnit::displayLabel)
                .orElse(fallback == null || fallback.isBlank() ? itemId : fallback);
    }

    public static ResourceLocation fluidResource(String fluidId) {
        int colon = fluidId.indexOf(':');
        // An id with no colon goes into the minecraft namespace, so water becomes minecraft:water.
        if (colon < 0) {
            return ResourceLocation.fromNamespaceAndPath("minecraft", fluidId);
        }
        return ResourceLocation.fromNamespaceAndPath(fluidId.substring(0, colon), fluidId.substring(colon + 1));
    }
}
