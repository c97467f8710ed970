/*
 * Keeps per-tier mine progress (a ready flag plus broken and total block counts) in the
 * overworld's data storage, so it survives restarts. The stored map is read from and written to a
 * "tiers" list of compounds. Changes go through put, which marks the data dirty so the next world
 * save writes it. syncFromRuntime copies a tier's counts from MineDepletionTracker into the map,
 * and applyToRuntime pushes every stored tier back into that tracker.
 */
package com.talrafen.persistence;

import com.talrafen.mine.MineDepletionTracker;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class MinePlotSavedData extends SavedData {
    private static final String DATA_NAME = "talrafen_mine_plots";

    public record TierState(boolean ready, long broken, long total) {}

    private final Map<Integer, TierState> byTier = new HashMap<>();

    public static MinePlotSavedData get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // computeIfAbsent returns the instance the storage already holds; otherwise it loads one
        // from the saved tag through load, or builds an empty one when nothing is saved.
        return storage.computeIfAbsent(new SavedData.Factory<>(MinePlotSavedData::new, (tag, provider) -> load(tag), null), DATA_NAME);
    }

    private static MinePlotSavedData load(CompoundTag tag) {
        MinePlotSavedData data = new MinePlotSavedData();
        ListTag list = tag.getList("tiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int tier = entry.getInt("tier");
            data.byTier.put(tier, new TierState(
                    entry.getBoolean("ready"),
                    Math.max(0L, entry.getLong("broken")),
                    Math.max(0L, entry.getLong("total"))
            ));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Map.Entry<Integer, TierState> entry : byTier.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putInt("tier", entry.getKey());
            row.putBoolean("ready", entry.getValue().ready());
            row.putLong("broken", entry.getValue().broken());
            row.putLong("total", entry.getValue().total());
            list.add(row);
        }
        tag.put("tiers", list);
        return tag;
    }

    public TierState get(int tier) {
        // An unknown tier gets a fresh not-ready, zero-count state that is not stored, so reading
        // never marks the data dirty.
        return byTier.getOrDefault(tier, new TierState(false, 0L, 0L));
    }

    public void put(int tier, TierState state) {
        byTier.put(tier, state);
        setDirty();
    }

    public void markReady(int tier, long total) {
        // Broken resets to 0 and total is floored at 1, so markReady(t, 0) stores total 1.
        put(tier, new TierState(true, 0L, Math.max(1L, total)));
    }

    public void syncFromRuntime(int tier) {
        put(tier, new TierState(true, MineDepletionTracker.broken(tier), Math.max(1L, MineDepletionTracker.total(tier))));
    }

    public void applyToRuntime() {
        for (Map.Entry<Integer, TierState> entry : byTier.entrySet()) {
            int tier = entry.getKey();
            TierState state = entry.getValue();
            // Only positive values are pushed, so a stored zero leaves the tracker's current value
            // for that tier unchanged.
            if (state.total() > 0L) {
                MineDepletionTracker.ensureTotalForTier(tier, state.total());
            }
            if (state.broken() > 0L) {
                MineDepletionTracker.setBroken(tier, state.broken());
            }
        }
    }
}
