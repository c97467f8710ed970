/*
 * Builds and inspects virtual spawner item stacks. A binding is stored as the entity type's
 * registry id in the BOUND_MOB component, and its absence means unbound. fromBlockEntity yields
 * one item that mirrors a placed block. createBreakDrops turns the block's spawner count into
 * stacks of at most 64. canMerge decides whether an item may join a block, and describe builds its
 * display name.
 */
package com.melvatra.mobfarm.spawner;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;
import com.melvatra.mobfarm.component.MobFarmDataComponents;
import com.melvatra.mobfarm.init.MobFarmBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class VirtualSpawnerStack {
    public static final int MAX_STACK_SIZE = 64;

    private VirtualSpawnerStack() {
    }

    public static ItemStack createEmpty() {
        return createEmpty(1);
    }

    /**
     * The count is clamped to 1..64, so 0 becomes 1 and 100 becomes 64. Removing BOUND_MOB makes
     * the result read as empty even if the item carries that component by default.
     */
    public static ItemStack createEmpty(int count) {
        ItemStack stack = new ItemStack(MobFarmBlocks.VIRTUAL_SPAWNER_ITEM.get(), clampStackCount(count));
        stack.remove(MobFarmDataComponents.BOUND_MOB.get());
        return stack;
    }

    public static ItemStack createTyped(EntityType<?> type) {
        return createTyped(type, 1);
    }

    public static ItemStack createTyped(EntityType<?> type, int count) {
        ItemStack stack = createEmpty(count);
        setBoundMob(stack, type);
        return stack;
    }

    /**
     * Always a count of 1, used for comparison rather than as a drop.
     */
    public static ItemStack fromBlockEntity(VirtualSpawnerBlockEntity blockEntity) {
        EntityType<?> type = blockEntity.getBoundMob().orElse(null);
        if (type != null) {
            return createTyped(type);
        }
        return createEmpty();
    }

    /**
     * A count of 0 or less still drops one item. A count of 150 gives stacks of 64, 64 and 22, all
     * carrying the block's binding.
     */
    public static List<ItemStack> createBreakDrops(VirtualSpawnerBlockEntity blockEntity) {
        int remaining = Math.max(1, blockEntity.getSpawnerCount());
        EntityType<?> type = blockEntity.getBoundMob().orElse(null);
        List<ItemStack> drops = new ArrayList<>();
        while (remaining > 0) {
            int chunk = Math.min(MAX_STACK_SIZE, remaining);
            drops.add(type != null ? createTyped(type, chunk) : createEmpty(chunk));
            remaining -= chunk;
        }
        return drops;
    }

    /**
     * Only the presence of the component is checked, not whether its id resolves to a type.
     */
    public static boolean isEmptyType(ItemStack stack) {
        return !stack.has(MobFarmDataComponents.BOUND_MOB.get());
    }

    public static Optional<EntityType<?>> getBoundMob(ItemStack stack) {
        ResourceLocation id = stack.get(MobFarmDataComponents.BOUND_MOB.get());
        if (id == null) {
            return Optional.empty();
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        return type == null ? Optional.empty() : Optional.of(type);
    }

    /**
     * A type with no registry key leaves the stack unbound instead of storing a missing id.
     */
    public static void setBoundMob(ItemStack stack, EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) {
            stack.remove(MobFarmDataComponents.BOUND_MOB.get());
        } else {
            stack.set(MobFarmDataComponents.BOUND_MOB.get(), id);
        }
    }

    /**
     * isSameItem compares only the item, ignoring count and components. Empty plus bound gives
     * different Optionals and returns false. The isPresent guard stops two stacks whose ids both
     * fail to resolve from merging.
     */
    public static boolean canMerge(ItemStack a, ItemStack b) {
        if (!ItemStack.isSameItem(a, b)) {
            return false;
        }
        if (isEmptyType(a) && isEmptyType(b)) {
            return true;
        }
        Optional<EntityType<?>> typeA = getBoundMob(a);
        Optional<EntityType<?>> typeB = getBoundMob(b);
        return typeA.isPresent() && typeA.equals(typeB);
    }

    /**
     * "?" stands in for the mob name when the stored id does not resolve to a type.
     */
    public static Component describe(ItemStack stack) {
        if (isEmptyType(stack)) {
            return Component.translatable("item.mob_farm.virtual_spawner.empty");
        }
        return Component.translatable(
                "item.mob_farm.virtual_spawner.bound",
                getBoundMob(stack)
                        .map(type -> Component.translatable(type.getDescriptionId()))
                        .orElse(Component.literal("?"))
        );
    }

    private static int clampStackCount(int count) {
        return Math.clamp(count, 1, MAX_STACK_SIZE);
    }

    /**
     * Raw registry lookup without the Optional wrapping used by getBoundMob.
     */
    @Nullable
    public static EntityType<?> readBoundMob(ResourceLocation id) {
        return BuiltInRegistries.ENTITY_TYPE.get(id);
    }
}
