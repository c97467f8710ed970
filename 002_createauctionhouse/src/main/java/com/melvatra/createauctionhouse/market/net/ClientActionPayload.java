/*
 * Carries one market action from client to server: a flag for whether it came from the admin side,
 * plus an AdminAction. The codec packs every action field into a single NBT compound. Decoding
 * turns the category and type strings back into enums through their fromWire methods. An
 * unrecognized type name is kept by moving it into the value field.
 */
package com.melvatra.createauctionhouse.market.net;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientActionPayload(boolean admin, AdminAction action) implements CustomPacketPayload {
    public static final Type<ClientActionPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_auction_house", "client_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientActionPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> {
            CompoundTag nbt = new CompoundTag();
            nbt.putBoolean("admin", payload.admin());
            nbt.putString("category", payload.action().category().name());
            nbt.putString("type", payload.action().type().name());
            nbt.putString("target", payload.action().targetId());
            nbt.putString("value", payload.action().value());
            nbt.putLong("long_value", payload.action().longValue());
            nbt.putBoolean("flag", payload.action().flag());
            // The data compound is copied, so the outgoing tag never holds the action's own
            // instance.
            nbt.put("data", payload.action().data().copy());
            buffer.writeNbt(nbt);
        },
        buffer -> {
            // CompoundTag getters return empty strings, zero or false for absent keys, so a tag
            // missing any key still decodes.
            CompoundTag nbt = buffer.readNbt();
            String rawType = nbt.getString("type");
            AdminActionType type = AdminActionType.fromWire(rawType);
            String value = nbt.getString("value");
            // When fromWire yields UNSUPPORTED for a non-blank name, the sent value is discarded
            // and replaced by that raw name, so the server can still see what was asked for; a
            // blank type keeps the sent value.
            if (type == AdminActionType.UNSUPPORTED && !rawType.isBlank()) {
                value = rawType;
            }
            return new ClientActionPayload(nbt.getBoolean("admin"), new AdminAction(
                AdminActionCategory.fromWire(nbt.getString("category")),
                type,
                nbt.getString("target"),
                value,
                nbt.getLong("long_value"),
                nbt.getBoolean("flag"),
                nbt.getCompound("data")
            ));
        }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
