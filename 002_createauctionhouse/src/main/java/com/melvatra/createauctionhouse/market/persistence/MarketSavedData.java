package com.melvatra.createauctionhouse.market.persistence;

import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.service.PriceMillsMigration;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-level saved data holding the market state, stored once for the whole server on the
 * overworld.
 */
public final class MarketSavedData extends SavedData {
    private static final String DATA_NAME = "create_auction_house_market";
    private final MarketWorldState state;

    public MarketSavedData() {
        this(new MarketWorldState());
        // A new world runs the unit pass a load would run, so prices entered before its first
        // save are not scaled up a second time when it loads back.
        PriceMillsMigration.applyMicroMillsUpgradeIfNeeded(state);
    }

    public MarketSavedData(MarketWorldState state) {
        this.state = state;
    }

    public MarketWorldState state() {
        return state;
    }

    /**
     * Creates empty state the first time; later calls return the instance already loaded under
     * DATA_NAME.
     */
    public static MarketSavedData get(MinecraftServer server) {
        var storage = server.overworld().getDataStorage();
        return storage.computeIfAbsent(new Factory<>(
            MarketSavedData::new,
            (tag, registries) -> new MarketSavedData(MarketNbtCodec.decode(tag)),
            null
        ), DATA_NAME);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The passed tag is ignored; a fresh tag from the codec is returned.
        return MarketNbtCodec.encode(state);
    }

}
