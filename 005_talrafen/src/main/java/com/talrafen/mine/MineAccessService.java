/*
 * Moves players into a tier's mine or onto its south sell rim, and starts a build when a mine is
 * missing and generation is allowed. Entry checks builder state in order: building, not ready,
 * ready. Only the ready case places the player at the mine spawn. The other cases park the player
 * on the rim and queue an automatic teleport for when the build finishes. It also caches one
 * MineRegion per tier, created lazily.
 */
package com.talrafen.mine;

import com.talrafen.TalraFenServices;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.world.DimensionKeys;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class MineAccessService {

    private static final Map<Integer, MineRegion> REGIONS = new ConcurrentHashMap<>();

    private MineAccessService() {
    }

    public static MineRegion regionFor(int tier, MinecraftServer server) {
        return REGIONS.computeIfAbsent(tier, t -> {
            MineDefinition def = MineRegistry.byTier(t)
                .orElseThrow(() -> new IllegalArgumentException("Unknown tier " + t));
            MineLayout layout = new MineLayout(t);
            // Shifting right by 4 floors the coordinate divided by 16, giving the chunk that holds
            // the outer corner; an outer min X of 103 gives chunk X 6.
            ChunkPos originChunk = new ChunkPos(layout.outerMinX() >> 4, layout.outerMinZ() >> 4);
            return new MineRegion(def, Level.OVERWORLD, originChunk, layout.spawnPos());
        });
    }

    public static boolean tryEnter(ServerPlayer player, int tier) {
        MinecraftServer server = player.server;
        ServerLevel level = DimensionKeys.mines(server);
        // Called for its side effect. An unregistered tier throws IllegalArgumentException here,
        // before any teleport or build starts.
        regionFor(tier, server);
        MineLayout layout = new MineLayout(tier);

        if (WorldEditMineBuilder.isBuilding(tier)) {
            queueTeleportOnReady(tier, player.getUUID());
            teleportToSellRim(player, level, layout);
            player.sendSystemMessage(Component.literal(
                "Tier " + tier + " mine is preparing. You will auto-enter when ready."));
            return true;
        }

        if (!WorldEditMineBuilder.isReady(tier)) {
            // Without generation permission the player still lands on the rim, but returning false
            // tells the caller that entry failed.
            if (!TalraFenConfig.canGenerate()) {
                teleportToSellRim(player, level, layout);
                player.sendSystemMessage(Component.literal(
                    "Tier " + tier + " mine is not generated. An admin must run /mine admin enable true and /mine admin generate true."));
                return false;
            }
            WorldEditMineBuilder.start(level, tier, false);
            queueTeleportOnReady(tier, player.getUUID());
            teleportToSellRim(player, level, layout);
            player.sendSystemMessage(Component.literal(
                "Generating Tier " + tier + " mine. You will auto-enter when ready."));
            return true;
        }

        BlockPos spawn = layout.spawnPos();
        // The +0.5 offsets centre the player on the spawn block. Yaw 180 faces north, toward the
        // pit, which lies at lower Z than the spawn.
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 180F, 0F);
        player.sendSystemMessage(Component.literal(
            "Mine ready. Walk north to mine, return south to the oak strip to sell."));
        return true;
    }

    private static void queueTeleportOnReady(int tier, UUID playerId) {
        WorldEditMineBuilder.queueTeleportOnReady(tier, playerId);
    }

    public static boolean forceRebuild(ServerPlayer actor, int tier) {
        if (!TalraFenConfig.canGenerate()) {
            actor.sendSystemMessage(Component.literal(
                "Cannot rebuild — enableTalrafen and generateMines must both be true."));
            return false;
        }
        MinecraftServer server = actor.server;
        ServerLevel level = DimensionKeys.mines(server);
        // This is a forced start. Unlike tryEnter, no teleport-on-ready is queued, so the actor
        // stays on the rim.
        WorldEditMineBuilder.start(level, tier, true);
        MineLayout layout = new MineLayout(tier);
        teleportToSellRim(actor, level, layout);
        return true;
    }

    public static void teleportToSellRim(ServerPlayer player) {
        // Prefers the tier whose outer bounds contain the player. Otherwise it falls back to the
        // profile's rank tier, raised to at least 1.
        int tier = MineGrid.resolveTier(player.level(), player.blockPosition())
            .orElseGet(() -> Math.max(1, TalraFenServices.profiles().getOrCreate(player.getUUID()).rankTier()));
        // Outside the overworld the player goes through the full entry path, which may start a
        // build.
        if (!MineGrid.isOverworld(player.level())) {
            tryEnter(player, tier);
            return;
        }
        MineLayout layout = new MineLayout(tier);
        teleportToSellRim(player, (ServerLevel) player.level(), layout);
    }

    private static void teleportToSellRim(ServerPlayer player, ServerLevel level, MineLayout layout) {
        BlockPos spawn = layout.spawnPos();
        double targetX = spawn.getX() + 0.5;
        double targetY = spawn.getY();
        double targetZ = spawn.getZ() + 0.5;
        // Skips the teleport and the message when the player is already in that level within 1
        // block (squared distance under 1.0), so repeated calls do not spam chat.
        if (player.level() == level && player.position().distanceToSqr(targetX, targetY, targetZ) < 1.0) {
            return;
        }
        player.teleportTo(level, targetX, targetY, targetZ, 180F, 0F);
        player.sendSystemMessage(Component.literal("Teleported to the south sell rim."));
    }

    public static void clearRegions() {
        REGIONS.clear();
    }
}
