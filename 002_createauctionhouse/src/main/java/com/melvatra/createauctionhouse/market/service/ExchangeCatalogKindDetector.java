package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;

/**
 * Classifies catalog entries for exchange automation (SU virtual vs items vs fluid).
 */
public final class ExchangeCatalogKindDetector {

    private ExchangeCatalogKindDetector() {}

    /**
     * Infer catalog kind from item registry id.
     * <ul>
     *   <li>ids ending in {@code _bucket} → {@link ExchangeCatalogKind#FLUID}</li>
     *   <li>ids containing {@code shaft} or {@code stress_unit}, or ending in {@code :stress} → {@link ExchangeCatalogKind#SU}</li>
     *   <li>otherwise → {@link ExchangeCatalogKind#ITEM}</li>
     * </ul>
     */
    public static ExchangeCatalogKind detect(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return ExchangeCatalogKind.ITEM;
        }
        // The bucket check runs first, so an id like a shaft bucket is classed FLUID, not SU.
        if (itemId.endsWith("_bucket")) {
            return ExchangeCatalogKind.FLUID;
        }
        if (isSuItem(itemId)) {
            return ExchangeCatalogKind.SU;
        }
        return ExchangeCatalogKind.ITEM;
    }

    public static ExchangeCatalogKind effectiveKind(String itemId, ExchangeCatalogKind stored) {
        ExchangeCatalogKind detected = detect(itemId);
        // Detection from the id overrides the stored kind; the stored kind only matters when the
        // id looks like a plain item.
        if (detected != ExchangeCatalogKind.ITEM) {
            return detected;
        }
        return stored == null ? ExchangeCatalogKind.ITEM : stored;
    }

    public static boolean isSuItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return false;
        }
        // Matching ignores case, and the substring test means any id containing "shaft" counts as
        // SU.
        String id = itemId.toLowerCase();
        return id.contains("shaft")
                || id.contains("stress_unit")
                || id.endsWith(":stress");
    }
}
