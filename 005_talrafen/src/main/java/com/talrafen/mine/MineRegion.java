/*
 * Holds one tier's definition, dimension, origin chunk and entry position, and tests chunks
 * against a fixed 5-by-5 chunk square starting at the origin chunk.
 */
package com.talrafen.mine;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class MineRegion {
    private final MineDefinition definition;
    private final ResourceKey<Level> dimension;
    private final ChunkPos originChunk;
    private final BlockPos entryPos;

    public MineRegion(MineDefinition definition, ResourceKey<Level> dimension, ChunkPos originChunk, BlockPos entryPos) {
        this.definition = definition;
        this.dimension = dimension;
        this.originChunk = originChunk;
        this.entryPos = entryPos;
    }

    public MineDefinition definition() {
        return definition;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public ChunkPos originChunk() {
        return originChunk;
    }

    public BlockPos entryPos() {
        return entryPos;
    }

    public boolean containsChunk(ChunkPos pos) {
        int size = 5;
        // Lower bounds are inclusive and upper bounds exclusive: origin chunk (6, 0) covers chunk
        // X 6 to 10 and Z 0 to 4.
        return pos.x >= originChunk.x && pos.x < originChunk.x + size
            && pos.z >= originChunk.z && pos.z < originChunk.z + size;
    }
}
