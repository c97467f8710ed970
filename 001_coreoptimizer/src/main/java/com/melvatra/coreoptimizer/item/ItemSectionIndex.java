/*
 * Keeps a per-level spatial index of server item entities, bucketed by chunk section and by
 * ItemIdentity, so merge candidates are found without scanning the whole level. An entity is added
 * or moved only when candidates is called for it, and leaves through remove or when a search finds
 * it stale. Each LevelIndex holds weak references in section buckets plus an id-to-location map
 * for finding an entity's entry. Levels are held weakly so an unloaded level's index can be
 * collected.
 */
package com.melvatra.coreoptimizer.item;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;

public final class ItemSectionIndex {
    private static final Map<ServerLevel, LevelIndex> LEVELS = new WeakHashMap<>();

    private ItemSectionIndex() {
    }

    public static void initialize() {
    }

    // Returns a mutable list; callers sort it in place.
    public static List<ItemEntity> candidates(ItemEntity item, double radius) {
        // Client levels are not indexed.
        if (!(item.level() instanceof ServerLevel level)) return new ArrayList<>();
        LevelIndex index = LEVELS.computeIfAbsent(level, ignored -> new LevelIndex());
        // Registering first keeps the origin's own entry current even when no search follows.
        index.register(item);
        if (radius <= 0.0D) return new ArrayList<>();
        return index.find(item, radius);
    }

    public static void remove(ItemEntity item) {
        if (!(item.level() instanceof ServerLevel level)) return;
        LevelIndex index = LEVELS.get(level);
        if (index != null) index.remove(item);
    }

    private static final class LevelIndex {
        /**
         * Section key to identity to weak references; entries linger until a search or removal
         * prunes them.
         */
        private final Map<Long, Map<ItemIdentity, List<WeakReference<ItemEntity>>>> sections = new HashMap<>();
        /**
         * Entity id to the bucket holding it, so a moved or changed entity can be taken out of its
         * old bucket.
         */
        private final Map<Integer, IndexedLocation> locations = new HashMap<>();

        private void register(ItemEntity entity) {
            if (!entity.isAlive() || entity.getItem().isEmpty()) {
                remove(entity);
                return;
            }
            long section = SectionPos.asLong(
                    SectionPos.blockToSectionCoord(entity.getBlockX()),
                    SectionPos.blockToSectionCoord(entity.getBlockY()),
                    SectionPos.blockToSectionCoord(entity.getBlockZ()));
            ItemIdentity identity = new ItemIdentity(entity.getItem());
            IndexedLocation previous = locations.get(entity.getId());
            // Same section and identity means the entity is already in the right bucket; adding
            // again would duplicate it.
            if (previous != null && previous.section == section && previous.identity.equals(identity)) return;
            if (previous != null) removeFromBucket(entity.getId(), previous);
            sections.computeIfAbsent(section, ignored -> new HashMap<>())
                    .computeIfAbsent(identity, ignored -> new ArrayList<>())
                    .add(new WeakReference<>(entity));
            locations.put(entity.getId(), new IndexedLocation(section, identity));
        }

        private List<ItemEntity> find(ItemEntity origin, double radius) {
            ItemIdentity identity = new ItemIdentity(origin.getItem());
            // Example: x 15.5 with radius 1 spans blocks 14 to 16, so sections 0 and 1 are scanned
            // on that axis.
            int minX = SectionPos.blockToSectionCoord((int) Math.floor(origin.getX() - radius));
            int maxX = SectionPos.blockToSectionCoord((int) Math.floor(origin.getX() + radius));
            int minY = SectionPos.blockToSectionCoord((int) Math.floor(origin.getY() - radius));
            int maxY = SectionPos.blockToSectionCoord((int) Math.floor(origin.getY() + radius));
            int minZ = SectionPos.blockToSectionCoord((int) Math.floor(origin.getZ() - radius));
            int maxZ = SectionPos.blockToSectionCoord((int) Math.floor(origin.getZ() + radius));
            double radiusSquared = radius * radius;
            List<ItemEntity> result = new ArrayList<>();
            for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
                Map<ItemIdentity, List<WeakReference<ItemEntity>>> byIdentity = sections.get(SectionPos.asLong(x, y, z));
                if (byIdentity == null) continue;
                List<WeakReference<ItemEntity>> bucket = byIdentity.get(identity);
                if (bucket == null) continue;
                var iterator = bucket.iterator();
                boolean collectedFound = false;
                while (iterator.hasNext()) {
                    ItemEntity candidate = iterator.next().get();
                    // Dead or emptied entities are unlinked on sight along with their location
                    // entry.
                    if (candidate == null || !candidate.isAlive() || candidate.getItem().isEmpty()) {
                        iterator.remove();
                        if (candidate != null) locations.remove(candidate.getId());
                        else collectedFound = true;
                        continue;
                    }
                    // The section cube over-covers the sphere, so the exact squared distance
                    // decides.
                    if (candidate != origin && origin.distanceToSqr(candidate) <= radiusSquared) result.add(candidate);
                }
                // A collected reference no longer yields its id, so its location entry is found by
                // matching this section and identity with no live match left in the bucket.
                if (collectedFound) {
                    IndexedLocation here = new IndexedLocation(SectionPos.asLong(x, y, z), identity);
                    locations.entrySet().removeIf(entry -> entry.getValue().equals(here) && !containsId(bucket, entry.getKey()));
                }
            }
            return result;
        }

        /**
         * Linear scan; a bucket holds only entities of one identity in one section.
         */
        private static boolean containsId(List<WeakReference<ItemEntity>> bucket, int entityId) {
            for (WeakReference<ItemEntity> reference : bucket) {
                ItemEntity entity = reference.get();
                if (entity != null && entity.getId() == entityId) return true;
            }
            return false;
        }

        private void remove(ItemEntity entity) {
            IndexedLocation previous = locations.remove(entity.getId());
            if (previous != null) removeFromBucket(entity.getId(), previous);
        }

        private void removeFromBucket(int entityId, IndexedLocation location) {
            Map<ItemIdentity, List<WeakReference<ItemEntity>>> byIdentity = sections.get(location.section);
            if (byIdentity == null) return;
            List<WeakReference<ItemEntity>> bucket = byIdentity.get(location.identity);
            if (bucket == null) return;
            // Also drops collected references met along the way.
            bucket.removeIf(reference -> {
                ItemEntity entity = reference.get();
                return entity == null || entity.getId() == entityId;
            });
            // Empty buckets and sections are pruned so the maps do not keep abandoned keys.
            if (bucket.isEmpty()) byIdentity.remove(location.identity);
            if (byIdentity.isEmpty()) sections.remove(location.section);
        }
    }

    /**
     * Record equality compares section and identity, which the stale-location sweep relies on.
     */
    private record IndexedLocation(long section, ItemIdentity identity) {
    }
}
