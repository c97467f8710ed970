/*
 * Turns an empty virtual spawner held by a player into one bound to the living mob they clicked,
 * removing that mob. The boolean overload does the work. The InteractionResult overload adapts it
 * for item-use callers. Checks run in order: held item type, emptiness, live non-player target,
 * serializable type, then producibility per the drop registry. Only after all pass is the bound
 * stack created, the target discarded and the item handed out.
 */
package com.melvatra.mobfarm.spawner;

import com.melvatra.mobfarm.init.MobFarmBlocks;
import com.melvatra.mobfarm.item.VirtualSpawnerItem;
import com.melvatra.mobfarm.production.MobProductionTables;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.GameEvent;

public final class VirtualSpawnerBinding {
    private VirtualSpawnerBinding() {
    }

    /**
     * The client answers SUCCESS without checking anything, leaving the real decision to the
     * server.
     */
    public static InteractionResult tryBind(Player player, InteractionHand hand, LivingEntity target) {
        if (player.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        return tryBind(serverPlayer, hand, target) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    public static boolean tryBind(ServerPlayer player, InteractionHand hand, LivingEntity target) {
        ItemStack held = player.getItemInHand(hand);
        if (!(held.getItem() instanceof VirtualSpawnerItem)) {
            return false;
        }
        // An already bound stack cannot be rebound; the player gets an action-bar message.
        if (!VirtualSpawnerStack.isEmptyType(held)) {
            player.displayClientMessage(Component.translatable("item.mob_farm.virtual_spawner.bind.not_empty"), true);
            return false;
        }
        // Dead, removed and player targets are refused silently.
        if (!target.isAlive() || target.isRemoved() || target instanceof Player) {
            return false;
        }
        if (!target.getType().canSerialize()) {
            return false;
        }

        EntityType<?> type = target.getType();
        if (!MobProductionTables.isProducible(type)) {
            player.displayClientMessage(Component.translatable("item.mob_farm.virtual_spawner.bind.invalid_mob"), true);
            return false;
        }

        ItemStack bound = VirtualSpawnerStack.createTyped(type);
        // discard removes the entity without killing it, so it produces no death drops.
        target.discard();

        // Survival with count 1 swaps the bound item into the hand. With count 3, the held stack
        // shrinks to 2 and the bound item goes to the inventory, or is dropped at the player if
        // full. Creative leaves the held stack untouched and only adds the bound item.
        if (!player.getAbilities().instabuild) {
            if (held.getCount() == 1) {
                player.setItemInHand(hand, bound);
            } else {
                held.shrink(1);
                if (!player.getInventory().add(bound)) {
                    player.drop(bound, false);
                }
            }
        } else if (!player.getInventory().add(bound)) {
            player.drop(bound, false);
        }

        player.displayClientMessage(
                Component.translatable("item.mob_farm.virtual_spawner.bind.success", Component.translatable(type.getDescriptionId())),
                true
        );
        // Counts as one use of the spawner item and emits an entity-interact game event at the
        // mob's former position.
        player.awardStat(Stats.ITEM_USED.get(MobFarmBlocks.VIRTUAL_SPAWNER_ITEM.get()));
        player.level().gameEvent(player, GameEvent.ENTITY_INTERACT, target.blockPosition());
        return true;
    }
}
