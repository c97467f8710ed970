/*
 * Static service locator shared by the handlers. bootstrap() must run first, or every accessor
 * returns null. attachPersistence() must come after it because it passes the already created
 * profile repository into the saved data. The mine hooks and markProfilesDirty do nothing while
 * the persistence references are null, which is the case before attachment and again after
 * onServerStopping. Stopping flushes state and clears runtime registries, but it keeps the service
 * singletons.
 */
package com.talrafen;

import com.talrafen.economy.BlockValuationService;
import com.talrafen.economy.PrisonEconomy;
import com.talrafen.economy.SellService;
import com.talrafen.mine.MineAccessService;
import com.talrafen.mine.MineDepletionTracker;
import com.talrafen.mine.MineGenerator;
import com.talrafen.mine.MineRegistry;
import com.talrafen.mine.MineResetScheduler;
import com.talrafen.mine.WorldEditMineBuilder;
import com.talrafen.persistence.MinePlotSavedData;
import com.talrafen.persistence.ProfileSavedData;
import com.talrafen.player.ProfileRepository;
import com.talrafen.progression.RankService;
import com.talrafen.shop.PickaxeShopService;

import net.minecraft.server.MinecraftServer;

/**
 * Central composition root for cross-system services.
 */
public final class TalraFenServices {
    /**
     * All fields are static, so there is a single set per JVM. Callers reach them only through the
     * accessors below.
     */
    private static ProfileRepository profiles;
    private static PrisonEconomy economy;
    private static BlockValuationService valuation;
    private static SellService sell;
    private static RankService ranks;
    private static PickaxeShopService shop;
    private static MineResetScheduler mineResets;
    private static MineGenerator mineGenerator;
    private static ProfileSavedData savedData;
    private static MinePlotSavedData minePlots;

    private TalraFenServices() {}

    public static void bootstrap() {
        // Register static mine region definitions
        MineRegistry.bootstrap();

        // Core singletons for an in-memory session
        profiles = new ProfileRepository();

        // The economy is created before the sell, rank and shop services because each of them
        // takes it as a constructor argument.
        economy = new PrisonEconomy();
        valuation = new BlockValuationService();
        sell = new SellService(economy, valuation);
        ranks = new RankService(economy);
        shop = new PickaxeShopService(economy);

        // Mine regeneration
        mineGenerator = new MineGenerator();
        // The scheduler is handed the generator built just above, so it regenerates through that
        // shared instance.
        mineResets = new MineResetScheduler(mineGenerator);
    }

    /**
     * Attach level-scoped persistence (player profiles and mine plots in world data).
     */
    public static void attachPersistence(MinecraftServer server) {
        // Relies on bootstrap() having run; otherwise a null profile repository is passed in.
        savedData = ProfileSavedData.get(server, profiles);
        minePlots = MinePlotSavedData.get(server);
    }

    public static void markProfilesDirty() {
        if (savedData != null) {
            savedData.markDirtyProfiles();
        }
    }

    public static MinePlotSavedData minePlots() {
        return minePlots;
    }

    /**
     * Overwrites the tier's saved entry with a new TierState made from false, 0 and the initial
     * block count.
     */
    public static void onMineRebuildStarted(int tier, long initialBlocks) {
        if (minePlots != null) {
            minePlots.put(tier, new MinePlotSavedData.TierState(false, 0L, initialBlocks));
        }
    }

    public static void onMineReady(int tier) {
        if (minePlots != null) {
            // The ready entry takes its total from MineDepletionTracker for that tier.
            minePlots.markReady(tier, MineDepletionTracker.total(tier));
        }
    }

    /**
     * Breaks reported while WorldEditMineBuilder says the tier is not ready leave the saved entry
     * unchanged.
     */
    public static void onMineBlocksBroken(int tier) {
        if (minePlots != null && WorldEditMineBuilder.isReady(tier)) {
            minePlots.syncFromRuntime(tier);
        }
    }

    public static ProfileRepository profiles() {
        return profiles;
    }

    public static PrisonEconomy economy() {
        return economy;
    }

    public static BlockValuationService valuation() {
        return valuation;
    }

    public static SellService sell() {
        return sell;
    }

    public static RankService ranks() {
        return ranks;
    }

    public static PickaxeShopService shop() {
        return shop;
    }

    public static MineResetScheduler mineResets() {
        return mineResets;
    }

    public static MineGenerator mineGenerator() {
        return mineGenerator;
    }

    /** Flush persistence and release in-memory systems on server shutdown. */
    public static void onServerStopping() {
        // Must run before savedData is nulled below, since markProfilesDirty is a no-op once it is
        // null.
        markProfilesDirty();
        if (minePlots != null) {
            // Tiers are 1-based and inclusive, so with 10 tiers this checks 1 through 10.
            for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
                if (WorldEditMineBuilder.isReady(tier)) {
                    minePlots.syncFromRuntime(tier);
                }
            }
        }
        // The clears come after the loop because the loop asks WorldEditMineBuilder.isReady for
        // each tier.
        MineAccessService.clearRegions();
        WorldEditMineBuilder.clear();
        MineDepletionTracker.clearAll();
        // Only the persistence references are dropped, so the hooks above become no-ops until
        // attachPersistence runs again.
        savedData = null;
        minePlots = null;
    }
}
