/*
 * Builds the market's whole service graph for one server and keeps the per-player UI state that
 * services and screens share. The constructor loads the world state through PersistenceService,
 * creates repositories over that state, then creates services in dependency order, handing each
 * the instances built before it; a few services take the runtime itself. Mailbox changes go out
 * through a replaceable listener, and markDirty passes save requests to PersistenceService.
 * Per-player selections, drafts, counters and sessions are kept in maps keyed by player UUID.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.DailyRewardScratchoffReveal;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.platform.InventoryAdapter;
import com.melvatra.createauctionhouse.market.platform.ItemKeyAdapter;
import com.melvatra.createauctionhouse.market.platform.NumismaticsSpurAdapter;
import com.melvatra.createauctionhouse.market.platform.PlayerDisplayAdapter;
import com.melvatra.createauctionhouse.market.platform.create.CreateHookAdapter;
import com.melvatra.createauctionhouse.market.platform.ftb.FtbTeamsCompanyAdapter;
import com.melvatra.createauctionhouse.market.repository.CentralExchangeConfigRepository;
import com.melvatra.createauctionhouse.market.repository.CentralExchangeSnapshotRepository;
import com.melvatra.createauctionhouse.market.repository.CentralExchangeStateRepository;
import com.melvatra.createauctionhouse.market.repository.ExchangeRepository;
import com.melvatra.createauctionhouse.market.repository.LedgerRepository;
import com.melvatra.createauctionhouse.market.repository.ListingRepository;
import com.melvatra.createauctionhouse.market.repository.MailboxRepository;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.repository.OrderRepository;
import com.melvatra.createauctionhouse.market.repository.PlayerProfileRepository;
import com.melvatra.createauctionhouse.market.repository.ServerSellRepository;
import com.melvatra.createauctionhouse.market.repository.ServerShopRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class MarketRuntime {
    final MinecraftServer server;
    final PersistenceService persistenceService;
    /**
     * Loaded once from PersistenceService, and the same instance is given to every repository and
     * to most services, so all of them read and write one shared world state.
     */
    public final MarketWorldState state;
    final FeatureConfigService featureConfigService;
    final AdminConfigService adminConfigService;
    final PermissionService permissionService;
    final CurrencyService currencyService;
    public final InventoryService inventoryService;
    final ListingRepository listingRepository;
    final OrderRepository orderRepository;
    final MailboxRepository mailboxRepository;
    final LedgerRepository ledgerRepository;
    final ServerShopRepository serverShopRepository;
    final ServerSellRepository serverSellRepository;
    final CentralExchangeConfigRepository centralExchangeConfigRepository;
    final CentralExchangeStateRepository centralExchangeStateRepository;
    final CentralExchangeSnapshotRepository centralExchangeSnapshotRepository;
    final PlayerProfileRepository playerProfileRepository;
    final ValidationService validationService;
    final LedgerService ledgerService;
    final MailboxService mailboxService;
    public final PlayerDisplayAdapter playerDisplayAdapter;
    final AuctionService auctionService;
    final OrderService orderService;
    final ServerShopService serverShopService;
    public final ServerSellService serverSellService;
    final CentralExchangeConfigService centralExchangeConfigService;
    final CentralExchangePricingService centralExchangePricingService;
    final CentralExchangeSnapshotService centralExchangeSnapshotService;
    final CentralExchangeTradePolicy centralExchangeTradePolicy;
    final CentralExchangeService centralExchangeService;
    final ExchangeNodeAutomationService exchangeNodeAutomationService;
    final ExchangePlayerContractService exchangePlayerContractService;
    final PlayerExchangeScheduleService playerExchangeScheduleService;
    final ExchangeNodeContractService exchangeNodeContractService;
    final CentralExchangeSettingsService centralExchangeSettingsService;
    final ExchangeOhlcvService exchangeOhlcvService;
    final CompanyStockService companyStockService;
    final CentralExchangeDeferredPayoutService centralExchangeDeferredPayoutService;
    final CentralExchangeSchedulerService centralExchangeSchedulerService;
    final CentralExchangeCatalogService centralExchangeCatalogService;
    /**
     * Built once, and the same adapter instance is given to both CompanyStockService and
     * CentralExchangeSchedulerService.
     */
    final FtbTeamsCompanyAdapter ftbTeamsCompanyAdapter;
    final ExchangeRepository exchangeRepository;
    final DynamicPriceService dynamicPriceService;
    final AutoExchangeService autoExchangeService;
    final DynamicPricingConfigService dynamicPricingConfigService;
    final ExchangeBankService exchangeBankService;
    final CreateHookAdapter createHookAdapter;
    final AdminValidationService adminValidationService;
    final MarketTabStateBuilder tabStateBuilder;
    final MarketExpiryService expiryService;

    // UI session state
    final Map<UUID, String> selectedAdminTab = new HashMap<>();
    /**
     * These per-player maps hold the UI position and draft inputs of each player's market screens,
     * keyed by player UUID. Apart from the node key, which selectExchangeNode also records in
     * world state, they are plain in-memory HashMaps of this object.
     */
    final Map<UUID, String> selectedTarget = new HashMap<>();
    final Map<UUID, String> selectedPlayerTab = new HashMap<>();
    final Map<UUID, String> selectedPlayerTarget = new HashMap<>();
    final Map<UUID, String> exchangeSubview = new HashMap<>();
    final Map<UUID, String> exchangeChartItem = new HashMap<>();
    final Map<UUID, String> leaderboardSubview = new HashMap<>();
    final Map<UUID, String> selectedExchangeNodeKey = new HashMap<>();
    final Map<UUID, Long> contractScheduleQty = new HashMap<>();
    final Map<UUID, Integer> contractScheduleIntervalTicks = new HashMap<>();
    final Map<UUID, String> contractScheduleItemId = new HashMap<>();
    final Map<UUID, String> contractScheduleFunnel = new HashMap<>();
    final Map<UUID, Long> contractDraftQty = new HashMap<>();
    final Map<UUID, Integer> contractDraftTimeValue = new HashMap<>();
    final Map<UUID, String> contractDraftTimeUnit = new HashMap<>();
    final Map<UUID, String> contractDraftDirection = new HashMap<>();
    final Map<UUID, Integer> exchangeHistoryWeekIndex = new HashMap<>();
    final Map<UUID, Integer> dailyCalendarMonthOffset = new HashMap<>();
    /**
     * Filled lazily by draft(), so a player has an entry only after their first draft access.
     */
    final Map<UUID, PlayerMarketDraft> playerDrafts = new HashMap<>();
    final Map<UUID, Long> notificationSeq = new HashMap<>();
    /**
     * Read, set and cleared through uiSession, setUiSession and clearUiSession; a player with no
     * open session has no entry.
     */
    final Map<UUID, MarketUiSession> uiSessions = new HashMap<>();
    /** Notified when a player's mailbox changes. */
    private Consumer<UUID> mailboxChangeListener = ignored -> {};
    /** Pending scratchoff reveal per player. */
    final Map<UUID, DailyRewardScratchoffReveal> dailyRewardPendingReveal = new HashMap<>();
    /** Today's completed daily reveal per player. */
    final Map<UUID, DailyRewardScratchoffReveal> dailyRewardTodayReveal = new HashMap<>();
    /**
     * Constructed after the mailbox, bank, currency and ledger services it depends on.
     */
    final DailyRewardService dailyRewardService;

    /**
     * Global counter shared by all players; only nextLeaderboardRevision advances it.
     */
    long leaderboardRevision = 0L;

    /**
     * Pre-increments, so the first call returns 1, the next returns 2, and 0 is never handed out.
     */
    long nextLeaderboardRevision() {
        return ++leaderboardRevision;
    }

    /** Remembers and persists the player's selected exchange node. */
    public void selectExchangeNode(UUID owner, String nodeKey) {
        // A null owner, a null key or a key of only whitespace is ignored, and neither the map nor
        // the stored state changes.
        if (owner == null || nodeKey == null || nodeKey.isBlank()) {
            return;
        }
        // Updates the in-memory choice for this session and also records it in world state, so the
        // two stay in step.
        selectedExchangeNodeKey.put(owner, nodeKey);
        ExchangeNodeLinkPersistence.recordSelection(state, owner, nodeKey);
    }

    /**
     * Package-private. Field order matters: each service is built only after the fields it
     * receives, so moving a line above one of its arguments would pass null.
     */
    MarketRuntime(MinecraftServer server) {
        this.server = server;
        this.persistenceService = new PersistenceService(server);
        // State is read first because nearly every repository and service below takes it.
        this.state = persistenceService.state();
        this.featureConfigService = new FeatureConfigService(state);
        this.adminConfigService = new AdminConfigService(state);
        this.permissionService = new PermissionService(state);
        this.currencyService = new CurrencyService(new NumismaticsSpurAdapter());
        // Built before the mailbox, auction, order, shop and exchange services, which all take it.
        this.exchangeBankService = new ExchangeBankService(state, currencyService);
        // InventoryService gets its own adapters; ExchangeNodeAutomationService gets a separate
        // ItemKeyAdapter instance further down.
        this.inventoryService = new InventoryService(new InventoryAdapter(), new ItemKeyAdapter());
        this.listingRepository = new ListingRepository(state);
        this.orderRepository = new OrderRepository(state);
        this.mailboxRepository = new MailboxRepository(state);
        this.ledgerRepository = new LedgerRepository(state);
        this.serverShopRepository = new ServerShopRepository(state);
        this.serverSellRepository = new ServerSellRepository(state);
        this.centralExchangeConfigRepository = new CentralExchangeConfigRepository(state);
        this.centralExchangeStateRepository = new CentralExchangeStateRepository(state);
        this.centralExchangeSnapshotRepository = new CentralExchangeSnapshotRepository(state);
        this.playerProfileRepository = new PlayerProfileRepository(state);
        this.validationService = new ValidationService();
        this.ledgerService = new LedgerService(ledgerRepository);
        // The method reference reads mailboxChangeListener at each call rather than capturing it
        // now, so a listener installed later through setMailboxChangeListener takes effect without
        // rebuilding this service.
        this.mailboxService = new MailboxService(
                mailboxRepository,
                inventoryService,
                exchangeBankService,
                ledgerService,
                this::notifyMailboxChanged
        );
        this.playerDisplayAdapter = new PlayerDisplayAdapter();
        // Auction and order services take the same set of collaborators, differing only in their
        // repository.
        this.auctionService = new AuctionService(featureConfigService, adminConfigService, state, validationService, listingRepository, inventoryService, currencyService, exchangeBankService, mailboxService, ledgerService);
        this.orderService = new OrderService(featureConfigService, adminConfigService, state, validationService, orderRepository, inventoryService, currencyService, exchangeBankService, mailboxService, ledgerService);
        this.centralExchangeConfigService = new CentralExchangeConfigService();
        this.centralExchangePricingService = new CentralExchangePricingService();
        this.centralExchangeSnapshotService = new CentralExchangeSnapshotService(centralExchangeSnapshotRepository);
        this.dynamicPricingConfigService = new DynamicPricingConfigService(state);
        this.centralExchangeSettingsService = new CentralExchangeSettingsService(state);
        this.exchangeOhlcvService = new ExchangeOhlcvService(state, centralExchangePricingService, dynamicPricingConfigService, featureConfigService);
        this.ftbTeamsCompanyAdapter = new FtbTeamsCompanyAdapter();
        this.companyStockService = new CompanyStockService(state, centralExchangeSettingsService, ftbTeamsCompanyAdapter, exchangeOhlcvService, exchangeBankService, currencyService);
        this.centralExchangeDeferredPayoutService = new CentralExchangeDeferredPayoutService(state, centralExchangeSettingsService, mailboxService);
        this.dynamicPriceService = new DynamicPriceService(centralExchangePricingService);
        // The trade policy must come before the central exchange, node automation and
        // auto-exchange services, which all take it.
        this.centralExchangeTradePolicy = new CentralExchangeTradePolicy(featureConfigService, centralExchangeStateRepository, playerProfileRepository, exchangeBankService, state);
        this.centralExchangeService = new CentralExchangeService(featureConfigService, centralExchangeConfigRepository, centralExchangeStateRepository, centralExchangePricingService, dynamicPricingConfigService, exchangeBankService, centralExchangeSnapshotService, exchangeOhlcvService, centralExchangeDeferredPayoutService, centralExchangeSettingsService, playerProfileRepository, currencyService, inventoryService, mailboxService, ledgerService, centralExchangeTradePolicy);
        this.exchangeNodeAutomationService = new ExchangeNodeAutomationService(centralExchangeTradePolicy, centralExchangeStateRepository, centralExchangeService, inventoryService, new ItemKeyAdapter());
        // These three receive the runtime itself instead of single services; any field assigned
        // below this point is still null if they read it during their own construction.
        this.exchangePlayerContractService = new ExchangePlayerContractService(this);
        this.playerExchangeScheduleService = new PlayerExchangeScheduleService(this);
        this.exchangeNodeContractService = new ExchangeNodeContractService(this);
        this.centralExchangeSchedulerService = new CentralExchangeSchedulerService(state, featureConfigService, centralExchangeSettingsService, exchangeOhlcvService, companyStockService, centralExchangeDeferredPayoutService, ftbTeamsCompanyAdapter, dynamicPricingConfigService, centralExchangeSnapshotService);
        // Wraps the same central exchange state repository that the trade policy and exchange
        // service use.
        this.exchangeRepository = new ExchangeRepository(centralExchangeStateRepository);
        this.autoExchangeService = new AutoExchangeService(featureConfigService, exchangeRepository, centralExchangeTradePolicy, centralExchangeService, centralExchangePricingService, state);
        this.serverSellService = new ServerSellService(featureConfigService, serverSellRepository, currencyService, exchangeBankService, inventoryService, mailboxService, ledgerService);
        this.serverShopService = new ServerShopService(featureConfigService, serverShopRepository, currencyService, exchangeBankService, inventoryService, mailboxService, ledgerService);
        this.createHookAdapter = new CreateHookAdapter();
        this.adminValidationService = new AdminValidationService();
        this.tabStateBuilder = new MarketTabStateBuilder();
        this.dailyRewardService = new DailyRewardService(state, featureConfigService, currencyService, exchangeBankService, mailboxService, ledgerService);
        this.expiryService = new MarketExpiryService(server, state, listingRepository, orderRepository, inventoryService, currencyService, mailboxService, ledgerService);
        // Created last and populated at once, so ensurePopulated sees every other field already
        // assigned; moving these lines up would expose unbuilt services.
        this.centralExchangeCatalogService = new CentralExchangeCatalogService(this);
        this.centralExchangeCatalogService.ensurePopulated(server);
    }

    MarketExpiryService expiryService() {
        return expiryService;
    }

    /**
     * The first access builds defaults from the current world state; later calls return that same
     * object, so edits to it persist for the player until the map entry is removed.
     */
    PlayerMarketDraft draft(UUID playerId) {
        return playerDrafts.computeIfAbsent(playerId, ignored -> PlayerMarketDraft.defaults(state));
    }

    void markDirty() {
        persistenceService.markDirty();
    }

    /**
     * Always a single item with an empty tag, so it carries only the item id.
     */
    StoredItemStack stack(String itemId) {
        return new StoredItemStack(itemId, 1, new CompoundTag());
    }

    /**
     * Counts per player from 1: a player's first call returns 1, the next 2, and a different
     * player starts again at 1.
     */
    long nextNotificationSeq(UUID playerId) {
        long next = notificationSeq.getOrDefault(playerId, 0L) + 1L;
        notificationSeq.put(playerId, next);
        return next;
    }

    MarketUiSession uiSession(UUID playerId) {
        // Returns null when the player has no session.
        return uiSessions.get(playerId);
    }

    void setUiSession(UUID playerId, MarketUiSession session) {
        uiSessions.put(playerId, session);
    }

    void clearUiSession(UUID playerId) {
        uiSessions.remove(playerId);
    }

    void setMailboxChangeListener(Consumer<UUID> listener) {
        // A null listener is swapped for a no-op, so notifyMailboxChanged never has to check for
        // null.
        this.mailboxChangeListener = listener == null ? ignored -> {} : listener;
    }

    void notifyMailboxChanged(UUID playerId) {
        mailboxChangeListener.accept(playerId);
    }

    public ExchangeNodeAutomationService exchangeNodeAutomationService() {
        return exchangeNodeAutomationService;
    }

    public PlayerExchangeScheduleService playerExchangeScheduleService() {
        return playerExchangeScheduleService;
    }

    public CentralExchangeTradePolicy centralExchangeTradePolicy() {
        return centralExchangeTradePolicy;
    }

    public CentralExchangeService centralExchangeService() {
        return centralExchangeService;
    }

    public ExchangeNodeContractService exchangeNodeContractService() {
        return exchangeNodeContractService;
    }
}
