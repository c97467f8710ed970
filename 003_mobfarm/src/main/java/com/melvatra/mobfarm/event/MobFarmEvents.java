/*
 * Hooks the virtual spawner into NeoForge: every virtual spawner block entity exposes its output
 * handler as its item-handler capability, and right-clicks on living entities are routed into the
 * binding logic. registerCapabilities handles a mod-bus event, while registerGameBus must be given
 * the game bus. Both interaction listeners act only on the server. When
 * VirtualSpawnerBinding.tryBind succeeds, they cancel the event with a SUCCESS result, so later
 * handlers and the vanilla interaction are skipped.
 */
package com.melvatra.mobfarm.event;

import com.melvatra.mobfarm.init.MobFarmBlockEntities;
import com.melvatra.mobfarm.spawner.VirtualSpawnerBinding;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class MobFarmEvents {
    private MobFarmEvents() {
    }

    /**
     * The lambda ignores the side, so every direction, null included, gets the same output
     * handler.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                MobFarmBlockEntities.VIRTUAL_SPAWNER.get(),
                (be, direction) -> be.getOutputHandler()
        );
    }

    public static void registerGameBus(IEventBus gameBus) {
        // Both entity-interact variants are hooked with the same logic. A repeat call for an
        // already bound target stops at the isRemoved check, because the first bind discards the
        // entity.
        gameBus.addListener(EventPriority.HIGHEST, MobFarmEvents::onEntityInteractSpecific);
        gameBus.addListener(EventPriority.HIGHEST, MobFarmEvents::onEntityInteract);
    }

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Client calls return here before the ServerPlayer pattern check.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        if (VirtualSpawnerBinding.tryBind(player, event.getHand(), target)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        if (VirtualSpawnerBinding.tryBind(player, event.getHand(), target)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
