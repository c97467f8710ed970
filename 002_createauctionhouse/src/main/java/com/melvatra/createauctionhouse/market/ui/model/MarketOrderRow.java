/*
 * Immutable row for one buy order, with its unit offer, escrow, ownership and expiry flags and an
 * NBT display stack.
 */
package com.melvatra.createauctionhouse.market.ui.model;

import net.minecraft.nbt.CompoundTag;

public record MarketOrderRow(
    long id,
    String item,
    long qty,
    long unitOfferSpur,
    String buyer,
    boolean own,
    String status,
    long expiresAt,
    boolean expired,
    long escrow,
    CompoundTag displayStack) {}
