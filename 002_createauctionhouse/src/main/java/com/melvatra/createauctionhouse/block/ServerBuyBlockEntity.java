/*
 * Runs a block that, while switched on and owned, periodically buys a configured server-shop item
 * for its owner and keeps the purchased items in its own inventory. Settings enter through
 * applyConfig, which lets the trade service validate them before copying them into fields. The
 * static tick method counts ticks up to intervalTicks and then calls attemptBuy. attemptBuy checks
 * a chain of gates, buys, and records each outcome in lastStatus, which is saved and loaded along
 * with the settings.
 */
package com.melvatra.createauctionhouse.block;

import com.melvatra.createauctionhouse.init.AHBlockEntities;
import com.melvatra.createauctionhouse.market.domain.AutoBlockIntervalUnit;
import com.melvatra.createauctionhouse.market.domain.AutoBlockSettings;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.platform.ItemKeyAdapter;
import com.melvatra.createauctionhouse.market.service.AutoBlockTradeService;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class ServerBuyBlockEntity extends AbstractAutoBlockEntity implements MenuProvider {
    /**
     * Used only as the starting field value; loadAdditional does not fall back to it but
     * recomputes ticks from the unit and value when the tag lacks interval_ticks.
     */
    public static final int DEFAULT_INTERVAL_TICKS = 100;

    public static final AutoBlockIntervalUnit DEFAULT_INTERVAL_UNIT = AutoBlockIntervalUnit.SECONDS;
    public static final int DEFAULT_INTERVAL_VALUE = 5;
    public static final int DEFAULT_QUANTITY = 1;
    public static final long DEFAULT_MONEY_CUTOFF_MILLS = 0;
    public static final boolean DEFAULT_RUNNING = false;

    private String shopItemId = "";
    private AutoBlockIntervalUnit intervalUnit = DEFAULT_INTERVAL_UNIT;
    private int intervalValue = DEFAULT_INTERVAL_VALUE;
    private int intervalTicks = DEFAULT_INTERVAL_TICKS;
    private int quantity = DEFAULT_QUANTITY;
    private long moneyCutoffMills = DEFAULT_MONEY_CUTOFF_MILLS;
    private boolean running = DEFAULT_RUNNING;
    /**
     * Ticks counted since the last buy attempt or config change. It is not saved, so it restarts
     * at zero after a reload.
     */
    private int tickCounter;
    private String lastStatus = "";
    /**
     * Makes the idle branch of tick write "Stopped" and call setChanged once per stop instead of
     * every tick. It is not saved, so after a load the first idle tick overwrites the stored
     * lastStatus.
     */
    private boolean stoppedStatusSet;

    public ServerBuyBlockEntity(BlockPos pos, BlockState state) {
        super(AHBlockEntities.SERVER_BUY_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    protected boolean canAcceptInsert(ItemStack stack) {
        // Rejecting every insert means the inventory is filled only by insertDelivery.
        return false;
    }

    public String shopItemId() {
        return shopItemId;
    }

    public AutoBlockIntervalUnit intervalUnit() {
        return intervalUnit;
    }

    public int intervalValue() {
        return intervalValue;
    }

    public int intervalTicks() {
        return intervalTicks;
    }

    public int quantity() {
        return quantity;
    }

    public long moneyCutoffMills() {
        return moneyCutoffMills;
    }

    public boolean running() {
        return running;
    }

    public String lastStatus() {
        return lastStatus;
    }

    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
        setChanged();
    }

    /**
     * The owner is matched by UUID. Any other player needs the permission level taken from the
     * market's admin settings. A null ownerId() fails the equals check and falls through to the
     * permission test.
     */
    public boolean isOwnerOrOp(ServerPlayer player) {
        if (player.getUUID().equals(ownerId())) {
            return true;
        }
        int adminLevel = MarketManager.marketRuntime(player.server)
                .state
                .adminSettings()
                .adminPermissionLevel();
        return player.hasPermissions(adminLevel);
    }

    /**
     * Validation runs on the interval already converted to ticks, with a null unit treated as
     * SECONDS. Fields change only when the result is OK. For any other code the block keeps its
     * old settings and the result is returned unchanged for the caller to report.
     */
    public MarketResult applyConfig(
            MinecraftServer server,
            String shopId,
            AutoBlockIntervalUnit unit,
            int intervalValueIn,
            int quantityIn,
            long moneyCutoffMillsIn,
            boolean runningIn
    ) {
        AutoBlockTradeService service = MarketManager.marketRuntime(server).autoBlockTradeService;
        AutoBlockIntervalUnit resolvedUnit = unit == null ? AutoBlockIntervalUnit.SECONDS : unit;
        int resolvedIntervalTicks = resolvedUnit.toTicks(intervalValueIn);
        MarketResult result = service.validateBuyConfig(
                shopId,
                resolvedIntervalTicks,
                quantityIn,
                moneyCutoffMillsIn
        );
        if (result.code() == MarketErrorCode.OK) {
            this.shopItemId = shopId;
            this.intervalUnit = resolvedUnit;
            // The stored value is clamped to at least 1, while intervalTicks keeps the tick count
            // computed from the raw input.
            this.intervalValue = Math.max(1, intervalValueIn);
            this.intervalTicks = resolvedIntervalTicks;
            this.quantity = quantityIn;
            this.moneyCutoffMills = Math.max(0, moneyCutoffMillsIn);
            this.running = runningIn;
            // Restarting the counter makes the new interval count from now. Clearing the flag lets
            // a later stop write its status again.
            this.tickCounter = 0;
            this.stoppedStatusSet = false;
            this.lastStatus = running ? "Running" : "Stopped";
            setChanged();
        }
        return result;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("shop_item_id", shopItemId);
        tag.putString("interval_unit", intervalUnit.wireName());
        tag.putInt("interval_value", intervalValue);
        tag.putInt("interval_ticks", intervalTicks);
        tag.putInt("quantity", quantity);
        tag.putLong("money_cutoff_mills", moneyCutoffMills);
        tag.putBoolean("running", running);
        tag.putString("last_status", lastStatus);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing key falls back to its default. Stored numbers are clamped: ticks and quantity
        // to at least 1, the cutoff to at least 0. intervalUnit and intervalValue must be read
        // before interval_ticks, because a missing tick count is rebuilt from them. An absent
        // running key means stopped.
        super.loadAdditional(tag, registries);
        shopItemId = tag.getString("shop_item_id");
        intervalUnit = tag.contains("interval_unit")
                ? AutoBlockIntervalUnit.fromWire(tag.getString("interval_unit"))
                : DEFAULT_INTERVAL_UNIT;
        intervalValue = tag.contains("interval_value")
                ? Math.max(1, tag.getInt("interval_value"))
                : DEFAULT_INTERVAL_VALUE;
        intervalTicks = tag.contains("interval_ticks")
                ? Math.max(1, tag.getInt("interval_ticks"))
                : intervalUnit.toTicks(intervalValue);
        quantity = tag.contains("quantity")
                ? Math.max(1, tag.getInt("quantity"))
                : DEFAULT_QUANTITY;
        moneyCutoffMills = tag.contains("money_cutoff_mills")
                ? Math.max(0, tag.getLong("money_cutoff_mills"))
                : DEFAULT_MONEY_CUTOFF_MILLS;
        running = tag.contains("running") && tag.getBoolean("running");
        lastStatus = tag.getString("last_status");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_auction_house.server_buy_block");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new ServerBuyBlockMenu(containerId, playerInventory, this);
    }

    /**
     * Runs only on the server. The counter advances only while the block is running, has a shop
     * item and has an owner. With intervalTicks 100, the 100th such tick resets the counter to 0
     * and calls attemptBuy.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, ServerBuyBlockEntity be) {
        if (level.isClientSide() || level.getServer() == null) {
            return;
        }
        if (!be.running) {
            if (!be.stoppedStatusSet) {
                be.lastStatus = "Stopped";
                be.stoppedStatusSet = true;
                be.setChanged();
            }
            return;
        }
        if (be.shopItemId.isBlank() || be.ownerId() == null) {
            return;
        }
        be.tickCounter++;
        if (be.tickCounter < be.intervalTicks) {
            return;
        }
        be.tickCounter = 0;
        be.attemptBuy(level, pos);
    }

    /**
     * Each gate that fails sets a status and returns before any purchase. The gates run in this
     * order: feature enabled, balance cutoff, stock limit, item availability, room for the
     * delivery. Every path ends in setChanged so the status is saved.
     */
    private void attemptBuy(Level level, BlockPos pos) {
        var server = level.getServer();
        AutoBlockTradeService service = MarketManager.marketRuntime(server).autoBlockTradeService;
        if (!service.isBuyBlockEnabled()) {
            lastStatus = "Buy blocks disabled";
            setChanged();
            return;
        }
        // A cutoff of 0 turns off the balance check. Otherwise the owner must be able to afford
        // the cutoff amount.
        if (moneyCutoffMills > 0 && !service.canAfford(server, ownerId(), moneyCutoffMills)) {
            lastStatus = "Balance cutoff";
            setChanged();
            return;
        }
        AutoBlockSettings cfg = service.settings();
        // The limit is compared against the total item count across all slots, not the number of
        // stacks. For example, two full slots of 64 count as 128.
        if (currentStockCount() >= cfg.buyMaxStockInBlock()) {
            lastStatus = "Output full";
            setChanged();
            return;
        }

        ServerShopItem item = service.findEnabledShopItem(shopItemId).orElse(null);
        if (item == null) {
            lastStatus = "Shop item unavailable";
            setChanged();
            return;
        }

        // The configured quantity is capped per cycle, and the status message reports the capped
        // amount. For example, quantity 200 with a cap of 64 buys 64.
        long qty = Math.min(quantity, cfg.buyMaxQuantityPerCycle());
        // The sample is built from the item's display stack and is used only to measure room
        // before buying. An empty sample counts as no room.
        var sample = new ItemKeyAdapter().createStack(item.displayStack(), level.registryAccess());
        if (sample.isEmpty() || !canInsert(sample, qty)) {
            lastStatus = "No room for delivery";
            setChanged();
            return;
        }

        // buyForBlock fills the holder. The delivery is inserted only when the result is OK and
        // the holder received a value; otherwise the service's user message becomes the status.
        AutoBlockTradeService.BuyExecutionHolder holder = new AutoBlockTradeService.BuyExecutionHolder();
        var result = service.buyForBlock(server, ownerId(), shopItemId, qty, holder);
        if (result.code() == MarketErrorCode.OK && holder.value != null) {
            AutoBlockTradeService.BuyExecution execution = holder.value;
            ItemStack delivery = new ItemKeyAdapter().createStack(execution.delivery(), level.registryAccess());
            insertDelivery(level, pos, delivery);
            lastStatus = "Bought " + qty + "x " + item.displayName();
        } else {
            lastStatus = result.userMessage();
        }
        setChanged();
    }

    private long currentStockCount() {
        long total = 0;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            total += inventory.getStackInSlot(slot).getCount();
        }
        return total;
    }

    /**
     * An empty slot counts as room for a full stack, a slot with the same item and components
     * counts its free space, and any other slot counts nothing. Example with max stack 64 and
     * quantity 100: slots [empty, same item with 40, other item] leave 100 - 64 - 24 = 12, so the
     * result is false.
     */
    private boolean canInsert(ItemStack sample, long quantity) {
        long remaining = quantity;
        int maxStack = sample.getMaxStackSize();
        for (int slot = 0; slot < inventory.getSlots() && remaining > 0; slot++) {
            ItemStack existing = inventory.getStackInSlot(slot);
            if (existing.isEmpty()) {
                remaining -= maxStack;
            } else if (ItemStack.isSameItemSameComponents(existing, sample)) {
                remaining -= Math.max(0, maxStack - existing.getCount());
            }
        }
        return remaining <= 0;
    }

    /**
     * Works on a copy of the delivery and fills slots in order, splitting the delivery across
     * empty slots up to the max stack and topping up matching stacks. Anything that does not fit
     * is dropped into the world at the block's position rather than lost.
     */
    private void insertDelivery(Level level, BlockPos pos, ItemStack delivery) {
        ItemStack remaining = delivery.copy();
        int maxStack = remaining.getMaxStackSize();
        for (int slot = 0; slot < inventory.getSlots() && !remaining.isEmpty(); slot++) {
            ItemStack existing = inventory.getStackInSlot(slot);
            if (existing.isEmpty()) {
                int put = Math.min(remaining.getCount(), maxStack);
                inventory.setStackInSlot(slot, remaining.copyWithCount(put));
                remaining.shrink(put);
            } else if (ItemStack.isSameItemSameComponents(existing, remaining)) {
                int space = maxStack - existing.getCount();
                int put = Math.min(space, remaining.getCount());
                if (put > 0) {
                    existing.grow(put);
                    // The grown stack is written back through setStackInSlot so the change goes
                    // through the inventory's own setter.
                    inventory.setStackInSlot(slot, existing);
                    remaining.shrink(put);
                }
            }
        }
        if (!remaining.isEmpty()) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), remaining);
        }
    }
}
