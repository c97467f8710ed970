/*
 * Normalises a raw company name for display: null or blank gives an empty string, and a trailing
 * '#' tag of at most nine characters after a hash that is not at the start is cut off. Underscores
 * then become spaces.
 */
package com.melvatra.createauctionhouse.market.service;

/**
 * Strips short '#' suffixes from human-facing company names.
 */
public final class CompanyDisplayNames {

    private CompanyDisplayNames() {}

    public static String clean(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String trimmed = raw.trim();
        int hash = trimmed.lastIndexOf('#');
        if (hash > 0 && trimmed.length() - hash <= 10) {
            trimmed = trimmed.substring(0, hash).trim();
        }
        return trimmed.replace('_', ' ');
    }
}
