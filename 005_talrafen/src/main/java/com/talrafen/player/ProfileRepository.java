/*
 * Keeps one PrisonProfile per player id in a concurrent map and creates a profile with a 64-slot
 * backpack on first request. find never creates a profile. all() returns a live view of the stored
 * profiles.
 */
package com.talrafen.player;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ProfileRepository {
    private static final int DEFAULT_BACKPACK_CAPACITY = 64;

    private final Map<UUID, PrisonProfile> profiles = new ConcurrentHashMap<>();

    public PrisonProfile getOrCreate(UUID playerId) {
        // computeIfAbsent on ConcurrentHashMap runs atomically per key, so concurrent first
        // requests for one id get the same profile.
        return profiles.computeIfAbsent(playerId, id -> new PrisonProfile(id, DEFAULT_BACKPACK_CAPACITY));
    }

    public Optional<PrisonProfile> find(UUID playerId) {
        return Optional.ofNullable(profiles.get(playerId));
    }

    public Collection<PrisonProfile> all() {
        return profiles.values();
    }

    public void clear() {
        profiles.clear();
    }
}
