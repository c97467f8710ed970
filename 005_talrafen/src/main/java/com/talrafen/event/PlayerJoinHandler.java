/*
 * Handles server start, server stop and player login. Start-up restores persistence, clears the
 * generator's fill flags and places the hub pad. Stop calls TalraFenServices.onServerStopping.
 * Login prepares the player's profile, pickaxe and inventory, routes untouched players into the
 * tier-1 mine, and then sends the mine UI state.
 */
package com.talrafen.event;

import com.talrafen.TalraFenServices;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.mine.MineAccessService;
import com.talrafen.player.PickaxeItemService;
import com.talrafen.player.PrisonProfile;
import com.talrafen.ui.state.MineStateService;
import com.talrafen.world.HubSpawnService;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class PlayerJoinHandler {

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        if (!TalraFenConfig.enabled()) {
            return;
        }
        HubSpawnService.resetPadFlag();
        TalraFenServices.attachPersistence(event.getServer());
        TalraFenServices.mineGenerator().clearFillFlags();
        HubSpawnService.ensureHubPad(event.getServer().overworld());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Unlike the other two handlers, this one does not check TalraFenConfig.enabled(), so the
        // shutdown work runs even when the mod is switched off.
        TalraFenServices.onServerStopping();
        HubSpawnService.resetPadFlag();
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!TalraFenConfig.enabled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PrisonProfile profile = TalraFenServices.profiles().getOrCreate(player.getUUID());
        // getOrCreate may have just made a new profile, so profiles are flagged dirty on every
        // login.
        TalraFenServices.markProfilesDirty();
        PickaxeItemService.syncToPlayer(player, profile);
        InventoryGuard.enforce(player);
        if (shouldSendToTierOneOnFirstSpawn(profile)) {
            // New players are sent straight into the tier-1 mine.
            HubSpawnService.ensureHubPad(player.server.overworld());
            MineAccessService.tryEnter(player, 1);
        }
        MineStateService.sendState(player, false);
    }

    /**
     * True only for an untouched profile: rank tier at most 1, nothing mined or sold, no tutorial
     * progress, and the tutorial not skipped. If any one of these fails, the player stays where
     * they logged in.
     */
    private static boolean shouldSendToTierOneOnFirstSpawn(PrisonProfile profile) {
        return profile.rankTier() <= 1
            && profile.lifetimeBlocksMined() <= 0
            && profile.lifetimeItemsSold() <= 0
            && profile.tutorialStep() <= 0
            && !profile.tutorialSkipped();
    }
}
