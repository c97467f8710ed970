// Stand-in for Minecraft's Player: a profile, an inventory, hands, statistics and messages.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	private final GameProfile gameProfile;
	private final Inventory inventory = new Inventory(this);
	private final Abilities abilities = new Abilities();
	private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
	/** The menu open when no other is, and the menu open now. */
	public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(this);
	public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;
	private final Map<Stat<?>, Integer> stats = new HashMap<>();
	private boolean shiftKeyDown;

	protected Player(Level level, GameProfile profile) {
		super(EntityType.PLAYER, level);
		this.gameProfile = profile;
		this.uuid = profile.getId();
	}

	public GameProfile getGameProfile() {
		return gameProfile;
	}

	@Override
	public Component getName() {
		return Component.literal(gameProfile.getName());
	}

	public Inventory getInventory() {
		return inventory;
	}

	public net.minecraft.world.food.FoodData getFoodData() {
		return foodData;
	}

	/** One tick of the player, with the player tick events around it. */
	@Override
	public void tick() {
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
		super.tick();
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
	}

	public Abilities getAbilities() {
		return abilities;
	}

	public boolean isCreative() {
		return abilities.instabuild;
	}

	public ItemStack getItemInHand(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		if (hand == InteractionHand.MAIN_HAND) {
			inventory.items.set(inventory.selected, stack);
		} else {
			inventory.offhand.set(0, stack);
		}
	}

	public ItemStack getMainHandItem() {
		return getItemInHand(InteractionHand.MAIN_HAND);
	}

	public ItemStack getOffhandItem() {
		return getItemInHand(InteractionHand.OFF_HAND);
	}

	public void setShiftKeyDown(boolean down) {
		this.shiftKeyDown = down;
	}

	public boolean isSecondaryUseActive() {
		return shiftKeyDown;
	}

	public void awardStat(Stat<?> stat) {
		awardStat(stat, 1);
	}

	public void awardStat(Stat<?> stat, int amount) {
		stats.merge(stat, amount, Integer::sum);
	}

	/** The pick-up animation; nothing to show here. */
	public void take(Entity entity, int amount) {
	}

	public void onItemPickup(ItemEntity item) {
	}

	public void sendSystemMessage(Component message) {
	}

	public void displayClientMessage(Component message, boolean actionBar) {
		sendSystemMessage(message);
	}

	/** Whether breaking the block with the main-hand item drops its loot. */
	public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
		// Unlike NeoForge's, this fires no harvest-check event.
		return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
	}

	/**
	 * A right-click on the entity with the hand's item: the entity-interact event (cancelling ends
	 * the click), then the entity's own interaction, then the item's use on a living entity.
	 */
	public net.minecraft.world.InteractionResult interactOn(Entity target, InteractionHand hand) {
		var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
				new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target));
		if (event.isCanceled()) {
			return event.getCancellationResult();
		}
		ItemStack stack = getItemInHand(hand);
		int count = stack.getCount();
		net.minecraft.world.InteractionResult result = target.interact(this, hand);
		if (!result.consumesAction() && !stack.isEmpty() && target instanceof LivingEntity living) {
			result = stack.interactLivingEntity(this, living, hand);
		}
		// Only the count is restored. In creative, Minecraft's gives the item's use a copy, so the
		// item's other changes do not stick either.
		if (result.consumesAction() && abilities.instabuild && stack.getCount() < count) {
			stack.setCount(count);
		}
		return result.consumesAction() ? result : net.minecraft.world.InteractionResult.PASS;
	}

	/** Closes the open menu: the player's own inventory menu is open again. */
	public void closeContainer() {
		containerMenu.removed(this);
		containerMenu = inventoryMenu;
	}

	public boolean hasPermissions(int level) {
		return false;
	}

	/** Drops the stack as an item entity at the player's feet. */
	public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
		if (stack.isEmpty()) {
			return null;
		}
		ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
		// Minecraft's sets a 40-tick pick-up delay and throws the item forward. Here it gets 10
		// ticks and no motion.
		item.setDefaultPickUpDelay();
		if (includeThrowerName) {
			item.setThrower(this);
		}
		level().addFreshEntity(item);
		return item;
	}
}
