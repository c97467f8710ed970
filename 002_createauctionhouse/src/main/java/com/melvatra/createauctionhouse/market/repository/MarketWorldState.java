/*
 * Holds the in-memory market state of a world: id counters, settings records, status text, pricing
 * flags, legacy NBT data, and many maps of listings, orders, exchange data, player choices and
 * session objects. Repositories share one instance and read or change its maps in place through
 * accessors that return the live collections. Changes made that way do not set the dirty flag, so
 * callers mark the state through markDirty or setDirty. The class does no locking, and its hash
 * maps are not thread-safe, so any concurrent access has to be guarded from outside.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeRule;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSnapshot;
import com.melvatra.createauctionhouse.market.domain.CompanyStockState;
import com.melvatra.createauctionhouse.market.domain.DailyRewardHistoryEntry;
import com.melvatra.createauctionhouse.market.domain.DailyRewardSettings;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;
import com.melvatra.createauctionhouse.market.domain.ExchangeOhlcvCandle;
import com.melvatra.createauctionhouse.market.domain.ExchangeSyntheticRollup;
import com.melvatra.createauctionhouse.market.domain.FeatureSettings;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.OrderSettings;
import com.melvatra.createauctionhouse.market.domain.PlayerBalanceSnapshot;
import com.melvatra.createauctionhouse.market.domain.PlayerMarketProfile;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.service.ExchangeSuGrantService;
import com.melvatra.createauctionhouse.market.service.ExchangeSuRuntimeService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Fields fall into counters, replaceable settings and status values, and final collections.
 * Because the collections are final, the references the accessors return stay valid for the life
 * of the instance.
 */
public final class MarketWorldState {
    /**
     * Each counter starts at 1 and holds the id the next call will return, so a fresh state hands
     * out ids 1, 2 and 3 in turn.
     */
    private long nextListingId = 1L;
    private long nextOrderId = 1L;
    private long nextMailboxId = 1L;
    private long nextLedgerId = 1L;

    /**
     * Settings records start from their defaults and are replaced whole through the setters.
     */
    private FeatureSettings featureSettings = FeatureSettings.defaults();
    private CentralExchangeSettings centralExchangeSettings = CentralExchangeSettings.defaults();
    private AdminSettings adminSettings = AdminSettings.defaults();
    private AuctionSettings auctionSettings = AuctionSettings.defaults();
    private OrderSettings orderSettings = OrderSettings.defaults();
    /**
     * Unlike the other settings, these pricing defaults are written out here as literal arguments
     * instead of coming from a defaults factory. Their meaning is fixed by the order of the
     * DynamicPricingSettings constructor parameters.
     */
    private DynamicPricingSettings dynamicPricingSettings = new DynamicPricingSettings(
        true,
        300L,
        0.20D,
        0.05D,
        0.001D,
        1024L,
        0.25D,
        10.0D,
        false,
        true,
        -1024L
    );

    /**
     * Starts false. Only setDirty and markDirty change it, and the map accessors leave it
     * untouched.
     */
    private boolean dirty;
    /**
     * Status texts start with placeholder phrases and change only through their setters.
     */
    private String lastSaveStatus = "Never saved";
    private String lastReloadStatus = "Never loaded";
    private String lastIndexRebuildStatus = "Not rebuilt";
    private String lastErrorMessage = "";
    /**
     * pricingUsesMills starts true and both normalization flags start false. These are stored
     * values only, and nothing in this class reads them.
     */
    private boolean pricingUsesMills = true;
    private boolean minPriceMillsNormalized;
    private boolean pricingMicroMillsNormalized;

    /**
     * Insertion-ordered maps iterate keys in the order they were first added, and putting an
     * existing key again does not move it. Listings, orders, mailbox entries and ledger entries
     * are keyed by long id.
     */
    private final Map<Long, Listing> listings = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, MailboxEntry> mailbox = new LinkedHashMap<>();
    private final Map<Long, LedgerEntry> ledger = new LinkedHashMap<>();
    private final Map<String, ServerShopItem> serverShopItems = new LinkedHashMap<>();
    private final Map<String, ServerSellItem> serverSellItems = new LinkedHashMap<>();
    /**
     * Legacy role data is kept as raw NBT tags rather than as domain objects.
     */
    private CompoundTag legacyRolePrefix = new CompoundTag();
    private net.minecraft.nbt.ListTag legacyRoles = new net.minecraft.nbt.ListTag();
    private net.minecraft.nbt.ListTag legacyRoleItemRules = new net.minecraft.nbt.ListTag();
    private net.minecraft.nbt.ListTag legacyRoleBoostRules = new net.minecraft.nbt.ListTag();
    private net.minecraft.nbt.ListTag legacyRoleCostRules = new net.minecraft.nbt.ListTag();
    private net.minecraft.nbt.ListTag legacyRoleTrees = new net.minecraft.nbt.ListTag();
    private CompoundTag legacyRoleEconomy = new CompoundTag();
    private net.minecraft.nbt.ListTag legacyRolePlayerStats = new net.minecraft.nbt.ListTag();
    /**
     * Exchange rules are keyed by rule id and item states by item id, matching the save methods of
     * CentralExchangeConfigRepository and CentralExchangeStateRepository.
     */
    private final Map<String, CentralExchangeRule> exchangeRules = new LinkedHashMap<>();
    private final Map<String, CentralExchangeItemState> exchangeStates = new LinkedHashMap<>();
    /**
     * CentralExchangeSnapshotRepository builds these keys by joining item id and timeframe with a
     * bar, and stores each list as an unmodifiable copy.
     */
    private final Map<String, List<CentralExchangeSnapshot>> exchangeSnapshots = new LinkedHashMap<>();
    private final Map<String, ExchangeSyntheticRollup> exchangeSyntheticRollups = new LinkedHashMap<>();
    private final Map<UUID, PlayerMarketProfile> profiles = new LinkedHashMap<>();
    /**
     * Plain hash maps, here and below, give no ordering guarantee, so code that iterates them must
     * not depend on order.
     */
    private final Map<String, Long> snapshotWatermarks = new HashMap<>();
    /**
     * Per-player amounts are keyed by UUID. A player without an entry simply has no key here, not
     * a stored zero.
     */
    private final Map<UUID, Long> exchangeBankMills = new HashMap<>();
    private final Map<String, List<ExchangeOhlcvCandle>> exchangeOhlcvCandles = new LinkedHashMap<>();
    private final Map<String, CompanyStockState> companyStocks = new LinkedHashMap<>();
    private final Map<String, Long> teamPtrPlaytimeSeconds = new HashMap<>();
    private final Map<String, Long> exchangeDeferredAccruedMills = new HashMap<>();
    private final Map<String, Long> exchangeDeferredPlayerPayoutMills = new HashMap<>();
    private final Map<String, Long> exchangeWindowDemandRevenueMills = new HashMap<>();
    private final Map<String, Long> exchangeSupplyParticipation = new HashMap<>();
    private final Map<String, Long> historyClearedAt = new HashMap<>();
    /**
     * Per-player chart choices are keyed by UUID and stored as plain strings, with no checking in
     * this class.
     */
    private final Map<UUID, String> exchangeChartTimeframes = new HashMap<>();
    private final Map<UUID, String> exchangeChartDisplayModes = new HashMap<>();
    /**
     * Leaderboard snapshots are keyed by player UUID and company price snapshots by string.
     */
    private final Map<UUID, PlayerBalanceSnapshot> leaderboardDailySnapshots = new HashMap<>();
    private final Map<UUID, PlayerBalanceSnapshot> leaderboardWeeklySnapshots = new HashMap<>();
    private final Map<String, PlayerBalanceSnapshot> companyDailyPriceSnapshots = new HashMap<>();
    private final Map<String, PlayerBalanceSnapshot> companyWeeklyPriceSnapshots = new HashMap<>();
    /**
     * Starts at 0 until setExchangeVolumeDayStartMs stores a value.
     */
    private long exchangeVolumeDayStartMs;
    /**
     * Stays null until exchangeAutomationNetworkIdOrCreate is first called or a value is set.
     */
    private UUID exchangeAutomationNetworkId;
    /**
     * Insertion-ordered set of player UUIDs. Adding a UUID that is already present has no effect,
     * so each player appears at most once.
     */
    private final java.util.Set<UUID> newPlayerBankBonusGranted = new LinkedHashSet<>();
    /**
     * Starts from the defaults, and the setter turns null back into the defaults.
     */
    private DailyRewardSettings dailyRewardSettings = DailyRewardSettings.defaults();
    /**
     * Per-player data keyed by UUID. A missing key means no claim is recorded in this state.
     */
    private final Map<UUID, Long> dailyRewardLastClaimEpochDay = new HashMap<>();
    private final Map<UUID, List<DailyRewardHistoryEntry>> dailyRewardHistory = new HashMap<>();
    /**
     * Per-player schedule lists, plus grant and session maps keyed by node string. All of these
     * keep insertion order.
     */
    private final Map<UUID, List<ExchangeNodeScheduleEntry>> playerExchangeSchedules = new LinkedHashMap<>();
    private final Map<String, List<ExchangeSuGrantService.SuGrant>> nodeSuOutputGrants = new LinkedHashMap<>();
    private final Map<String, ExchangeSuRuntimeService.SuOutputSession> nodeSuOutputSessions = new LinkedHashMap<>();
    private final Map<String, ExchangeSuRuntimeService.SuDemandSession> nodeSuDemandSessions = new LinkedHashMap<>();
    /**
     * Each player's value is a nested set held by reference, so changing a set fetched from this
     * map changes the stored state directly.
     */
    private final Map<UUID, java.util.Set<String>> playerLinkedExchangeNodeKeys = new LinkedHashMap<>();
    private final Map<UUID, String> playerExchangeNodeSelection = new LinkedHashMap<>();

    /**
     * Post-increment returns the current value and then advances the counter: with nextListingId
     * at 5, the call returns 5 and leaves 6. The four counters are independent, so a listing and
     * an order can have the same number.
     */
    public long nextListingId() { return nextListingId++; }
    public long nextOrderId() { return nextOrderId++; }
    public long nextMailboxId() { return nextMailboxId++; }
    public long nextLedgerId() { return nextLedgerId++; }

    /**
     * Overwrites all four counters at once and stores the values as given. After setNextIds(10, 1,
     * 1, 1), the next listing id handed out is 10.
     */
    public void setNextIds(long listing, long order, long mailboxId, long ledgerId) {
        this.nextListingId = listing;
        this.nextOrderId = order;
        this.nextMailboxId = mailboxId;
        this.nextLedgerId = ledgerId;
    }

    /**
     * Getters return the current record. The setters for feature, admin, auction, order and
     * dynamic pricing settings store the argument unchanged, null included.
     */
    public FeatureSettings featureSettings() { return featureSettings; }
    public void setFeatureSettings(FeatureSettings featureSettings) { this.featureSettings = featureSettings; }
    public CentralExchangeSettings centralExchangeSettings() { return centralExchangeSettings; }
    /**
     * Null falls back to CentralExchangeSettings.defaults(), so later reads get a default record
     * instead of null.
     */
    public void setCentralExchangeSettings(CentralExchangeSettings centralExchangeSettings) { this.centralExchangeSettings = centralExchangeSettings == null ? CentralExchangeSettings.defaults() : centralExchangeSettings; }
    public AdminSettings adminSettings() { return adminSettings; }
    public void setAdminSettings(AdminSettings adminSettings) { this.adminSettings = adminSettings; }
    public AuctionSettings auctionSettings() { return auctionSettings; }
    public void setAuctionSettings(AuctionSettings auctionSettings) { this.auctionSettings = auctionSettings; }
    public OrderSettings orderSettings() { return orderSettings; }
    public void setOrderSettings(OrderSettings orderSettings) { this.orderSettings = orderSettings; }
    public DynamicPricingSettings dynamicPricingSettings() { return dynamicPricingSettings; }
    public void setDynamicPricingSettings(DynamicPricingSettings dynamicPricingSettings) { this.dynamicPricingSettings = dynamicPricingSettings; }

    public boolean dirty() { return dirty; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    /**
     * Status strings are stored exactly as given.
     */
    public String lastSaveStatus() { return lastSaveStatus; }
    public void setLastSaveStatus(String value) { this.lastSaveStatus = value; }
    public String lastReloadStatus() { return lastReloadStatus; }
    public void setLastReloadStatus(String value) { this.lastReloadStatus = value; }
    public String lastIndexRebuildStatus() { return lastIndexRebuildStatus; }
    public void setLastIndexRebuildStatus(String value) { this.lastIndexRebuildStatus = value; }
    public String lastErrorMessage() { return lastErrorMessage; }
    public void setLastErrorMessage(String value) { this.lastErrorMessage = value; }

    /**
     * Each accessor returns the live collection, not a copy, so puts, removes and iteration by
     * callers act directly on the shared state.
     */
    public Map<Long, Listing> listings() { return listings; }
    public Map<Long, Order> orders() { return orders; }
    public Map<Long, MailboxEntry> mailbox() { return mailbox; }
    public Map<Long, LedgerEntry> ledger() { return ledger; }
    public Map<String, ServerShopItem> serverShopItems() { return serverShopItems; }
    public Map<String, ServerSellItem> serverSellItems() { return serverSellItems; }
    public CompoundTag legacyRolePrefix() { return legacyRolePrefix; }
    /**
     * A null argument becomes a new empty CompoundTag, so legacyRolePrefix() never returns null.
     */
    public void setLegacyRolePrefix(CompoundTag legacyRolePrefix) { this.legacyRolePrefix = legacyRolePrefix == null ? new CompoundTag() : legacyRolePrefix; }
    /**
     * The list tags have no setters, so they can only be changed in place through the tag each
     * accessor returns.
     */
    public net.minecraft.nbt.ListTag legacyRoles() { return legacyRoles; }
    public net.minecraft.nbt.ListTag legacyRoleItemRules() { return legacyRoleItemRules; }
    public net.minecraft.nbt.ListTag legacyRoleBoostRules() { return legacyRoleBoostRules; }
    public net.minecraft.nbt.ListTag legacyRoleCostRules() { return legacyRoleCostRules; }
    public net.minecraft.nbt.ListTag legacyRoleTrees() { return legacyRoleTrees; }
    public CompoundTag legacyRoleEconomy() { return legacyRoleEconomy; }
    /**
     * Follows the same null rule as the prefix setter: null is replaced by a new empty
     * CompoundTag.
     */
    public void setLegacyRoleEconomy(CompoundTag legacyRoleEconomy) { this.legacyRoleEconomy = legacyRoleEconomy == null ? new CompoundTag() : legacyRoleEconomy; }
    public net.minecraft.nbt.ListTag legacyRolePlayerStats() { return legacyRolePlayerStats; }
    public Map<String, CentralExchangeRule> exchangeRules() { return exchangeRules; }
    public Map<String, CentralExchangeItemState> exchangeStates() { return exchangeStates; }
    public Map<String, List<CentralExchangeSnapshot>> exchangeSnapshots() { return exchangeSnapshots; }
    public Map<String, ExchangeSyntheticRollup> exchangeSyntheticRollups() { return exchangeSyntheticRollups; }
    public Map<UUID, PlayerMarketProfile> profiles() { return profiles; }
    /**
     * CentralExchangeSnapshotRepository.watermark reads from this map and treats a missing key as
     * 0.
     */
    public Map<String, Long> snapshotWatermarks() { return snapshotWatermarks; }
    public Map<UUID, Long> exchangeBankMills() { return exchangeBankMills; }
    public Map<String, List<ExchangeOhlcvCandle>> exchangeOhlcvCandles() { return exchangeOhlcvCandles; }
    public Map<String, CompanyStockState> companyStocks() { return companyStocks; }
    public Map<String, Long> teamPtrPlaytimeSeconds() { return teamPtrPlaytimeSeconds; }
    public Map<String, Long> exchangeDeferredAccruedMills() { return exchangeDeferredAccruedMills; }
    public Map<String, Long> exchangeDeferredPlayerPayoutMills() { return exchangeDeferredPlayerPayoutMills; }
    public Map<String, Long> exchangeWindowDemandRevenueMills() { return exchangeWindowDemandRevenueMills; }
    public Map<String, Long> exchangeSupplyParticipation() { return exchangeSupplyParticipation; }
    /** When each player, keyed by UUID string, last cleared their history, in epoch ms. */
    public Map<String, Long> historyClearedAt() { return historyClearedAt; }
    public Map<UUID, String> exchangeChartTimeframes() { return exchangeChartTimeframes; }
    public Map<UUID, String> exchangeChartDisplayModes() { return exchangeChartDisplayModes; }
    public Map<UUID, PlayerBalanceSnapshot> leaderboardDailySnapshots() { return leaderboardDailySnapshots; }
    public Map<UUID, PlayerBalanceSnapshot> leaderboardWeeklySnapshots() { return leaderboardWeeklySnapshots; }
    public Map<String, PlayerBalanceSnapshot> companyDailyPriceSnapshots() { return companyDailyPriceSnapshots; }
    public Map<String, PlayerBalanceSnapshot> companyWeeklyPriceSnapshots() { return companyWeeklyPriceSnapshots; }
    public long exchangeVolumeDayStartMs() { return exchangeVolumeDayStartMs; }
    public void setExchangeVolumeDayStartMs(long exchangeVolumeDayStartMs) { this.exchangeVolumeDayStartMs = exchangeVolumeDayStartMs; }
    /**
     * Creates a random UUID the first time it is called and keeps it, so every later call returns
     * the same id until setExchangeAutomationNetworkId replaces it.
     */
    public UUID exchangeAutomationNetworkIdOrCreate() {
        if (exchangeAutomationNetworkId == null) {
            exchangeAutomationNetworkId = UUID.randomUUID();
        }
        return exchangeAutomationNetworkId;
    }
    /**
     * Setting null makes the next call to exchangeAutomationNetworkIdOrCreate generate a new
     * random UUID.
     */
    public void setExchangeAutomationNetworkId(UUID exchangeAutomationNetworkId) { this.exchangeAutomationNetworkId = exchangeAutomationNetworkId; }
    public java.util.Set<UUID> newPlayerBankBonusGranted() { return newPlayerBankBonusGranted; }
    public DailyRewardSettings dailyRewardSettings() { return dailyRewardSettings; }
    /**
     * Null falls back to DailyRewardSettings.defaults(), in the same way as the central exchange
     * settings setter.
     */
    public void setDailyRewardSettings(DailyRewardSettings dailyRewardSettings) { this.dailyRewardSettings = dailyRewardSettings == null ? DailyRewardSettings.defaults() : dailyRewardSettings; }
    public Map<UUID, Long> dailyRewardLastClaimEpochDay() { return dailyRewardLastClaimEpochDay; }
    public Map<UUID, List<DailyRewardHistoryEntry>> dailyRewardHistory() { return dailyRewardHistory; }
    public Map<UUID, List<ExchangeNodeScheduleEntry>> playerExchangeSchedules() { return playerExchangeSchedules; }
    public Map<String, List<ExchangeSuGrantService.SuGrant>> nodeSuOutputGrants() { return nodeSuOutputGrants; }
    public Map<String, ExchangeSuRuntimeService.SuOutputSession> nodeSuOutputSessions() { return nodeSuOutputSessions; }
    public Map<String, ExchangeSuRuntimeService.SuDemandSession> nodeSuDemandSessions() { return nodeSuDemandSessions; }
    public Map<UUID, java.util.Set<String>> playerLinkedExchangeNodeKeys() { return playerLinkedExchangeNodeKeys; }
    public Map<UUID, String> playerExchangeNodeSelection() { return playerExchangeNodeSelection; }

    /**
     * The pricing flag getters and setters are plain, with no side effects.
     */
    public boolean pricingUsesMills() { return pricingUsesMills; }
    public void setPricingUsesMills(boolean pricingUsesMills) { this.pricingUsesMills = pricingUsesMills; }
    public boolean minPriceMillsNormalized() { return minPriceMillsNormalized; }
    public void setMinPriceMillsNormalized(boolean value) { this.minPriceMillsNormalized = value; }
    public boolean pricingMicroMillsNormalized() { return pricingMicroMillsNormalized; }
    public void setPricingMicroMillsNormalized(boolean value) { this.pricingMicroMillsNormalized = value; }

    /**
     * Only ever sets the flag to true. Clearing it goes through setDirty(false).
     */
    public void markDirty() { this.dirty = true; }
}
