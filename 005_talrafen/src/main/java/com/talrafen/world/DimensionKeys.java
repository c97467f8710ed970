package com.talrafen.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class DimensionKeys {
    /** Hub uses the normal overworld. */
    public static final ResourceKey<Level> HUB = Level.OVERWORLD;

    private DimensionKeys() {}

    public static ServerLevel hub(MinecraftServer server) {
        return server.overworld();
    }

    /** Mines live in the same world as the hub. */
    public static ServerLevel mines(MinecraftServer server) {
        // Returns the same level as hub(), so callers that compare the hub and mine levels always
        // get the same instance.
        return server.overworld();
    }
}
