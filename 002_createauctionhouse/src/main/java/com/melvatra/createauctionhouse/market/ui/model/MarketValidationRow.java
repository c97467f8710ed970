package com.melvatra.createauctionhouse.market.ui.model;

/**
 * One validation message tied to a field, with its severity given as text.
 */
public record MarketValidationRow(String severity, String field, String message) {}
