/*
 * Backs an exchange node block: it buffers items, holds one fluid tank and drives a kinetic shaft
 * so that a market contract can take goods in or push them out through the block's faces. The
 * single I/O contract decides which ports open through prepareAutomationPorts, and the port modes
 * then decide which capability handlers neighbours are given. serverTick revalidates the market
 * link every tick and keeps SU shaft output and the shaft animation in step. Every 20 ticks it
 * hands the node to the contract service while the owner is online, and serverFluidTick pulls or
 * flushes fluid every 5 ticks. All state is saved to NBT, while only the two shaft animation
 * fields go to clients.
 */
package com.melvatra.createauctionhouse.block.entity;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeLinker;
import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;
import com.melvatra.createauctionhouse.init.AHBlockEntities;
import com.melvatra.createauctionhouse.integration.create.ExchangeNodeFluidBridge;
import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeIoContract;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeIoContract.IoDirection;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.service.ExchangeNodeAutomationService;
import com.melvatra.createauctionhouse.market.service.ExchangeNodeContractService;
import com.melvatra.createauctionhouse.market.service.ExchangeNodeFluidUnits;
import com.melvatra.createauctionhouse.market.service.ExchangeNodeLinkPersistence;
import com.melvatra.createauctionhouse.market.service.ExchangeNodeLinkSession;
import com.melvatra.createauctionhouse.market.service.ExchangeNodePhysicalAdapter;
import com.melvatra.createauctionhouse.market.service.ExchangeNodeRegistry;
import com.melvatra.createauctionhouse.market.service.ExchangeSuGrantService;
import com.melvatra.createauctionhouse.market.service.ExchangeSuRuntimeService;
import com.melvatra.createauctionhouse.market.service.MarketManager;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ExchangeNodeBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * Intake slots shared by both item sides in INPUT mode; each output side has its own
     * OUTPUT_SLOTS buffer, so the node holds 18 intake, 9 left and 9 right output slots plus one
     * shaft slot.
     */
    public static final int BUFFER_SLOTS = 18;
    public static final int OUTPUT_SLOTS = 9;
    /**
     * serverTick counts tickCooldown up to TICK_INTERVAL, so contract processing runs once per 20
     * ticks while link and shaft checks run on every tick; FLUID_TICK_INTERVAL paces
     * serverFluidTick the same way, so fluid moves four times as often.
     */
    private static final int TICK_INTERVAL = 20;
    private static final int FLUID_TICK_INTERVAL = 5;

    /**
     * Mode of one port: CLOSED exposes nothing, INPUT accepts from neighbours into the node,
     * OUTPUT lets neighbours take from it. toggleMode steps CLOSED to INPUT to OUTPUT and back to
     * CLOSED.
     */
    public enum FunnelMode {
        CLOSED,
        INPUT,
        OUTPUT
    }

    /** Side slots (left/right), fluid, and shaft. */
    public enum PortSide {
        LEFT,
        RIGHT,
        FLUID,
        SHAFT;

        /**
         * Case-insensitive after trimming; null, blank or unknown text falls back to LEFT. The
         * boolean words are accepted too, so "true" selects LEFT and "false" selects RIGHT, and
         * "back" selects SHAFT.
         */
        public static PortSide parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return LEFT;
            }
            return switch (raw.trim().toLowerCase()) {
                case "left", "true", "top" -> LEFT;
                case "right", "false", "bottom" -> RIGHT;
                case "fluid" -> FLUID;
                case "shaft", "back" -> SHAFT;
                default -> LEFT;
            };
        }
    }

    /**
     * Items accepted from INPUT sides wait here; both item sides insert into this one buffer
     * through CatalogFilteredInsertHandler. Each change calls setChanged so the chunk is saved.
     */
    private final ItemStackHandler intakeBuffer = new ItemStackHandler(BUFFER_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * Filled by tryDepositOutput for the LEFT funnel; neighbours can only extract from it while
     * the left port is OUTPUT, through ExtractOnlyHandler.
     */
    private final ItemStackHandler leftOutputBuffer = new ItemStackHandler(OUTPUT_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    private final ItemStackHandler rightOutputBuffer = new ItemStackHandler(OUTPUT_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * One slot that rejects every item offered through isItemValid; it is still saved, loaded and
     * dropped together with the other buffers.
     */
    private final ItemStackHandler shaftBuffer = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    };

    /**
     * One tank of 81000 units; besides saving, each content change resets the Create fluid
     * networks on the fluid side so connected pipes re-evaluate the node.
     */
    private final FluidTank fluidTank = new FluidTank(81000) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            notifyCreateFluidNetwork();
        }
    };
    /**
     * All four ports start CLOSED and are normally rewritten from the contract by
     * prepareAutomationPorts; manual cycling only applies where the variant allows it.
     */
    private FunnelMode leftFunnelMode = FunnelMode.CLOSED;
    private FunnelMode rightFunnelMode = FunnelMode.CLOSED;
    private FunnelMode fluidPortMode = FunnelMode.CLOSED;
    private FunnelMode shaftPortMode = FunnelMode.CLOSED;
    /**
     * These two counters are read and written by callers through their accessors; this class only
     * saves, loads and zeroes them when the contract is removed. The minute-tick setter clamps
     * negative values to 0.
     */
    private long suIntakeMilliAccrual;
    private int suIntakeMinuteTicks;
    /**
     * Owner pause switch; false hides the item and fluid handlers, stops contract processing and
     * is mirrored into the block's PAUSED property.
     */
    private boolean enabled = true;

    /**
     * The saved binding flag; unlike automationLinkOk it survives reloads and is only cleared by
     * clearMarketLink.
     */
    private boolean marketLinked;
    /** True only after the market runtime confirms the link (not a stale saved UUID). */
    private boolean automationLinkOk;

    /**
     * Shaft animation state sent to clients in the update tag; the speed is rpm divided by 60, as
     * set in syncShaftAnimation.
     */
    private boolean shaftAnimActive;
    private float shaftAnimSpeed;

    /**
     * The one contract the node serves; null means every port is closed.
     */
    private @Nullable ExchangeNodeIoContract ioContract;

    private @Nullable UUID owner;
    private @Nullable UUID linkedMarketId;
    /**
     * Counters for the two tick intervals; they are not saved, so both restart at zero after a
     * load.
     */
    private int tickCooldown;
    private int fluidTickCooldown;

    private final AnimatableInstanceCache animCache = GeckoLibUtil.createInstanceCache(this);

    public ExchangeNodeBlockEntity(BlockPos pos, BlockState state) {
        super(AHBlockEntities.EXCHANGE_NODE.get(), pos, state);
    }

    public boolean isShaftAnimActive() {
        return shaftAnimActive;
    }

    public float shaftAnimSpeed() {
        return shaftAnimSpeed;
    }

    /**
     * Reads the variant from the current block; if the state holds any other block, the node
     * behaves as an ITEM node.
     */
    public ExchangeNodeVariant variant() {
        if (getBlockState().getBlock() instanceof ExchangeNodeBlock block) {
            return block.variant();
        }
        return ExchangeNodeVariant.ITEM;
    }

    /**
     * These three capability flags come straight from the variant and decide which handlers and
     * ticks apply.
     */
    public boolean handlesItems() {
        return variant().handlesItems();
    }

    public boolean handlesFluid() {
        return variant().handlesFluid();
    }

    public boolean handlesSu() {
        return variant().handlesSu();
    }

    public @Nullable ExchangeNodeIoContract ioContract() {
        return ioContract;
    }

    /**
     * With a contract, ports are reopened for its kind and direction, shaft kinetics are cleared
     * for any non-SU contract, and fluid is moved at once. Clearing the contract closes every
     * port, zeroes the SU intake counters, clears the shaft supply load and removes this node's SU
     * runtime entry through clearSuOutputStorage.
     */
    public void setIoContract(@Nullable ExchangeNodeIoContract contract) {
        this.ioContract = contract;
        if (contract != null) {
            applyPortsForContract(contract);
            if (contract.kind() != ExchangeCatalogKind.SU && level instanceof ServerLevel sl) {
                pauseShaftKinetics(sl);
            }
            syncFluidNetworkAfterContractChange();
        } else {
            closeAutomationPorts();
            suIntakeMilliAccrual = 0L;
            suIntakeMinuteTicks = 0;
            clearShaftSupplyLoad(level instanceof ServerLevel sl ? sl : null);
            clearSuOutputStorage();
        }
        setChanged();
    }

    /**
     * On a server it removes this node's SU runtime entry and pauses the shaft through
     * stopShaftOutput; on the client or without a level it does nothing.
     */
    private void clearSuOutputStorage() {
        if (level instanceof ServerLevel sl) {
            stopShaftOutput(sl);
        }
    }

    /** Clears kinetic demand and supply load near the node and stops the shaft animation. */
    public void pauseShaftKinetics(ServerLevel level) {
        // Client and null levels are ignored; FACING is read from the current block state, so that
        // state must carry the property.
        if (level == null || level.isClientSide) {
            return;
        }
        ExchangeNodeKineticBridge.clearDemandNearNode(
                level, worldPosition, getBlockState().getValue(ExchangeNodeBlock.FACING));
        clearShaftSupplyLoad(level);
        setShaftAnimState(false, 0f);
    }

    /** Applies shaft output from the node's active SU grant. */
    private void tickActiveSuShaftOutput(ServerLevel level) {
        // All link and pause flags must hold and the variant must carry SU; when they do not,
        // nothing is driven on this tick.
        if (!handlesSu() || !marketLinked || !automationLinkOk || !enabled) {
            return;
        }
        ExchangeNodeIoContract contract = ioContract();
        if (contract == null || !contract.enabled()
                || contract.kind() != ExchangeCatalogKind.SU
                || contract.direction() != IoDirection.OUTPUT
                || shaftPortMode != FunnelMode.OUTPUT) {
            return;
        }
        // The node key is derived from the level and this position and ties the block to its SU
        // grants in the market state; legacy grants are migrated at the current game time before
        // the active rate is read, so older saves are read in the current form.
        String key = ExchangeSuGrantService.nodeKey(level, worldPosition);
        long now = level.getGameTime();
        ExchangeSuRuntimeService.migrateLegacyGrants(
                MarketManager.marketRuntime(level.getServer()).state, key, now);
        long activeSu = ExchangeSuRuntimeService.activeSuPerMinute(
                MarketManager.marketRuntime(level.getServer()).state, key);
        // A zero or negative rate means no grant is running, so the shaft is left as it is instead
        // of being driven.
        if (activeSu <= 0L) {
            return;
        }
        Direction facing = getBlockState().getValue(ExchangeNodeBlock.FACING);
        ExchangeNodeKineticBridge.applyShaftOutput(level, worldPosition, facing, activeSu);
    }

    /**
     * Removes this node's entry from the SU runtime state first and then clears demand, supply and
     * animation; later SU ticks read no active rate until a new grant is added.
     */
    public void stopShaftOutput(ServerLevel level) {
        if (level == null || level.isClientSide) {
            return;
        }
        String key = ExchangeSuGrantService.nodeKey(level, worldPosition);
        ExchangeSuRuntimeService.clearNode(
                MarketManager.marketRuntime(level.getServer()).state, key);
        pauseShaftKinetics(level);
    }

    /**
     * Returns the contract only when it is enabled and its direction is INPUT; the item insert
     * filter, the fluid fill path and the fluid tick all use this as their test, so disabling the
     * contract stops every intake at once.
     */
    public @Nullable ExchangeNodeIoContract activeIntakeContract() {
        if (ioContract == null || !ioContract.enabled()) {
            return null;
        }
        if (ioContract.direction() != IoDirection.INPUT) {
            return null;
        }
        return ioContract;
    }

    /**
     * Sets all four ports to CLOSED; the refresh invalidates capabilities so neighbours drop the
     * handlers they were given before.
     */
    public void closeAutomationPorts() {
        leftFunnelMode = FunnelMode.CLOSED;
        rightFunnelMode = FunnelMode.CLOSED;
        fluidPortMode = FunnelMode.CLOSED;
        shaftPortMode = FunnelMode.CLOSED;
        refreshFluidPortConnections();
    }

    public void setShaftAnimState(boolean active, float speed) {
        // Small speed changes are stored but only a flag flip or a change over 0.01 marks the
        // entity dirty and sends a block update, so jitter in measured rpm does not flood clients.
        // Example: 0.500 to 0.505 is stored but not sent.
        boolean changed = shaftAnimActive != active || Math.abs(shaftAnimSpeed - speed) > 0.01f;
        shaftAnimActive = active;
        shaftAnimSpeed = speed;
        if (changed && level != null && !level.isClientSide) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public static void serverTick(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            ExchangeNodeBlockEntity entity) {
        // The link is revalidated first so the pause decisions and SU output below read a current
        // automationLinkOk.
        entity.refreshAutomationLink(level);
        // Without a confirmed link the shaft is cleared on every tick; with a link, an SU output
        // contract that is disabled, or a paused node with such a contract, clears it too.
        if (!entity.marketLinked || !entity.automationLinkOk) {
            entity.pauseShaftKinetics(level);
        } else {
            ExchangeNodeIoContract contract = entity.ioContract();
            if (contract != null
                    && contract.kind() == ExchangeCatalogKind.SU
                    && contract.direction() == IoDirection.OUTPUT
                    && (!contract.enabled() || !entity.enabled)) {
                entity.pauseShaftKinetics(level);
            }
        }
        // SU output and the animation run before the 20-tick gate, so the shaft follows grant
        // changes within one tick.
        entity.tickActiveSuShaftOutput(level);
        entity.syncShaftAnimation(level);

        // Example: tickCooldown counts 1 to 19 and returns each time; on the 20th call it reaches
        // 20, resets to 0 and processing runs.
        if (++entity.tickCooldown < TICK_INTERVAL) {
            return;
        }
        entity.tickCooldown = 0;

        // Processing needs an owner who is online, because the contract service is handed the
        // owner's ServerPlayer; while the owner is offline no contract work happens here.
        if (entity.owner == null || !entity.enabled || !entity.isAutomationLinked()) {
            return;
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entity.owner);
        if (owner == null) {
            return;
        }

        MarketManager.marketRuntime(level.getServer()).exchangeNodeContractService().processNode(level, entity, owner);
        // Fluid output is also flushed on the slow tick, and the animation is synced again so
        // changes made by processNode reach clients in the same tick.
        if (entity.fluidPortMode == FunnelMode.OUTPUT && !entity.fluidTank.isEmpty()) {
            entity.flushFluidToAdjacent(level);
        }
        entity.syncShaftAnimation(level);
    }

    public static void serverFluidTick(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            ExchangeNodeBlockEntity entity) {
        // Non-fluid variants return before the cooldown is touched. This path needs an owner to be
        // set but not online, unlike serverTick.
        if (!entity.handlesFluid()) {
            return;
        }
        if (++entity.fluidTickCooldown < FLUID_TICK_INTERVAL) {
            return;
        }
        entity.fluidTickCooldown = 0;
        entity.refreshAutomationLink(level);
        if (entity.owner == null || !entity.enabled || !entity.automationLinkOk) {
            return;
        }
        // A FLUID intake contract pulls from neighbours; otherwise an OUTPUT fluid port with fluid
        // flushes outward. The two never run in the same call.
        ExchangeNodeIoContract intake = entity.activeIntakeContract();
        if (intake != null && intake.kind() == ExchangeCatalogKind.FLUID) {
            entity.pullFluidFromAdjacent(level);
        } else if (entity.fluidPortMode == FunnelMode.OUTPUT && !entity.fluidTank.isEmpty()) {
            entity.flushFluidToAdjacent(level);
        }
    }

    /**
     * Returns null when paused, unlinked, given no side, without a level, or when the variant
     * carries no items. On a server the link is refreshed first so filtered inserts see a current
     * state.
     */
    public @Nullable IItemHandler itemHandlerForSide(@Nullable Direction side) {
        if (!enabled || !hasMarketLink() || side == null || level == null) {
            return null;
        }
        if (!handlesItems()) {
            return null;
        }
        if (level instanceof ServerLevel sl) {
            refreshAutomationLink(sl);
        }
        ExchangeNodeVariant variant = variant();
        // The ITEM variant maps UP to the left funnel and DOWN to the right; other item-capable
        // variants map the placer's left and right faces, while the front, bottom, shaft and fluid
        // faces give nothing.
        if (variant == ExchangeNodeVariant.ITEM) {
            if (side == Direction.UP) {
                return funnelHandler(leftFunnelMode, intakeBuffer, leftOutputBuffer);
            }
            if (side == Direction.DOWN) {
                return funnelHandler(rightFunnelMode, intakeBuffer, rightOutputBuffer);
            }
            return null;
        }
        Direction facing = getBlockState().getValue(ExchangeNodeBlock.FACING);
        if (side == facing || side == Direction.DOWN || side == ExchangeNodeBlock.shaftSide(facing)) {
            return null;
        }
        if (side == ExchangeNodeBlock.fluidSide()) {
            return null;
        }
        Direction left = ExchangeNodeBlock.placerLeftSide(facing);
        Direction right = ExchangeNodeBlock.placerRightSide(facing);
        if (side == left) {
            return funnelHandler(leftFunnelMode, intakeBuffer, leftOutputBuffer);
        }
        if (side == right) {
            return funnelHandler(rightFunnelMode, intakeBuffer, rightOutputBuffer);
        }
        return null;
    }

    /**
     * The FLUID variant offers its tank on UP and DOWN only; other fluid-capable variants only on
     * ExchangeNodeBlock.fluidSide(). A CLOSED port returns null in both cases.
     */
    public @Nullable IFluidHandler fluidHandlerForSide(@Nullable Direction side) {
        if (!enabled || !handlesFluid() || side == null) {
            return null;
        }
        if (variant() == ExchangeNodeVariant.FLUID) {
            if (side != Direction.UP && side != Direction.DOWN) {
                return null;
            }
            if (fluidPortMode == FunnelMode.CLOSED) {
                return null;
            }
            if (level instanceof ServerLevel sl) {
                refreshAutomationLink(sl);
            }
            // A new handler is built per query and captures the current port mode. Capabilities
            // are invalidated on every port change, so neighbours query again.
            return new ContractFluidHandler(this, fluidTank, fluidPortMode);
        }
        if (side != ExchangeNodeBlock.fluidSide()) {
            return null;
        }
        if (fluidPortMode == FunnelMode.CLOSED) {
            return null;
        }
        if (level instanceof ServerLevel sl) {
            refreshAutomationLink(sl);
        }
        return new ContractFluidHandler(this, fluidTank, fluidPortMode);
    }

    /**
     * Each query gets a new wrapper: CLOSED gives a zero-slot handler, INPUT a catalog-filtered
     * insert-only view of the shared intake buffer, OUTPUT an extract-only view of that side's
     * output buffer.
     */
    private IItemHandler funnelHandler(FunnelMode mode, ItemStackHandler intake, ItemStackHandler output) {
        return switch (mode) {
            case CLOSED -> new ClosedItemHandler();
            case INPUT -> new CatalogFilteredInsertHandler(this, intake);
            case OUTPUT -> new ExtractOnlyHandler(output);
        };
    }

    /**
     * Each call pulls at most one pulse of the contract, converted to millibuckets, capped by free
     * tank space. Example: 1000 mB per pulse with 80500 of 81000 stored pulls at most 500. A full
     * tank or a non-positive conversion pulls nothing.
     */
    private void pullFluidFromAdjacent(ServerLevel level) {
        ExchangeNodeIoContract contract = activeIntakeContract();
        if (contract == null || contract.kind() != ExchangeCatalogKind.FLUID) {
            return;
        }
        if (fluidTank.getFluidAmount() >= fluidTank.getCapacity()) {
            return;
        }
        int maxPull = ExchangeNodeFluidUnits.millibucketsForCatalogUnits(
                contract.catalogItemId(), contract.quantityPerPulse());
        if (maxPull <= 0) {
            return;
        }
        int pulled = ExchangeNodeFluidBridge.pullIntoTank(
                level,
                worldPosition,
                fluidTank,
                Math.min(maxPull, fluidTank.getCapacity() - fluidTank.getFluidAmount()),
                contract.catalogItemId());
        // Pipes are notified only when something actually moved.
        if (pulled > 0) {
            notifyCreateFluidNetwork();
        }
    }

    public long suIntakeMilliAccrual() {
        return suIntakeMilliAccrual;
    }

    public void setSuIntakeMilliAccrual(long milli) {
        this.suIntakeMilliAccrual = milli;
        setChanged();
    }

    public int suIntakeMinuteTicks() {
        return suIntakeMinuteTicks;
    }

    public void setSuIntakeMinuteTicks(int ticks) {
        this.suIntakeMinuteTicks = Math.max(0, ticks);
        setChanged();
    }

    /**
     * Takes a nullable level so setIoContract can pass one without checking; client and null
     * levels do nothing.
     */
    public void clearShaftSupplyLoad(@Nullable ServerLevel level) {
        if (level == null || level.isClientSide) {
            return;
        }
        ExchangeNodeKineticBridge.clearSupplyLoadNearNode(
                level, worldPosition, getBlockState().getValue(ExchangeNodeBlock.FACING));
    }

    public IItemHandler leftOutputHandler() {
        return leftOutputBuffer;
    }

    public IItemHandler rightOutputHandler() {
        return rightOutputBuffer;
    }

    /**
     * Every funnel other than LEFT reads the right port mode.
     */
    public FunnelMode funnelModeFor(ExchangeNodeScheduleEntry.OutputFunnel funnel) {
        return funnel == ExchangeNodeScheduleEntry.OutputFunnel.LEFT ? leftFunnelMode : rightFunnelMode;
    }

    public int fluidTankCapacity() {
        return fluidTank.getCapacity();
    }

    public int fluidTankAmount() {
        return fluidTank.getFluidAmount();
    }

    public FluidStack fluidTankContents() {
        return fluidTank.getFluid();
    }

    /**
     * Gives the registry id of the stored fluid, or an empty string for an empty tank or a fluid
     * with no registry key; ejectMismatchedFluid treats a blank id as nothing to compare.
     */
    public String fluidTankFluidId() {
        FluidStack fluid = fluidTank.getFluid();
        if (fluid.isEmpty()) {
            return "";
        }
        return fluid.getFluid().builtInRegistryHolder().unwrapKey()
                .map(k -> k.location().toString()).orElse("");
    }

    /**
     * Only a non-empty stack for a funnel side whose port is OUTPUT is accepted, and true means
     * the whole stack fitted. Both variant branches pick the buffer and mode the same way from the
     * funnel.
     */
    public boolean tryDepositOutput(ItemStack stack, ExchangeNodeScheduleEntry.OutputFunnel funnel) {
        if (stack.isEmpty() || !funnel.isFunnelSide()) {
            return false;
        }
        if (variant() == ExchangeNodeVariant.ITEM) {
            FunnelMode mode = funnel == ExchangeNodeScheduleEntry.OutputFunnel.LEFT
                    ? leftFunnelMode : rightFunnelMode;
            ItemStackHandler target = funnel == ExchangeNodeScheduleEntry.OutputFunnel.LEFT
                    ? leftOutputBuffer : rightOutputBuffer;
            if (mode != FunnelMode.OUTPUT) {
                return false;
            }
            return insertIntoHandler(target, stack) && markChangedAfterInsert();
        }
        ItemStackHandler target = funnel == ExchangeNodeScheduleEntry.OutputFunnel.LEFT
                ? leftOutputBuffer : rightOutputBuffer;
        FunnelMode mode = funnel == ExchangeNodeScheduleEntry.OutputFunnel.LEFT
                ? leftFunnelMode : rightFunnelMode;
        if (mode != FunnelMode.OUTPUT) {
            return false;
        }
        return insertIntoHandler(target, stack) && markChangedAfterInsert();
    }

    /**
     * Always returns true so it can end an && chain; it runs only after a full insert.
     */
    private boolean markChangedAfterInsert() {
        setChanged();
        return true;
    }

    /**
     * Inserts for real slot by slot, carrying the leftover forward; the caller's stack is copied
     * first and never changed. Example: 70 items into a buffer whose first slot has room for 10
     * and second for 64 places 10 and 60 and returns true.
     */
    private static boolean insertIntoHandler(ItemStackHandler target, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (int slot = 0; slot < target.getSlots(); slot++) {
            remaining = target.insertItem(slot, remaining, false);
            if (remaining.isEmpty()) {
                return true;
            }
        }
        return remaining.isEmpty();
    }

    /**
     * Converts catalog units to millibuckets, builds the matching fluid and requires the adapter
     * to confirm the exact amount can be taken before anything moves. The tank is filled first and
     * any remainder is pushed straight to neighbours. Example: 2000 mB with 500 mB of tank room
     * fills 500 and pushes the other 1500; true only if all 2000 were placed.
     */
    public boolean tryFillFluidOutput(ServerLevel level, String catalogItemId, long catalogUnits) {
        if (fluidPortMode != FunnelMode.OUTPUT || catalogUnits <= 0L) {
            return false;
        }
        int millibuckets = ExchangeNodeFluidUnits.millibucketsForCatalogUnits(catalogItemId, catalogUnits);
        if (millibuckets <= 0) {
            return false;
        }
        Optional<FluidStack> outOpt =
                ExchangeNodePhysicalAdapter.fluidStackForCatalog(catalogItemId, millibuckets);
        if (outOpt.isEmpty()) {
            return false;
        }
        FluidStack out = outOpt.get();
        if (!ExchangeNodePhysicalAdapter.canAcceptExactFluid(this, catalogItemId, catalogUnits)) {
            return false;
        }
        int delivered = fluidTank.fill(out, IFluidHandler.FluidAction.EXECUTE);
        int remaining = millibuckets - delivered;
        if (remaining > 0) {
            delivered += ExchangeNodePhysicalAdapter.pushFluidToAdjacent(
                    level, this, out.copyWithAmount(remaining));
        }
        if (delivered < millibuckets) {
            return false;
        }
        setChanged();
        notifyCreateFluidNetwork();
        return true;
    }

    /**
     * Does nothing for an empty tank, a fluid with no registry id, or a fluid matching the catalog
     * id; otherwise the whole tank is cleared and its contents pushed to neighbours.
     */
    public void ejectMismatchedFluid(ServerLevel level, String catalogItemId) {
        if (fluidTank.isEmpty()) {
            return;
        }
        String fluidId = fluidTankFluidId();
        if (fluidId.isBlank() || ExchangeNodeFluidUnits.fluidMatchesCatalog(catalogItemId, fluidId)) {
            return;
        }
        FluidStack wrong = fluidTank.getFluid().copy();
        fluidTank.setFluid(FluidStack.EMPTY);
        setChanged();
        ExchangeNodePhysicalAdapter.pushFluidToAdjacent(level, this, wrong);
        notifyCreateFluidNetwork();
    }

    public ItemStack intakeStack(int slot) {
        return intakeBuffer.getStackInSlot(slot);
    }

    /**
     * Needs both the saved binding and the runtime confirmation.
     */
    public boolean isAutomationLinked() {
        return marketLinked && automationLinkOk;
    }

    /**
     * Unlike setShaftAnimState it leaves the speed as it is and sends an update on every real
     * change of the flag.
     */
    public void setShaftAnimActive(boolean active) {
        if (shaftAnimActive == active) {
            return;
        }
        shaftAnimActive = active;
        setChanged();
        if (level instanceof ServerLevel sl) {
            sl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private static boolean fluidMatchesContract(ExchangeNodeIoContract contract, String fluidId) {
        return ExchangeNodeFluidUnits.fluidMatchesCatalog(contract.catalogItemId(), fluidId);
    }

    /**
     * Cycle order is CLOSED, INPUT, OUTPUT, then back to CLOSED.
     */
    private FunnelMode toggleMode(FunnelMode current, PortSide port) {
        return switch (current) {
            case CLOSED -> FunnelMode.INPUT;
            case INPUT -> FunnelMode.OUTPUT;
            case OUTPUT -> FunnelMode.CLOSED;
        };
    }

    /**
     * Direct slot write for callers consuming the intake; it bypasses the catalog filter that
     * external inserts go through.
     */
    public void setIntakeStack(int slot, ItemStack stack) {
        intakeBuffer.setStackInSlot(slot, stack);
        setChanged();
    }

    /**
     * Drains whatever fluid is stored, up to the amount; non-positive amounts do nothing, and the
     * tank's change hook notifies pipes when something was drained.
     */
    public void drainFluidMillibuckets(int millibuckets) {
        if (millibuckets <= 0) {
            return;
        }
        fluidTank.drain(millibuckets, IFluidHandler.FluidAction.EXECUTE);
        setChanged();
    }

    /**
     * Drops the boolean result of tryDepositOutput.
     */
    @Deprecated
    public void depositOutput(ItemStack stack, ExchangeNodeScheduleEntry.OutputFunnel funnel) {
        tryDepositOutput(stack, funnel);
    }

    /**
     * Fills one pulse of the entry and flushes at once; on the client nothing happens.
     */
    @Deprecated
    public void pushFluidOutput(ExchangeNodeScheduleEntry entry) {
        if (level instanceof ServerLevel sl) {
            tryFillFluidOutput(sl, entry.catalogItemId(), entry.quantityPerPulse());
            flushFluidToAdjacent(sl);
        }
    }

    public void flushFluidToAdjacent(ServerLevel level) {
        // Non-FLUID variants push first into the block at the fluid port face, then into each
        // block around that face except the node itself, and finally offer the rest to the face
        // block without a side. The budget starts at the stored amount and shrinks with each
        // transfer. Example: 3000 mB, the face pipe takes 1000 and a tank beside it takes 2000, so
        // remaining hits 0 and later sides are skipped.
        if (fluidPortMode != FunnelMode.OUTPUT || fluidTank.isEmpty()) {
            return;
        }
        if (variant() == ExchangeNodeVariant.FLUID) {
            flushFluidToAllSides(level);
            return;
        }
        Direction port = ExchangeNodeBlock.fluidSide();
        BlockPos portFace = worldPosition.relative(port);
        // The OUTPUT-only wrapper can be drained but never filled, so a transfer cannot pour fluid
        // back into the node.
        IFluidHandler source = new ModeFluidHandler(fluidTank, FunnelMode.OUTPUT);
        int remaining = fluidTank.getFluidAmount();
        remaining -= pushFluidTo(level, portFace, port.getOpposite(), source, remaining);
        for (Direction side : Direction.values()) {
            if (side == port.getOpposite() || remaining <= 0) {
                continue;
            }
            remaining -= pushFluidTo(level, portFace.relative(side), side.getOpposite(), source, remaining);
        }
        if (remaining > 0) {
            IFluidHandler destination = level.getCapability(
                    Capabilities.FluidHandler.BLOCK, portFace, null);
            if (destination != null) {
                FluidUtil.tryFluidTransfer(destination, source, remaining, true);
            }
        }
        notifyCreateFluidNetwork();
    }

    /**
     * Walks the variant's fluid port sides in order until the budget reaches zero, then resets the
     * fluid networks on all of those sides.
     */
    private void flushFluidToAllSides(ServerLevel level) {
        IFluidHandler source = new ModeFluidHandler(fluidTank, FunnelMode.OUTPUT);
        int remaining = fluidTank.getFluidAmount();
        for (Direction dir : ExchangeNodeBlock.fluidPortSides(variant())) {
            if (remaining <= 0) {
                break;
            }
            remaining -= pushFluidTo(level, worldPosition.relative(dir), dir.getOpposite(), source, remaining);
        }
        notifyCreateFluidNetworkAllSides(level);
    }

    private void notifyCreateFluidNetworkAllSides(ServerLevel level) {
        for (Direction dir : ExchangeNodeBlock.fluidPortSides(variant())) {
            FluidPropagator.resetAffectedFluidNetworks(level, worldPosition, dir);
        }
    }

    /**
     * Asks for the destination's handler on the face touching the node and falls back to a
     * sideless lookup; returns the millibuckets moved, or 0 when there is no handler, nothing to
     * move or the transfer returns null.
     */
    private static int pushFluidTo(
            ServerLevel level,
            BlockPos destPos,
            Direction from,
            IFluidHandler source,
            int maxAmount) {
        if (maxAmount <= 0) {
            return 0;
        }
        IFluidHandler destination = level.getCapability(
                Capabilities.FluidHandler.BLOCK, destPos, from);
        if (destination == null) {
            destination = level.getCapability(Capabilities.FluidHandler.BLOCK, destPos, null);
        }
        if (destination == null) {
            return 0;
        }
        FluidStack transferred = FluidUtil.tryFluidTransfer(destination, source, maxAmount, true);
        return transferred == null ? 0 : transferred.getAmount();
    }

    private void applyPortsForContract(ExchangeNodeIoContract contract) {
        prepareAutomationPorts(contract.kind(), contract.direction());
    }

    /**
     * Closes every port first, then opens one port chosen by the variant: INPUT opens the ITEM
     * left funnel, the FLUID port or the shaft as INPUT, and any other direction opens the right
     * funnel, the FLUID port or the shaft as OUTPUT.
     */
    public void prepareAutomationPorts(
            ExchangeCatalogKind kind,
            IoDirection direction) {
        closeAutomationPorts();
        ExchangeNodeVariant variant = variant();
        if (direction == IoDirection.INPUT) {
            switch (variant) {
                case ITEM -> {
                    leftFunnelMode = FunnelMode.INPUT;
                    rightFunnelMode = FunnelMode.CLOSED;
                }
                case FLUID -> fluidPortMode = FunnelMode.INPUT;
                case SU -> shaftPortMode = FunnelMode.INPUT;
            }
            refreshFluidPortConnections();
            return;
        }
        switch (variant) {
            case ITEM -> {
                leftFunnelMode = FunnelMode.CLOSED;
                rightFunnelMode = FunnelMode.OUTPUT;
            }
            case FLUID -> fluidPortMode = FunnelMode.OUTPUT;
            case SU -> shaftPortMode = FunnelMode.OUTPUT;
        }
        refreshFluidPortConnections();
    }

    /**
     * Runs only on a server for fluid-capable variants; it always refreshes port connections, then
     * moves fluid at once for an enabled FLUID contract so the change does not wait for the next
     * fluid tick.
     */
    public void syncFluidNetworkAfterContractChange() {
        if (!handlesFluid() || !(level instanceof ServerLevel sl)) {
            return;
        }
        refreshFluidPortConnections();
        ExchangeNodeIoContract contract = ioContract();
        if (contract == null || !contract.enabled()
                || contract.kind() != ExchangeCatalogKind.FLUID) {
            return;
        }
        if (contract.direction() == IoDirection.INPUT) {
            pullFluidFromAdjacent(sl);
        } else if (!fluidTank.isEmpty()) {
            flushFluidToAdjacent(sl);
        }
    }

    /**
     * Marks the entity dirty on either side; on a server it resets the affected Create fluid
     * networks, invalidates this position's capabilities so neighbours ask again for handlers, and
     * sends a block update. Every port-mode change ends here.
     */
    public void refreshFluidPortConnections() {
        setChanged();
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        if (variant() == ExchangeNodeVariant.FLUID) {
            notifyCreateFluidNetworkAllSides(sl);
        } else {
            notifyCreateFluidNetwork();
        }
        sl.invalidateCapabilities(worldPosition);
        sl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    private void notifyCreateFluidNetwork() {
        if (level instanceof ServerLevel sl) {
            FluidPropagator.resetAffectedFluidNetworks(sl, worldPosition, ExchangeNodeBlock.fluidSide());
        }
    }

    /**
     * Sets the saved binding and registry entry, then validates at once against the server's
     * network, which may replace the id stored here; the link record is written only when an owner
     * is set.
     */
    public void bindToMarket(UUID marketNetworkId) {
        this.marketLinked = true;
        this.linkedMarketId = marketNetworkId;
        syncRegistry();
        if (level instanceof ServerLevel sl) {
            sl.invalidateCapabilities(worldPosition);
            refreshAutomationLink(sl);
            if (owner != null) {
                ExchangeNodeLinkPersistence.recordLink(
                        MarketManager.marketRuntime(sl.getServer()).state, owner, ExchangeSuGrantService.nodeKey(sl, worldPosition));
            }
        }
        setChanged();
    }

    /**
     * Records the unlink before clearing fields, while owner and position still form the node key;
     * it then drops both link flags, removes SU runtime state and invalidates capabilities so
     * neighbours query handlers again.
     */
    public void clearMarketLink() {
        if (level instanceof ServerLevel sl && owner != null) {
            ExchangeNodeLinkPersistence.recordUnlink(
                    MarketManager.marketRuntime(sl.getServer()).state, owner, ExchangeSuGrantService.nodeKey(sl, worldPosition));
        }
        this.marketLinked = false;
        this.linkedMarketId = null;
        this.automationLinkOk = false;
        clearSuOutputStorage();
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
        }
        setChanged();
    }

    /** Validates the market link against the central exchange network id and records it. */
    public void refreshAutomationLink(@Nullable ServerLevel contextLevel) {
        // Reset first, so every early return leaves the link unconfirmed; a disabled central
        // exchange therefore stops automation on each refresh without changing marketLinked.
        this.automationLinkOk = false;
        if (!marketLinked || contextLevel == null) {
            return;
        }
        var runtime = MarketManager.marketRuntime(contextLevel.getServer());
        if (!runtime.state.featureSettings().centralExchangeEnabled()) {
            return;
        }
        // A saved id that differs from the server's network id is overwritten, not refused, so
        // every bound node follows the current network.
        UUID networkId = runtime.state.exchangeAutomationNetworkIdOrCreate();
        if (linkedMarketId == null || !linkedMarketId.equals(networkId)) {
            linkedMarketId = networkId;
            setChanged();
        }
        this.automationLinkOk = true;
        if (owner != null) {
            ExchangeNodeLinkPersistence.recordLink(
                    runtime.state, owner, ExchangeSuGrantService.nodeKey(contextLevel, worldPosition));
        }
    }

    public boolean hasMarketLink() {
        return marketLinked;
    }

    @Override
    public void onLoad() {
        // On a server this registers the node, revalidates the link, records it for the owner and
        // restores or pauses SU kinetics; loadAdditional repeats these steps when a level is
        // already set.
        super.onLoad();
        syncRegistry();
        if (level != null && !level.isClientSide && level instanceof ServerLevel sl) {
            refreshAutomationLink(sl);
            if (marketLinked && owner != null) {
                ExchangeNodeLinkPersistence.recordLink(
                        MarketManager.marketRuntime(sl.getServer()).state, owner, ExchangeSuGrantService.nodeKey(sl, worldPosition));
            }
            resumeSuKineticsAfterLoad(sl);
        }
    }

    public @Nullable UUID getOwner() {
        return owner;
    }

    /**
     * Registers the node under the new owner in the server registry.
     */
    public void setOwner(UUID owner) {
        this.owner = owner;
        syncRegistry();
        setChanged();
    }

    public boolean isAutomationEnabled() {
        return enabled;
    }

    public FunnelMode leftFunnelMode() {
        return leftFunnelMode;
    }

    public FunnelMode rightFunnelMode() {
        return rightFunnelMode;
    }

    public FunnelMode fluidPortMode() {
        return fluidPortMode;
    }

    public FunnelMode shaftPortMode() {
        return shaftPortMode;
    }

    /**
     * true selects the LEFT port, false the RIGHT.
     */
    public void cycleFunnelMode(boolean leftSide) {
        cyclePortMode(leftSide ? PortSide.LEFT : PortSide.RIGHT);
    }

    /**
     * Ignored for null or for variants that disallow manual toggles; ensureOutputPort and
     * ensureInputPort set a mode regardless of variant.
     */
    public void cyclePortMode(PortSide port) {
        if (port == null || !variant().allowsManualPortToggle()) {
            return;
        }
        switch (port) {
            case LEFT -> leftFunnelMode = toggleMode(leftFunnelMode, PortSide.LEFT);
            case RIGHT -> rightFunnelMode = toggleMode(rightFunnelMode, PortSide.RIGHT);
            case FLUID -> fluidPortMode = toggleMode(fluidPortMode, PortSide.FLUID);
            case SHAFT -> shaftPortMode = toggleMode(shaftPortMode, PortSide.SHAFT);
        }
        refreshFluidPortConnections();
    }

    public void ensureOutputPort(PortSide port) {
        switch (port) {
            case LEFT -> leftFunnelMode = FunnelMode.OUTPUT;
            case RIGHT -> rightFunnelMode = FunnelMode.OUTPUT;
            case FLUID -> fluidPortMode = FunnelMode.OUTPUT;
            case SHAFT -> shaftPortMode = FunnelMode.OUTPUT;
        }
        refreshFluidPortConnections();
    }

    public void ensureInputPort(PortSide port) {
        switch (port) {
            case LEFT -> leftFunnelMode = FunnelMode.INPUT;
            case RIGHT -> rightFunnelMode = FunnelMode.INPUT;
            case FLUID -> fluidPortMode = FunnelMode.INPUT;
            case SHAFT -> shaftPortMode = FunnelMode.INPUT;
        }
        refreshFluidPortConnections();
    }

    /**
     * Only on a server and only with an owner; the registry is called again on each sync.
     */
    private void syncRegistry() {
        if (level != null && !level.isClientSide && owner != null) {
            ExchangeNodeRegistry.register(level.getServer(), owner, level.dimension(), worldPosition);
        }
    }

    private void clearRegistry() {
        if (level != null && !level.isClientSide && owner != null) {
            ExchangeNodeRegistry.unregister(level.getServer(), owner, level.dimension(), worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        clearRegistry();
        super.setRemoved();
    }

    /**
     * The first player to claim becomes owner; an existing owner is never replaced here.
     */
    public void tryClaimOwner(Player player) {
        if (owner == null) {
            owner = player.getUUID();
            setChanged();
        }
    }

    /**
     * Non-owners are ignored without a message. After the flip, PAUSED is updated and capabilities
     * invalidated so neighbours lose or regain handlers, and the action bar shows the new state.
     */
    public void togglePausedByOwner(ServerPlayer player) {
        if (owner == null || !owner.equals(player.getUUID())) {
            return;
        }
        enabled = !enabled;
        syncPausedBlockState();
        level.invalidateCapabilities(worldPosition);
        setChanged();
        player.displayClientMessage(Component.translatable(enabled
                        ? "message.create_auction_house.exchange_node.resumed"
                        : "message.create_auction_house.exchange_node.paused")
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.GOLD), true);
    }

    /**
     * PAUSED is the inverse of enabled; setBlock runs only when they disagree, so repeated calls
     * cause no extra block updates.
     */
    private void syncPausedBlockState() {
        if (level == null || level.isClientSide) {
            return;
        }
        BlockState st = getBlockState();
        if (st.getBlock() instanceof ExchangeNodeBlock
                && st.getValue(ExchangeNodeBlock.PAUSED) == enabled) {
            level.setBlock(worldPosition, st.setValue(ExchangeNodeBlock.PAUSED, !enabled), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Branches are tried in order and each returns: owner sneak-use on a linked node unlinks; a
     * player in a link session links it unless someone else owns it; the owner toggles an existing
     * contract; the owner of a linked node pauses or resumes; anyone else gets a status message.
     */
    public void onPlayerInteract(ServerLevel level, ServerPlayer player) {
        refreshAutomationLink(level);
        if (player.isSecondaryUseActive() && owner != null && owner.equals(player.getUUID()) && hasMarketLink()) {
            clearMarketLink();
            player.displayClientMessage(Component.translatable("message.create_auction_house.exchange_node.unlinked")
                    .withStyle(ChatFormatting.GREEN), true);
            return;
        }
        if (ExchangeNodeLinkSession.isAwaiting(level.getServer(), player.getUUID())) {
            if (owner != null && !owner.equals(player.getUUID())) {
                player.displayClientMessage(Component.translatable("message.create_auction_house.exchange_node.wrong_owner")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            // Ownership is claimed before linking so the link is recorded under an owner.
            tryClaimOwner(player);
            if (!ExchangeNodeLinker.tryLinkNodeToMarket(level, this, player)) {
                player.displayClientMessage(Component.translatable("message.create_auction_house.node_link.failed")
                        .withStyle(ChatFormatting.RED), true);
            } else {
                // The session is cleared only after success, so after a failed attempt the player
                // can click again.
                ExchangeNodeLinkSession.clear(level.getServer(), player.getUUID());
                player.displayClientMessage(Component.translatable("message.create_auction_house.node_link.bound_success")
                        .withStyle(ChatFormatting.GREEN), true);
            }
            return;
        }
        if (owner != null && owner.equals(player.getUUID())
                && ioContract() != null
                && !player.isSecondaryUseActive()) {
            var result = MarketManager.marketRuntime(level.getServer()).exchangeNodeContractService()
                    .toggleContractAtNode(player, this);
            player.displayClientMessage(Component.literal(result.userMessage())
                    .withStyle(result.code() == MarketErrorCode.OK
                            ? ChatFormatting.GREEN
                            : ChatFormatting.RED), true);
            return;
        }
        // Reached by the owner only when no contract is set, since sneaking on a linked node
        // already unlinked it above.
        if (owner != null && owner.equals(player.getUUID()) && (automationLinkOk || hasMarketLink())) {
            togglePausedByOwner(player);
            return;
        }
        if (!hasMarketLink()) {
            player.displayClientMessage(Component.translatable("message.create_auction_house.exchange_node.await_link")
                    .withStyle(ChatFormatting.GRAY), true);
        } else {
            player.displayClientMessage(Component.translatable("message.create_auction_house.exchange_node.link_invalid")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Pops every buffer slot as an item at pos and then empties the tank without dropping any
     * fluid.
     */
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < intakeBuffer.getSlots(); i++) {
            dropSlot(level, pos, intakeBuffer, i);
        }
        for (int i = 0; i < leftOutputBuffer.getSlots(); i++) {
            dropSlot(level, pos, leftOutputBuffer, i);
        }
        for (int i = 0; i < rightOutputBuffer.getSlots(); i++) {
            dropSlot(level, pos, rightOutputBuffer, i);
        }
        dropSlot(level, pos, shaftBuffer, 0);
        fluidTank.setFluid(FluidStack.EMPTY);
    }

    /**
     * Empty slots are skipped; a popped stack is removed from its slot.
     */
    private static void dropSlot(Level level, BlockPos pos, ItemStackHandler handler, int slot) {
        ItemStack stack = handler.getStackInSlot(slot);
        if (!stack.isEmpty()) {
            Block.popResource(level, pos, stack);
            handler.setStackInSlot(slot, ItemStack.EMPTY);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("intake", intakeBuffer.serializeNBT(registries));
        tag.put("left_output", leftOutputBuffer.serializeNBT(registries));
        tag.put("right_output", rightOutputBuffer.serializeNBT(registries));
        tag.put("shaft", shaftBuffer.serializeNBT(registries));
        tag.put("fluid", fluidTank.writeToNBT(registries, new CompoundTag()));
        tag.putString("left_funnel", leftFunnelMode.name());
        tag.putString("right_funnel", rightFunnelMode.name());
        tag.putString("fluid_port", fluidPortMode.name());
        tag.putString("shaft_port", shaftPortMode.name());
        tag.putLong("su_intake_milli", suIntakeMilliAccrual);
        tag.putInt("su_intake_minute_ticks", suIntakeMinuteTicks);
        if (owner != null) {
            tag.putUUID("owner", owner);
        }
        tag.putBoolean("enabled", enabled);
        tag.putBoolean("market_linked", marketLinked);
        if (linkedMarketId != null) {
            CompoundTag link = new CompoundTag();
            link.putUUID("market_id", linkedMarketId);
            tag.put("market_link", link);
        }
        tag.putBoolean("shaft_anim", shaftAnimActive);
        tag.putFloat("shaft_anim_speed", shaftAnimSpeed);
        if (ioContract != null) {
            tag.put("io_contract", ioContract.save());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("intake")) {
            intakeBuffer.deserializeNBT(registries, tag.getCompound("intake"));
        }
        if (tag.contains("left_output")) {
            leftOutputBuffer.deserializeNBT(registries, tag.getCompound("left_output"));
        }
        if (tag.contains("right_output")) {
            rightOutputBuffer.deserializeNBT(registries, tag.getCompound("right_output"));
        } else if (tag.contains("output")) {
            rightOutputBuffer.deserializeNBT(registries, tag.getCompound("output"));
        }
        if (tag.contains("shaft")) {
            shaftBuffer.deserializeNBT(registries, tag.getCompound("shaft"));
        }
        // The type check keeps a tag of the wrong type from being read as a tank.
        if (tag.contains("fluid", Tag.TAG_COMPOUND)) {
            fluidTank.readFromNBT(registries, tag.getCompound("fluid"));
        }
        migrateLegacySchedules(tag);
        // Each stored mode name must match a FunnelMode constant exactly, or valueOf throws.
        leftFunnelMode = tag.contains("left_funnel")
                ? FunnelMode.valueOf(tag.getString("left_funnel")) : FunnelMode.CLOSED;
        rightFunnelMode = tag.contains("right_funnel")
                ? FunnelMode.valueOf(tag.getString("right_funnel")) : FunnelMode.CLOSED;
        fluidPortMode = tag.contains("fluid_port")
                ? FunnelMode.valueOf(tag.getString("fluid_port")) : FunnelMode.CLOSED;
        shaftPortMode = tag.contains("shaft_port")
                ? FunnelMode.valueOf(tag.getString("shaft_port")) : FunnelMode.CLOSED;
        suIntakeMilliAccrual = tag.getLong("su_intake_milli");
        suIntakeMinuteTicks = tag.contains("su_intake_minute_ticks")
                ? tag.getInt("su_intake_minute_ticks") : 0;
        owner = tag.contains("owner") ? tag.getUUID("owner") : null;
        // A missing "enabled" key counts as enabled.
        enabled = !tag.contains("enabled") || tag.getBoolean("enabled");
        // Has an effect only when a server level is already set on the entity.
        syncPausedBlockState();
        // Reset so that a tag without link keys cannot keep an id from memory.
        linkedMarketId = null;
        marketLinked = tag.getBoolean("market_linked");
        shaftAnimActive = tag.getBoolean("shaft_anim");
        shaftAnimSpeed = tag.contains("shaft_anim_speed") ? tag.getFloat("shaft_anim_speed") : 0f;
        ioContract = tag.contains("io_contract", Tag.TAG_COMPOUND)
                ? ExchangeNodeIoContract.load(tag.getCompound("io_contract")) : null;
        // The saved port modes read above are replaced by the contract's ports, or all closed, so
        // after load the contract decides the ports.
        if (ioContract != null) {
            applyPortsForContract(ioContract);
        } else {
            closeAutomationPorts();
        }
        syncRegistry();
        if (tag.contains("market_link", Tag.TAG_COMPOUND)) {
            CompoundTag link = tag.getCompound("market_link");
            if (link.hasUUID("market_id")) {
                linkedMarketId = link.getUUID("market_id");
            }
        } else if (tag.contains("ce_link", Tag.TAG_COMPOUND)) {
            CompoundTag link = tag.getCompound("ce_link");
            if (link.hasUUID("exchange_id")) {
                linkedMarketId = link.getUUID("exchange_id");
            }
        }
        // A saved market id on its own also marks the node as linked.
        if (!marketLinked && linkedMarketId != null) {
            marketLinked = true;
        }
        if (level instanceof ServerLevel sl) {
            refreshAutomationLink(sl);
            if (marketLinked && owner != null) {
                ExchangeNodeLinkPersistence.recordLink(
                        MarketManager.marketRuntime(sl.getServer()).state, owner, ExchangeSuGrantService.nodeKey(sl, worldPosition));
            }
            resumeSuKineticsAfterLoad(sl);
        }
    }

    /** Restores SU output kinetics after load, or pauses them when the link is not valid. */
    private void resumeSuKineticsAfterLoad(ServerLevel level) {
        // With a valid link, a paused node or a non-SU variant returns without touching the shaft;
        // only a missing or unconfirmed link forces a pause.
        if (!handlesSu() || !marketLinked || !automationLinkOk || !enabled) {
            if (!marketLinked || !automationLinkOk) {
                pauseShaftKinetics(level);
            }
            return;
        }
        ExchangeNodeIoContract contract = ioContract;
        if (contract == null || !contract.enabled()) {
            return;
        }
        if (contract.kind() != ExchangeCatalogKind.SU) {
            return;
        }
        ExchangeNodeContractService contractService =
                MarketManager.marketRuntime(level.getServer()).exchangeNodeContractService();
        // Only SU output contracts change kinetics here: with an active rate the contract service
        // rebuilds the output, otherwise the shaft is cleared.
        if (contract.direction() == IoDirection.OUTPUT) {
            String key = ExchangeSuGrantService.nodeKey(level, worldPosition);
            ExchangeSuRuntimeService.migrateLegacyGrants(
                    MarketManager.marketRuntime(level.getServer()).state, key, level.getGameTime());
            if (ExchangeSuRuntimeService.activeSuPerMinute(
                    MarketManager.marketRuntime(level.getServer()).state, key) > 0L) {
                contractService.refreshSuOutputKinetics(level, this);
            } else {
                pauseShaftKinetics(level);
            }
        }
    }

    /**
     * Turns the first enabled entry of an old "schedules" list into an enabled OUTPUT contract
     * carrying its catalog id, kind, quantity, interval and next run tick, and opens ports for it;
     * later entries are ignored. Nothing happens without a list or when a contract is already
     * held.
     */
    private void migrateLegacySchedules(CompoundTag tag) {
        if (!tag.contains("schedules", Tag.TAG_LIST) || ioContract != null) {
            return;
        }
        ListTag list = tag.getList("schedules", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ExchangeNodeScheduleEntry entry = ExchangeNodeScheduleEntry.load(list.getCompound(i));
            if (!entry.enabled()) {
                continue;
            }
            ioContract = new ExchangeNodeIoContract(
                    entry.catalogItemId(),
                    entry.kind(),
                    entry.quantityPerPulse(),
                    entry.intervalTicks(),
                    IoDirection.OUTPUT,
                    entry.nextRunTick(),
                    true);
            applyPortsForContract(ioContract);
            return;
        }
    }

    /**
     * Without an SU variant or an SU contract the animation is switched off. Otherwise rpm is the
     * largest magnitude among the network rpm near the shaft and the rpm injected at each shaft
     * connection, keeping its sign.
     */
    private void syncShaftAnimation(ServerLevel level) {
        if (!handlesSu()) {
            if (shaftAnimActive) {
                setShaftAnimState(false, 0f);
            }
            return;
        }
        ExchangeNodeIoContract contract = ioContract();
        if (contract == null || contract.kind() != ExchangeCatalogKind.SU) {
            if (shaftAnimActive) {
                setShaftAnimState(false, 0f);
            }
            return;
        }
        Direction facing = getBlockState().getValue(ExchangeNodeBlock.FACING);
        ExchangeNodeVariant variant = variant();
        float rpm = ExchangeNodeKineticBridge.networkRpmNearShaft(level, worldPosition, facing);
        float bestInjected = 0f;
        for (Direction dir : ExchangeNodeBlock.shaftConnectionDirections(facing, variant)) {
            float injected = ExchangeNodeKineticBridge.getInjectedRpm(level, worldPosition.relative(dir));
            if (Math.abs(injected) > Math.abs(bestInjected)) {
                bestInjected = injected;
            }
        }
        if (Math.abs(bestInjected) > Math.abs(rpm)) {
            rpm = bestInjected;
        }
        // When neither source shows motion of at least 0.5, the speeds of neighbouring kinetic
        // block entities are checked as well.
        if (Math.abs(rpm) < 0.5f) {
            for (Direction dir : ExchangeNodeBlock.shaftConnectionDirections(facing, variant)) {
                var shaftBe = level.getBlockEntity(worldPosition.relative(dir));
                if (shaftBe instanceof KineticBlockEntity kinetic) {
                    float speed = kinetic.getSpeed();
                    if (Math.abs(speed) > Math.abs(rpm)) {
                        rpm = speed;
                    }
                }
            }
        }
        // An enabled SU intake with the shaft in INPUT mode animates even while no rotation is
        // measured.
        boolean intakeSu = activeIntakeContract() != null
                && activeIntakeContract().kind() == ExchangeCatalogKind.SU
                && shaftPortMode == FunnelMode.INPUT;
        long activeOutputSu = 0L;
        if (shaftPortMode == FunnelMode.OUTPUT) {
            String key = ExchangeSuGrantService.nodeKey(level, worldPosition);
            MarketWorldState state = MarketManager.marketRuntime(level.getServer()).state;
            long tick = level.getGameTime();
            activeOutputSu = ExchangeSuRuntimeService.activeSuPerMinute(state, key);
        }
        boolean outputSu = marketLinked && automationLinkOk && enabled
                && ioContract != null
                && ioContract.enabled()
                && ioContract.direction() == IoDirection.OUTPUT
                && ioContract.kind() == ExchangeCatalogKind.SU
                && shaftPortMode == FunnelMode.OUTPUT
                && activeOutputSu > 0L;

        // Example: rpm 30 gives speed 0.5; rpm 0.3 with an SU intake gives a slow 0.25; with
        // neither, speed 0 and inactive. A negative rpm keeps its sign in the speed.
        boolean active = Math.abs(rpm) >= 0.5f || intakeSu;
        float animSpeed = Math.abs(rpm) >= 0.5f ? rpm / 60f : (intakeSu ? 0.25f : 0f);
        setShaftAnimState(active, animSpeed);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named "shaft" with zero transition ticks drives the looping animation.
        controllers.add(new AnimationController<>(this, "shaft", 0, this::shaftSpinAnim));
    }

    private PlayState shaftSpinAnim(AnimationState<ExchangeNodeBlockEntity> state) {
        // Runs on the client from the synced fields; an inactive shaft or a speed under 0.001
        // stops the animation, otherwise the synced speed scales playback.
        if (!shaftAnimActive || Math.abs(shaftAnimSpeed) < 0.001f) {
            state.getController().setAnimationSpeed(0.0);
            return PlayState.STOP;
        }
        state.getController().setAnimationSpeed(shaftAnimSpeed);
        return state.setAndContinue(RawAnimation.begin().thenLoop("animation"));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animCache;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putBoolean("shaft_anim", shaftAnimActive);
        tag.putFloat("shaft_anim_speed", shaftAnimSpeed);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        shaftAnimActive = tag.getBoolean("shaft_anim");
        shaftAnimSpeed = tag.contains("shaft_anim_speed") ? tag.getFloat("shaft_anim_speed") : 0f;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        handleUpdateTag(pkt.getTag(), registries);
    }

    /**
     * Insert-only view of the intake buffer; extraction always yields nothing. Each insert is
     * checked against the active ITEM intake contract, a confirmed link, an online owner and the
     * automation service's catalog mapping and supply permission.
     */
    private static final class CatalogFilteredInsertHandler implements IItemHandler {
        private final ExchangeNodeBlockEntity node;
        private final ItemStackHandler inner;

        CatalogFilteredInsertHandler(ExchangeNodeBlockEntity node, ItemStackHandler inner) {
            this.node = node;
            this.inner = inner;
        }

        @Override
        public int getSlots() {
            return inner.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inner.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A refused stack is returned whole, which callers read as nothing inserted.
            if (stack.isEmpty() || !mayAccept(stack)) {
                return stack;
            }
            return inner.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inner.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return mayAccept(stack);
        }

        /**
         * The link is refreshed once when not yet confirmed. Example: a stack whose catalog id
         * differs from contract.catalogItemId() is refused even when every other check passes, and
         * no stack is accepted while the owner is offline.
         */
        private boolean mayAccept(ItemStack stack) {
            ExchangeNodeIoContract contract = node.activeIntakeContract();
            if (contract == null || contract.kind() != ExchangeCatalogKind.ITEM) {
                return false;
            }
            if (stack.isEmpty() || !(node.level instanceof ServerLevel serverLevel)
                    || node.owner == null) {
                return false;
            }
            if (!node.automationLinkOk) {
                node.refreshAutomationLink(serverLevel);
            }
            if (!node.automationLinkOk) {
                return false;
            }
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(node.owner);
            if (player == null) {
                return false;
            }
            ExchangeNodeAutomationService automation = MarketManager.marketRuntime(serverLevel.getServer()).exchangeNodeAutomationService();
            var catalogId = automation.catalogItemIdForStack(stack);
            return catalogId.isPresent()
                    && catalogId.get().equals(contract.catalogItemId())
                    && automation.allowedToSupply(player, catalogId.get());
        }
    }

    /**
     * Zero slots and rejection of everything, so a CLOSED funnel appears as an empty inventory.
     */
    private static final class ClosedItemHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return 0;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 0;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * The mode is fixed when the handler is built. Filling needs INPUT mode, an active FLUID
     * intake contract and a matching fluid id; draining needs OUTPUT mode.
     */
    private static final class ContractFluidHandler implements IFluidHandler {
        private final ExchangeNodeBlockEntity node;
        private final FluidTank tank;
        private final FunnelMode mode;

        ContractFluidHandler(ExchangeNodeBlockEntity node, FluidTank tank, FunnelMode mode) {
            this.node = node;
            this.tank = tank;
            this.mode = mode;
        }

        @Override
        public int getTanks() {
            return tank.getTanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return this.tank.getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank) {
            return this.tank.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return this.tank.isFluidValid(tank, stack);
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (mode != FunnelMode.INPUT || resource.isEmpty()) {
                return 0;
            }
            ExchangeNodeIoContract contract = node.activeIntakeContract();
            if (contract == null || contract.kind() != ExchangeCatalogKind.FLUID) {
                return 0;
            }
            String fluidId = resource.getFluid().builtInRegistryHolder().unwrapKey()
                    .map(k -> k.location().toString()).orElse("");
            if (!ExchangeNodeBlockEntity.fluidMatchesContract(contract, fluidId)) {
                return 0;
            }
            int maxMb = ExchangeNodeFluidUnits.millibucketsForCatalogUnits(
                    contract.catalogItemId(), contract.quantityPerPulse());
            if (maxMb <= 0) {
                return 0;
            }
            // Each fill is capped at one pulse. Example: with 1000 mB per pulse, an offer of 4000
            // adds at most 1000 in this call, and a pipe calling again can add another 1000.
            FluidStack limited = resource.copy();
            limited.setAmount(Math.min(limited.getAmount(), maxMb));
            return tank.fill(limited, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            return mode == FunnelMode.OUTPUT ? tank.drain(resource, action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            return mode == FunnelMode.OUTPUT ? tank.drain(maxDrain, action) : FluidStack.EMPTY;
        }
    }

    /**
     * Exposes an output buffer for pulling only; every insert comes back whole.
     */
    private static final class ExtractOnlyHandler implements IItemHandler {
        private final ItemStackHandler inner;

        ExtractOnlyHandler(ItemStackHandler inner) {
            this.inner = inner;
        }

        @Override
        public int getSlots() {
            return inner.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inner.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return inner.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return inner.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * Mode-gated view of the tank with no contract checks; the flush methods use it in OUTPUT mode
     * as the source they drain from.
     */
    private static final class ModeFluidHandler implements IFluidHandler {
        private final FluidTank tank;
        private final FunnelMode mode;

        ModeFluidHandler(FluidTank tank, FunnelMode mode) {
            this.tank = tank;
            this.mode = mode;
        }

        @Override
        public int getTanks() {
            return tank.getTanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return this.tank.getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank) {
            return this.tank.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return this.tank.isFluidValid(tank, stack);
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            return mode == FunnelMode.INPUT ? tank.fill(resource, action) : 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            return mode == FunnelMode.OUTPUT ? tank.drain(resource, action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            return mode == FunnelMode.OUTPUT ? tank.drain(maxDrain, action) : FluidStack.EMPTY;
        }
    }
}
