/*
 * Registers, under the coreoptimizer namespace, the integer entity attachments for an item
 * entity's aggregate total and its last recorded visible count; the suppliers resolve only once
 * ATTACHMENT_TYPES is registered. The visible count has no serializer and defaults to -1, so after
 * a reload readers fall back to an estimate.
 */
package com.melvatra.coreoptimizer.item;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ItemAggregateAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "coreoptimizer");

    /**
     * Saved only when positive, so a zero or cleared total is not written.
     */
    public static final Supplier<AttachmentType<Integer>> TOTAL_QUANTITY = ATTACHMENT_TYPES.register(
            "item_total_quantity",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT, quantity -> quantity != null && quantity > 0)
                    .build());

    /** Visible stack quantity last recorded, used to detect quantities taken from the visible stack. */
    public static final Supplier<AttachmentType<Integer>> LAST_VISIBLE_QUANTITY = ATTACHMENT_TYPES.register(
            "item_last_visible_quantity",
            () -> AttachmentType.builder(() -> -1).build());

    private ItemAggregateAttachments() {
    }
}
