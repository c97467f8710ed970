/*
 * The abstract block shared by all exchange node variants. Its state holds a horizontal FACING and
 * a PAUSED flag, and its variant decides which faces carry shafts, items and fluids. SU nodes put
 * shafts on top and bottom; the other variants put them on the left and right of the facing. On
 * the server only, it runs the block entity's fluid tick and then its general tick. Placing a node
 * makes the placer its owner and links it to the market. Breaking it clears the link and drops its
 * contents, and right-clicking hands the interaction to the block entity.
 */
package com.melvatra.createauctionhouse.block;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.init.AHBlockEntities;
import com.simibubi.create.content.kinetics.base.IRotate;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public abstract class ExchangeNodeBlock extends BaseEntityBlock implements IRotate {
    /**
     * One immutable list, returned as the top-and-bottom port set by several methods.
     */
    public static final List<Direction> VERTICAL_PORTS = List.of(
        Direction.UP,
        Direction.DOWN
    );
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Added to the state definition alongside FACING; the default state sets it to false.
     */
    public static final BooleanProperty PAUSED = BooleanProperty.create("paused");

    /**
     * Fixed by each subclass constructor; it drives all of the port layout below.
     */
    private final ExchangeNodeVariant variant;

    public ExchangeNodeBlock(BlockBehaviour.Properties properties, ExchangeNodeVariant variant) {
        super(properties);
        this.variant = variant;
        // Both properties must already be in stateDefinition, which the Block constructor builds
        // through createBlockStateDefinition before this line runs.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(PAUSED, Boolean.FALSE));
    }

    public ExchangeNodeVariant variant() {
        return variant;
    }

    public static boolean isAnyExchangeNode(Block block) {
        return block instanceof ExchangeNodeBlock;
    }

    public static boolean isAnyExchangeNode(BlockState state) {
        // Null-safe: a null state counts as not an exchange node.
        return state != null && isAnyExchangeNode(state.getBlock());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The static chunk model is not drawn for this block; rendering is left to the block
        // entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the direction the placing player is looking; PAUSED keeps its default of
        // false.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    // ── Ports ─────────────────────────────────────────────────────────────────

    /** Shaft axis (perpendicular to {@link #FACING}). */
    public static Direction.Axis shaftAxis(Direction facing) {
        // Example: facing NORTH turns clockwise to EAST, so the axis is X. UP and DOWN map
        // straight to Y.
        return switch (facing) {
            case UP, DOWN -> Direction.Axis.Y;
            default -> facing.getClockWise().getAxis();
        };
    }

    /** SU nodes take shafts on top and bottom; other variants on the sides along the shaft axis. */
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // Uses the same rule as isShaftConnectionFace, with this block's variant and FACING.
        // Example: an ITEM node facing NORTH accepts shafts on EAST and WEST only.
        if (variant == ExchangeNodeVariant.SU) {
            return face == Direction.UP || face == Direction.DOWN;
        }
        if (face == Direction.DOWN || face == Direction.UP) {
            return false;
        }
        return face.getAxis() == shaftAxis(state.getValue(FACING));
    }

    /**
     * Shaft ports assuming the SU variant.
     * For placed nodes use {@link #shaftPortSides(BlockState)}.
     */
    public static List<Direction> shaftPortSides(Direction facing) {
        return shaftPortSides(facing, ExchangeNodeVariant.SU);
    }

    public static List<Direction> shaftPortSides(Direction facing, ExchangeNodeVariant variant) {
        if (variant == ExchangeNodeVariant.SU) {
            return VERTICAL_PORTS;
        }
        // Example: facing NORTH gives [WEST, EAST], which lies on the X axis that shaftAxis
        // returns.
        return List.of(
            placerLeftSide(facing),
            placerRightSide(facing)
        );
    }

    /**
     * A state whose block is not an exchange node gets an empty list.
     */
    public static List<Direction> shaftPortSides(BlockState state) {
        if (state.getBlock() instanceof ExchangeNodeBlock block) {
            return shaftPortSides(state.getValue(FACING), block.variant());
        }
        return List.of();
    }

    /** Faces where a shaft may connect. */
    public static Iterable<Direction> shaftConnectionDirections(Direction facing) {
        return shaftConnectionDirections(facing, ExchangeNodeVariant.SU);
    }

    public static Iterable<Direction> shaftConnectionDirections(Direction facing, ExchangeNodeVariant variant) {
        // The connection directions are the same as the shaft port sides.
        return shaftPortSides(facing, variant);
    }

    /**
     * @param facing horizontal machine facing (unused for SU)
     * @param face   neighbor direction from this block's center
     */
    public static boolean isShaftConnectionFace(Direction facing, Direction face) {
        return isShaftConnectionFace(facing, face, ExchangeNodeVariant.SU);
    }

    /**
     * The port rule without a block state. Example: FLUID facing SOUTH with face EAST gives true,
     * since the shaft axis is X; UP gives false.
     */
    public static boolean isShaftConnectionFace(Direction facing, Direction face, ExchangeNodeVariant variant) {
        if (variant == ExchangeNodeVariant.SU) {
            return face == Direction.UP || face == Direction.DOWN;
        }
        if (face == Direction.DOWN || face == Direction.UP) {
            return false;
        }
        return face.getAxis() == shaftAxis(facing);
    }

    /** Item automation ports. */
    public static List<Direction> itemPortSides(Direction facing, ExchangeNodeVariant variant) {
        // ITEM nodes use top and bottom. FLUID and SU nodes use the left and right sides instead,
        // the same faces a FLUID node uses for shafts.
        if (variant == ExchangeNodeVariant.ITEM) {
            return VERTICAL_PORTS;
        }
        return List.of(placerLeftSide(facing), placerRightSide(facing));
    }

    /** Fluid automation ports. */
    public static List<Direction> fluidPortSides(ExchangeNodeVariant variant) {
        if (variant == ExchangeNodeVariant.FLUID) {
            return VERTICAL_PORTS;
        }
        // Other variants only use the top face.
        return List.of(Direction.UP);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The axis comes from FACING for every variant, including SU.
        return shaftAxis(state.getValue(FACING));
    }

    /** The side opposite the facing. */
    public static Direction shaftSide(Direction facing) {
        return facing.getOpposite();
    }

    public static Direction fluidSide() {
        return Direction.UP;
    }

    /**
     * Example: facing NORTH gives WEST here and EAST from placerRightSide.
     */
    public static Direction placerLeftSide(Direction facing) {
        return facing.getCounterClockWise();
    }

    public static Direction placerRightSide(Direction facing) {
        return facing.getClockWise();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, PAUSED);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every variant creates the same block entity class; the variant is read from the block.
        return new ExchangeNodeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
        Level level,
        BlockState state,
        BlockEntityType<T> type
    ) {
        // No ticker on the client. createTickerHelper also returns null when the type is not
        // EXCHANGE_NODE.
        return level.isClientSide()
            ? null
            : createTickerHelper(
                type,
                AHBlockEntities.EXCHANGE_NODE.get(),
                (lvl, pos, st, be) -> {
                    if (lvl instanceof ServerLevel sl) {
                        // Within each tick, the fluid tick runs before the general tick.
                        ExchangeNodeBlockEntity.serverFluidTick(sl, pos, st, (ExchangeNodeBlockEntity) be);
                        ExchangeNodeBlockEntity.serverTick(sl, pos, st, (ExchangeNodeBlockEntity) be);
                    }
                });
    }

    @Override
    public void setPlacedBy(
        Level level,
        BlockPos pos,
        BlockState state,
        @Nullable LivingEntity placer,
        ItemStack stack
    ) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide()
            && placer instanceof ServerPlayer serverPlayer
            && level instanceof ServerLevel serverLevel
            && level.getBlockEntity(pos) instanceof ExchangeNodeBlockEntity node) {
            // The owner is set first, so the ownership check inside tryLinkNodeToMarket finds the
            // placer as owner.
            node.setOwner(serverPlayer.getUUID());
            ExchangeNodeLinker.tryLinkNodeToMarket(serverLevel, node, serverPlayer);
        }
    }

    @Override
    protected void onRemove(
        BlockState state,
        Level level,
        BlockPos pos,
        BlockState newState,
        boolean movedByPiston
    ) {
        // Runs only when the block itself is replaced, not on a state change such as toggling
        // PAUSED. The market link is cleared on the server only, but contents are dropped on both
        // sides.
        if (!state.is(newState.getBlock())
            && level.getBlockEntity(pos) instanceof ExchangeNodeBlockEntity node) {
            if (!level.isClientSide()) {
                node.clearMarketLink();
            }
            node.dropContents(level, pos);
        }
        // super runs last so the block entity still exists for the lookups above.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        BlockHitResult hitResult
    ) {
        if (level.isClientSide) {
            // The client reports SUCCESS without doing any work; the server does the interaction
            // and returns CONSUME.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer
            && level instanceof ServerLevel serverLevel
            && level.getBlockEntity(pos) instanceof ExchangeNodeBlockEntity node) {
            node.onPlayerInteract(serverLevel, serverPlayer);
        }
        return InteractionResult.CONSUME;
    }
}
