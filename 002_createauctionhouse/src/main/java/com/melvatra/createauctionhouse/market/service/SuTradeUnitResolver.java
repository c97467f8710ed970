/*
 * Produces display labels for exchange catalog entries. Ids detected as the SU kind get a
 * per-minute stress label, and all others are handed to FluidTradeUnitResolver.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;

import java.util.Locale;

/** UI label helpers for Stress Units / shafts on the exchange catalog. */
public final class SuTradeUnitResolver {
    private SuTradeUnitResolver() {}

    public static String catalogDisplayName(String itemId, String fallback) {
        if (FluidTradeUnitResolver.detectKind(itemId) == ExchangeCatalogKind.SU) {
            return formatSuLabel(itemId);
        }
        return FluidTradeUnitResolver.catalogDisplayName(itemId, fallback);
    }

    /**
     * Uses the part after the first colon, with underscores turned into spaces and the first
     * letter capitalised: "create:rotation_speed" gives "Rotation speed /min". Null, no colon, a
     * blank part, "shaft" or "stress_unit" all give "Stress Unit /min".
     */
    public static String formatSuLabel(String itemId) {
        String name = "Stress Unit";
        if (itemId != null && itemId.contains(":")) {
            String local = itemId.substring(itemId.indexOf(':') + 1);
            if (!local.isBlank() && !"shaft".equals(local) && !"stress_unit".equals(local)) {
                name = local.replace('_', ' ');
                if (!name.isEmpty()) {
                    name = name.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + name.substring(1);
                }
            }
        }
        return name + " /min";
    }

    public static String tradeUnitSuffix() {
        return "SU/min";
    }
}
