/*
 * Loads per-mob drop tables from mob_drops.json in the config directory. If the file is missing,
 * the embedded default is copied there first. If it cannot be read or parsed, the embedded default
 * is used directly. The raw definitions are normalized into an unmodifiable snapshot held in a
 * static field, which reload swaps wholesale. rollDrop scans for fire next to the farm once per
 * call. It then filters the drops so fire-only entries apply only near fire, and raw items with a
 * cooked counterpart are dropped near fire. Finally it makes one weighted pick and rolls a count.
 */
package com.melvatra.mobfarm.config;

import com.melvatra.mobfarm.MobFarmMod;
import com.melvatra.mobfarm.production.MobProductionTables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;

public final class MobDropRegistry {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type ROOT_TYPE = new TypeToken<RootFile>() { }.getType();

    /**
     * Built during class initialization; volatile so a snapshot swapped in by reload is seen by
     * other threads, which always read one complete registry.
     */
    private static volatile MobDropRegistry INSTANCE = load();

    private final int productionCycleTicks;
    private final Map<ResourceLocation, List<ResolvedDrop>> dropsByMob;

    private MobDropRegistry(int productionCycleTicks, Map<ResourceLocation, List<ResolvedDrop>> dropsByMob) {
        this.productionCycleTicks = productionCycleTicks;
        this.dropsByMob = dropsByMob;
    }

    public static MobDropRegistry get() {
        return INSTANCE;
    }

    public static void reload() {
        INSTANCE = load();
    }

    public int productionCycleTicks() {
        return this.productionCycleTicks;
    }

    /**
     * True only for mobs with at least one resolved drop, because fromFile leaves out mobs whose
     * drop list ends up empty.
     */
    public boolean isAllowedMob(EntityType<?> type) {
        ResourceLocation id = EntityType.getKey(type);
        return id != null && this.dropsByMob.containsKey(id);
    }

    public Optional<ItemStack> rollDrop(EntityType<?> type, ServerLevel level, BlockPos farmPos, RandomSource random) {
        ResourceLocation id = EntityType.getKey(type);
        if (id == null) {
            return Optional.empty();
        }
        List<ResolvedDrop> drops = this.dropsByMob.get(id);
        if (drops == null || drops.isEmpty()) {
            return Optional.empty();
        }

        // With fire nearby, cooked_ entries become eligible and their raw counterparts drop out:
        // drops beef and cooked_beef (if_on_fire) yield only beef without fire, only cooked_beef
        // with it.
        boolean fire = hasFireNearby(level, farmPos);
        List<ResolvedDrop> eligible = new ArrayList<>();
        int weightSum = 0;
        for (ResolvedDrop d : drops) {
            if (d.ifOnFire() && !fire) {
                continue;
            }
            if (!d.ifOnFire() && fire && d.suppressedByCookedVariant(drops)) {
                continue;
            }
            eligible.add(d);
            weightSum += d.weight();
        }
        // Weights are at least 1 after fromFile, so this mostly catches an empty eligible list; it
        // also stops nextInt from getting a non-positive bound if the sum overflowed.
        if (eligible.isEmpty() || weightSum <= 0) {
            return Optional.empty();
        }

        // Walks cumulative weights: with weights 3 and 1 the sum is 4, rolls 0 to 2 pick the first
        // entry and roll 3 picks the second.
        int roll = random.nextInt(weightSum);
        for (ResolvedDrop d : eligible) {
            roll -= d.weight();
            if (roll < 0) {
                // Count is uniform over min..max inclusive: min 1, max 3 gives nextInt(3) of 0 to
                // 2, so 1 to 3.
                int count = d.min() + (d.max() > d.min() ? random.nextInt(d.max() - d.min() + 1) : 0);
                // A min of 0 lets a picked entry produce nothing, which acts as a chance to drop
                // no item.
                if (count <= 0) {
                    return Optional.empty();
                }
                return Optional.of(new ItemStack(d.item(), count));
            }
        }
        return Optional.empty();
    }

    /**
     * Scans the 27 positions of the 3x3x3 cube centered on the farm, including the farm's own
     * position.
     */
    private static boolean hasFireNearby(Level level, BlockPos farmPos) {
        for (BlockPos p : BlockPos.betweenClosed(farmPos.offset(-1, -1, -1), farmPos.offset(1, 1, 1))) {
            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE) || s.is(Blocks.LAVA)
                    || s.is(Blocks.CAMPFIRE) || s.is(Blocks.SOUL_CAMPFIRE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: the directory must exist before the default is copied, and a file that parses
     * to null, such as an empty one, falls through to the embedded default without being
     * overwritten.
     */
    private static MobDropRegistry load() {
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("mob_farm");
        Path configFile = configDir.resolve("mob_drops.json");
        try {
            Files.createDirectories(configDir);
            if (!Files.exists(configFile)) {
                copyDefaultConfig(configFile);
            }
            try (Reader reader = Files.newBufferedReader(configFile)) {
                RootFile parsed = GSON.fromJson(reader, ROOT_TYPE);
                if (parsed != null) {
                    return fromFile(parsed);
                }
            }
        } catch (IOException | JsonParseException ex) {
            // I/O errors and malformed JSON are both caught here.
            MobFarmMod.LOGGER.error("Failed to load mob_drops.json, using built-in defaults", ex);
        }
        return fromFile(readDefaultFromJar());
    }

    /**
     * Copies the embedded resource byte for byte when present; otherwise writes the serialized
     * fallback root, which has the default cycle and no mobs.
     */
    private static void copyDefaultConfig(Path target) throws IOException {
        try (InputStream in = MobDropRegistry.class.getResourceAsStream("/defaultconfigs/mob_farm/mob_drops.json")) {
            if (in != null) {
                Files.write(target, in.readAllBytes());
                return;
            }
        }
        String json = GSON.toJson(readDefaultFromJar());
        Files.writeString(target, json);
    }

    /**
     * Never returns null: without a readable embedded file the registry gets an empty root, so no
     * mob is allowed and nothing drops.
     */
    private static RootFile readDefaultFromJar() {
        try (InputStream in = MobDropRegistry.class.getResourceAsStream("/defaultconfigs/mob_farm/mob_drops.json")) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in)) {
                    RootFile parsed = GSON.fromJson(reader, ROOT_TYPE);
                    if (parsed != null) {
                        return parsed;
                    }
                }
            }
        } catch (IOException ex) {
            MobFarmMod.LOGGER.warn("Could not read embedded mob_drops.json", ex);
        }
        RootFile empty = new RootFile();
        empty.productionCycleTicks = MobProductionTables.DEFAULT_CYCLE_TICKS;
        empty.mobs = Collections.emptyMap();
        return empty;
    }

    private static MobDropRegistry fromFile(RootFile root) {
        // A zero or negative cycle from the file falls back to the default tick count.
        int cycle = root.productionCycleTicks > 0 ? root.productionCycleTicks : MobProductionTables.DEFAULT_CYCLE_TICKS;
        Map<ResourceLocation, List<ResolvedDrop>> map = new LinkedHashMap<>();
        if (root.mobs != null) {
            for (Map.Entry<String, MobEntry> e : root.mobs.entrySet()) {
                ResourceLocation mobId = ResourceLocation.tryParse(e.getKey());
                // Malformed mob ids and entries with a null value or null drops list are skipped
                // rather than failing the whole load.
                if (mobId == null || e.getValue() == null || e.getValue().drops == null) {
                    continue;
                }
                List<ResolvedDrop> resolved = new ArrayList<>();
                for (MobDropDefinition def : e.getValue().drops) {
                    var item = def.resolveItem();
                    if (item == null) {
                        continue;
                    }
                    // Normalizes bounds: min -2, max 1, weight 0 become 0, 1, 1; min 5, max 2
                    // becomes max 5.
                    int min = Math.max(0, def.min);
                    int max = Math.max(min, def.max);
                    int weight = Math.max(1, def.weight);
                    resolved.add(new ResolvedDrop(item, min, max, weight, def.ifOnFire));
                }
                if (!resolved.isEmpty()) {
                    map.put(mobId, List.copyOf(resolved));
                }
            }
        }
        // The copied map is unmodifiable and, unlike the LinkedHashMap, has no fixed iteration
        // order; lookups by id do not need one.
        return new MobDropRegistry(cycle, Map.copyOf(map));
    }

    private record ResolvedDrop(Item item, int min, int max, int weight, boolean ifOnFire) {
        /**
         * Matches only item paths, ignoring namespaces: a non-fire chicken entry is suppressed by
         * any fire-only entry whose path is cooked_chicken, whatever its namespace.
         */
        boolean suppressedByCookedVariant(List<ResolvedDrop> all) {
            if (ifOnFire) {
                return false;
            }
            ResourceLocation rawId = BuiltInRegistries.ITEM.getKey(item);
            if (rawId == null) {
                return false;
            }
            String rawPath = rawId.getPath();
            for (ResolvedDrop other : all) {
                if (!other.ifOnFire()) {
                    continue;
                }
                ResourceLocation cookedId = BuiltInRegistries.ITEM.getKey(other.item());
                if (cookedId == null) {
                    continue;
                }
                String cookedPath = cookedId.getPath();
                if (!cookedPath.startsWith("cooked_")) {
                    continue;
                }
                String cookedTail = cookedPath.substring("cooked_".length());
                if (cookedTail.equals(rawPath)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Gson keeps these initializers for keys absent from the JSON; an explicit null for mobs is
     * handled in fromFile.
     */
    private static final class RootFile {
        int productionCycleTicks = MobProductionTables.DEFAULT_CYCLE_TICKS;
        Map<String, MobEntry> mobs = Map.of();
    }

    private static final class MobEntry {
        List<MobDropDefinition> drops = List.of();
    }
}
