/*
 * Server-side handling of a player using a spawner item on a placed virtual spawner. tryMerge
 * folds one item into the block's spawner count when both carry the same binding; openMenu opens
 * the block's menu for a server player. Client calls return early, and tryMerge reports true
 * there.
 */
package com.melvatra.mobfarm.spawner;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class VirtualSpawnerInteractions {
    private VirtualSpawnerInteractions() {
    }

    public static boolean tryMerge(Level level, Player player, VirtualSpawnerBlockEntity spawner, BlockState state, ItemStack stack) {
        if (level.isClientSide()) {
            return true;
        }
        // The block is viewed as a single item so canMerge can compare bindings: empty merges with
        // empty, and a mob merges only with the same mob.
        if (!VirtualSpawnerStack.canMerge(VirtualSpawnerStack.fromBlockEntity(spawner), stack)) {
            player.displayClientMessage(Component.translatable("block.mob_farm.virtual_spawner.merge.fail"), true);
            return false;
        }
        // The block entity can still refuse. In that case nothing is consumed and no message is
        // shown.
        if (!spawner.tryMergeFromItem(stack)) {
            return false;
        }
        // Exactly one item is used per merge, whatever the held count; creative players keep it.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // setChanged marks the block entity for saving, and sendBlockUpdated with UPDATE_ALL
        // pushes the new state to clients and notifies neighbours.
        spawner.setChanged();
        level.sendBlockUpdated(spawner.getBlockPos(), state, state, Block.UPDATE_ALL);
        player.displayClientMessage(
                Component.translatable("block.mob_farm.virtual_spawner.merge.success", spawner.getSpawnerCount()),
                true
        );
        return true;
    }

    public static void openMenu(Level level, Player player, VirtualSpawnerBlockEntity spawner) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            spawner.openMenu(serverPlayer);
        }
    }
}
