/*
 * Describes one admin action offered to the UI: its label, enabled state with a reason, and a
 * destructive flag.
 */
package com.melvatra.createauctionhouse.market.domain;

public record AdminActionOption(
    String id,
    String label,
    AdminActionCategory category,
    AdminActionType type,
    String targetId,
    String value,
    long longValue,
    boolean enabled,
    String disabledReason,
    boolean destructive
) {}
