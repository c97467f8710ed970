/*
 * Immutable row for one mailbox entry holding items or money, with claim status, the owning player
 * and an NBT display stack.
 */
package com.melvatra.createauctionhouse.market.ui.model;

import net.minecraft.nbt.CompoundTag;

public record MarketMailboxRow(
    long id,
    String type,
    String item,
    long qty,
    long moneySpur,
    String source,
    String status,
    long createdAt,
    boolean claimable,
    String playerId,
    String playerName,
    CompoundTag displayStack) {}
