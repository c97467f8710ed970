// Stand-in for Minecraft's Block: a block kind with its default state and description key.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_INVISIBLE = 4;
	public static final int UPDATE_ALL = 3;
	protected final StateDefinition<Block, BlockState> stateDefinition;
	private BlockState defaultState;
	private String descriptionId;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
		createBlockStateDefinition(builder);
		this.stateDefinition = builder.create(this, BlockState::new);
		this.defaultState = stateDefinition.any();
	}

	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
	}

	protected final void registerDefaultState(BlockState state) {
		this.defaultState = state;
	}

	public final BlockState defaultBlockState() {
		return defaultState;
	}

	@Override
	public Item asItem() {
		return Item.byBlock(this);
	}

	/** The state a block item places; null refuses the placement. */
	public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
		return defaultBlockState();
	}

	/** After a block item placed this block (by a player or another entity). */
	public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
			net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
	}

	/** Before a player's break removes the block; returns the state that is being broken. */
	public BlockState playerWillDestroy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
			net.minecraft.world.entity.player.Player player) {
		return state;
	}

	/**
	 * After a player broke the block with a tool that may harvest it (never in creative): drops the
	 * block's loot. The block entity is the one the block had before the break.
	 */
	public void playerDestroy(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos,
			BlockState state, net.minecraft.world.level.block.entity.BlockEntity blockEntity, net.minecraft.world.item.ItemStack tool) {
		// Only drops loot; Minecraft also awards the block-mined stat and food exhaustion first.
		dropResources(state, level, pos, blockEntity, player, tool);
	}

	/** The stand-in's loot: every block drops itself (its item), if it has one. */
	public static java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
			net.minecraft.world.level.block.entity.BlockEntity blockEntity, net.minecraft.world.entity.Entity entity, net.minecraft.world.item.ItemStack tool) {
		Item item = state.getBlock().asItem();
		return item == net.minecraft.world.item.Items.AIR ? java.util.List.of() : java.util.List.of(new net.minecraft.world.item.ItemStack(item));
	}

	/** Drops the loot as item entities, after the drops event (which may change or cancel them). */
	public static void dropResources(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
			net.minecraft.world.level.block.entity.BlockEntity blockEntity, net.minecraft.world.entity.Entity entity, net.minecraft.world.item.ItemStack tool) {
		if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
			java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
			for (net.minecraft.world.item.ItemStack stack : getDrops(state, serverLevel, pos, blockEntity, entity, tool)) {
				if (!stack.isEmpty()) {
					net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack);
					item.setDefaultPickUpDelay();
					drops.add(item);
				}
			}
			net.neoforged.neoforge.event.level.BlockDropsEvent event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
					new net.neoforged.neoforge.event.level.BlockDropsEvent(serverLevel, pos, state, blockEntity, drops, entity, tool));
			if (!event.isCanceled()) {
				event.getDrops().forEach(level::addFreshEntity);
			}
		}
	}

	/** Drops the stack as an item entity in the middle of the block. */
	public static void popResource(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack stack) {
		// Ignores the doTileDrops rule and always uses the same spot, where Minecraft randomizes
		// it slightly.
		if (level.isClientSide() || stack.isEmpty()) {
			return;
		}
		net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack);
		item.setDefaultPickUpDelay();
		level.addFreshEntity(item);
	}

	public String getDescriptionId() {
		if (descriptionId == null) {
			ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
			descriptionId = "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
		}
		return descriptionId;
	}

	public MutableComponent getName() {
		return Component.translatable(getDescriptionId());
	}

	@Override
	public String toString() {
		// Gives the bare id; Minecraft wraps it as Block{id}.
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
		return id == null ? super.toString() : id.toString();
	}
}
