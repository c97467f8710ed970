/*
 * Immutable row for one sell listing, with ownership and expiry flags and an NBT tag describing
 * the displayed stack.
 */
package com.melvatra.createauctionhouse.market.ui.model;

import net.minecraft.nbt.CompoundTag;

public record MarketListingRow(
    long id,
    String item,
    long qty,
    long unitPriceSpur,
    String seller,
    boolean own,
    String status,
    long expiresAt,
    boolean expired,
    CompoundTag displayStack) {}
