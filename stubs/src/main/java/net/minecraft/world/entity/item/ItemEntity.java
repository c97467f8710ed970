// Stand-in for Minecraft's ItemEntity: a dropped stack that falls, ages, despawns after 6000
// ticks, merges with equal stacks nearby and is picked up by players who touch it.
package net.minecraft.world.entity.item;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.EventHooks;

public class ItemEntity extends Entity {
	private static final int LIFETIME = 6000;
	private static final int INFINITE_PICKUP_DELAY = Short.MAX_VALUE;
	private ItemStack item = ItemStack.EMPTY;
	private int age;
	private int pickupDelay;
	private UUID target;
	private UUID thrower;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
		super(type, level);
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
		this(EntityType.ITEM, level);
		setPos(x, y, z);
		setItem(stack);
	}

	public ItemStack getItem() {
		return item;
	}

	public void setItem(ItemStack stack) {
		this.item = stack;
	}

	public void setPickUpDelay(int delay) {
		this.pickupDelay = delay;
	}

	public void setDefaultPickUpDelay() {
		this.pickupDelay = 10;
	}

	public UUID getTarget() {
		return target;
	}

	public void setTarget(UUID target) {
		this.target = target;
	}

	public void setThrower(Entity thrower) {
		this.thrower = thrower == null ? null : thrower.getUUID();
	}

	@Override
	public void tick() {
		if (getItem().isEmpty()) {
			discard();
			return;
		}
		super.tick();
		if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
			pickupDelay--;
		}
		if (!isInWater() && !isInLava()) {
			setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
		}
		this.move(MoverType.SELF, this.getDeltaMovement());
		// Every axis slows by 0.98 here, while vanilla also applies the friction of the block
		// below on the ground and bounces on landing.
		setDeltaMovement(getDeltaMovement().multiply(0.98, 0.98, 0.98));
		if (!level().isClientSide && (tickCount % 2 == 0)) {
			this.mergeWithNeighbours();
		}
		if (age != Short.MIN_VALUE) {
			age++;
		}
		if (!level().isClientSide && age >= LIFETIME) {
			discard();
		}
	}

	private boolean isMergable() {
		return isAlive() && pickupDelay != INFINITE_PICKUP_DELAY && age != Short.MIN_VALUE && age < LIFETIME
				&& item.getCount() < item.getMaxStackSize();
	}

	/** Merges equal stacks within half a block into this one, up to a full stack. */
	private void mergeWithNeighbours() {
		if (!isMergable()) {
			return;
		}
		List<ItemEntity> nearby = level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.5, 0, 0.5),
				other -> other != this && other.isMergable());
		for (ItemEntity other : nearby) {
			// This always pulls the neighbour into this stack and ignores owner targets, while
			// vanilla merges the smaller stack into the larger and requires equal targets.
			if (!ItemStack.isSameItemSameComponents(item, other.item)) {
				continue;
			}
			int moved = Math.min(item.getMaxStackSize() - item.getCount(), other.item.getCount());
			if (moved <= 0) {
				return;
			}
			item.grow(moved);
			other.item.shrink(moved);
			pickupDelay = Math.max(pickupDelay, other.pickupDelay);
			age = Math.min(age, other.age);
			if (other.item.isEmpty()) {
				other.discard();
			}
		}
	}

	/** A listener may allow or deny the pick-up; by default the delay and owner rules apply. */
	public void playerTouch(Player player) {
		if (level().isClientSide) {
			return;
		}
		TriState allow = EventHooks.fireItemPickupPre(this, player).canPickup();
		if (allow.isFalse() || !allow.isTrue() && (pickupDelay != 0 || (target != null && !target.equals(player.getUUID())))) {
			return;
		}
		ItemStack stack = getItem();
		ItemStack original = stack.copy();
		int before = stack.getCount();
		if (player.getInventory().add(stack)) {
			EventHooks.fireItemPickupPost(this, player, original);
			// Unlike vanilla, this awards no picked-up stat and never calls onItemPickup.
			player.take(this, before - stack.getCount());
			if (stack.isEmpty()) {
				discard();
			}
		}
	}

	@Override
	public void move(MoverType type, Vec3 motion) {
		super.move(type, motion);
	}
}
