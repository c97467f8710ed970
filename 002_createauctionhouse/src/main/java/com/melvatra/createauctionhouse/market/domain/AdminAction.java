/*
 * Holds one admin request: category, type, target, generic value slots, and extra NBT data.
 */
package com.melvatra.createauctionhouse.market.domain;

import net.minecraft.nbt.CompoundTag;

public record AdminAction(
    AdminActionCategory category,
    AdminActionType type,
    String targetId,
    String value,
    long longValue,
    boolean flag,
    CompoundTag data
) {}
