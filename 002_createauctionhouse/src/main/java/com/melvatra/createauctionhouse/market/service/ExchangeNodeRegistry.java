/*
 * Keeps, for each running server, a list of exchange node locations for each owner UUID. Nodes are
 * added on register, removed on unregister and read back as snapshots. The outer map holds servers
 * weakly, so a server's entries can be dropped once nothing else references it. Each owner list is
 * locked while it is read or changed.
 */
package com.melvatra.createauctionhouse.market.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class ExchangeNodeRegistry {
    /**
     * key() writes the dimension id, a '|', then the position packed into a long. parse splits at
     * the first '|' to reverse this and returns null for null, blank or separator-less text; a
     * malformed number still throws NumberFormatException.
     */
    public record NodeRef(ResourceKey<Level> dimension, BlockPos pos) {
        public String key() {
            return dimension.location() + "|" + pos.asLong();
        }

        public static NodeRef parse(String key) {
            if (key == null || key.isBlank() || !key.contains("|")) {
                return null;
            }
            int sep = key.indexOf('|');
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(key.substring(0, sep)));
            BlockPos pos = BlockPos.of(Long.parseLong(key.substring(sep + 1)));
            return new NodeRef(dim, pos);
        }
    }

    private static final Map<MinecraftServer, Map<UUID, List<NodeRef>>> BY_SERVER =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ExchangeNodeRegistry() {
    }

    public static void register(MinecraftServer server, UUID owner, ResourceKey<Level> dimension, BlockPos pos) {
        if (owner == null || dimension == null || pos == null) {
            return;
        }
        // immutable() keeps a mutable position passed in from changing the stored reference later.
        NodeRef ref = new NodeRef(dimension, pos.immutable());
        List<NodeRef> list = map(server).computeIfAbsent(owner, ignored -> new ArrayList<>());
        synchronized (list) {
            // An entry with the same dimension and position is not added again, so registering the
            // same node twice leaves one entry.
            boolean exists = list.stream().anyMatch(r -> r.pos.equals(ref.pos) && r.dimension.equals(ref.dimension));
            if (!exists) {
                list.add(ref);
            }
        }
    }

    public static void unregister(MinecraftServer server, UUID owner, ResourceKey<Level> dimension, BlockPos pos) {
        if (owner == null) {
            return;
        }
        List<NodeRef> list = map(server).get(owner);
        if (list == null) {
            return;
        }
        synchronized (list) {
            // A null dimension removes this position in every dimension. The owner's entry is
            // dropped once its list is empty.
            list.removeIf(r -> r.pos.equals(pos) && (dimension == null || r.dimension.equals(dimension)));
            if (list.isEmpty()) {
                map(server).remove(owner);
            }
        }
    }

    public static List<NodeRef> nodes(MinecraftServer server, UUID owner) {
        List<NodeRef> list = map(server).get(owner);
        if (list == null) {
            return List.of();
        }
        synchronized (list) {
            // Returns an unmodifiable copy taken under the list lock, so callers can iterate it
            // while other threads register or unregister.
            return List.copyOf(list);
        }
    }

    private static Map<UUID, List<NodeRef>> map(MinecraftServer server) {
        // Creates the per-server owner map on first use. Reads also do this, so calling nodes()
        // for an unseen server adds an empty map.
        return BY_SERVER.computeIfAbsent(server, s -> new ConcurrentHashMap<>());
    }
}
