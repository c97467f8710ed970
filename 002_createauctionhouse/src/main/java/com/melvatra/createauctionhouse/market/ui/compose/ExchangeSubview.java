package com.melvatra.createauctionhouse.market.ui.compose;

/** Tabs disponibles en Compose y su normalización a rutas canónicas del shell. */
public final class ExchangeSubview {
    /** Ruta canónica + etiqueta del segmento Mercado del Exchange Compose. */
    public static final String ITEMS = "Items";

    /** Ruta canónica + etiqueta del segmento Trade del Exchange Compose. */
    public static final String TRADE = "Trade";

    /** Ruta canónica + etiqueta del segmento History del Exchange Compose. */
    public static final String HISTORY = "History";

    /**
     * Admin-only route; only normalizeAdmin returns it, normalize never does, so "Settings" there
     * falls to ITEMS.
     */
    public static final String ADMIN_SETTINGS = "Settings";

    /** Alias; preferir {@link #TRADE}. */
    @Deprecated
    public static final String CHARTS = TRADE;

    /** Etiqueta legada; {@link #normalize} la redirige a {@link #ITEMS}. */
    public static final String COMPANIES = "Companies";

    /** Etiqueta legada; {@link #normalize} la redirige a {@link #TRADE}. */
    public static final String CONTRACTS = "Contracts";

    private ExchangeSubview() {
    }

    /** Traduce etiquetas de pestaña (y rutas antiguas) al id interno. */
    public static String normalize(String raw) {
        // Null, empty or whitespace-only input defaults to the Market segment rather than failing.
        if (raw == null || raw.isBlank()) {
            return ITEMS;
        }
        // Matching is case-sensitive after trimming, so "HISTORY" or "Items " variants outside the
        // listed spellings fall to the default ITEMS.
        return switch (raw.trim()) {
            case TRADE, "chart", "Chart", "Charts", "charts" -> TRADE;
            case HISTORY, "Ledger", "ledger" -> HISTORY;
            case "Market", "market", ITEMS, "items" -> ITEMS;
            case COMPANIES, "company", "Company" -> ITEMS;
            // Contract labels map to Trade while company labels map to Items; unknown labels also
            // land on Items.
            case CONTRACTS, "contract", "Contract", "Node & contracts", "node" -> TRADE;
            default -> ITEMS;
        };
    }

    /** En admin, "Settings" y sus alias van a {@link #ADMIN_SETTINGS}; los segmentos del Exchange caen en {@link #ITEMS}. */
    public static String normalizeAdmin(String raw) {
        if (raw == null || raw.isBlank()) {
            return ITEMS;
        }
        return switch (raw.trim()) {
            // Settings aliases are checked first so admin routing never passes them to normalize,
            // which would turn them into ITEMS.
            case ADMIN_SETTINGS, "General", "general", "General settings", "general settings" -> ADMIN_SETTINGS;
            // Every Exchange segment, including Trade and History, collapses to ITEMS in admin;
            // anything unlisted is then resolved by the player mapping.
            case "Market", "market", TRADE, CONTRACTS, "chart", "Chart", "Charts", "charts", "Company", "company", COMPANIES,
                    HISTORY, "Ledger", "ledger" -> ITEMS;
            default -> normalize(raw);
        };
    }
}
