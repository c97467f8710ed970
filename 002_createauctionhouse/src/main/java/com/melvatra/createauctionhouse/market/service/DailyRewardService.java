package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.DailyRewardScratchoffReveal;
import com.melvatra.createauctionhouse.market.domain.DailyRewardSettings;
import com.melvatra.createauctionhouse.market.domain.DailyRewardTier;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.net.ClientToastPayload;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Persistent Daily Reward system service.
 *
 * Design:
 * - Each claim draws a random tier (weighted random each request; not
 * deterministic)
 * - Each tier applies its balance percent to: AH wallet balance + exchange held
 * balance
 * - Reward = balanceMills × percent / 100, rounded up to whole spur
 * - Delivered as whole-spur SALE_PROCEEDS mail
 * - Scratch-off reveal rolls a tier per cell; the picked cell holds the actual
 * reward
 * - Eligibility is one claim per player per epoch day (UTC)
 */
public final class DailyRewardService {
    /** Scratch-off cells per daily reward claim. */
    public static final int SCRATCHOFF_CELLS = 9;

    private final MarketWorldState state;
    private final FeatureConfigService featureConfigService;
    private final CurrencyService currencyService;
    private final ExchangeBankService exchangeBankService;
    private final MailboxService mailboxService;
    private final LedgerService ledgerService;
    private final Random random = new Random();

    public DailyRewardService(
            MarketWorldState state,
            FeatureConfigService featureConfigService,
            CurrencyService currencyService,
            ExchangeBankService exchangeBankService,
            MailboxService mailboxService,
            LedgerService ledgerService) {
        this.state = state;
        this.featureConfigService = featureConfigService;
        this.currencyService = currencyService;
        this.exchangeBankService = exchangeBankService;
        this.mailboxService = mailboxService;
        this.ledgerService = ledgerService;
    }

    /**
     * Returns the current era-day (UTC), counting days since Unix epoch.
     */
    public static long currentEpochDay() {
        // Integer division floors, so the day rolls over at 00:00 UTC regardless of server zone;
        // e.g. 86_399_999 ms is day 0 and 86_400_000 ms is day 1.
        return System.currentTimeMillis() / 86_400_000L;
    }

    public DailyRewardSettings settings() {
        return state.dailyRewardSettings();
    }

    public boolean isEnabled() {
        return featureConfigService.settings().dailyRewardsEnabled();
    }

    public long lastClaimEpochDay(UUID playerId) {
        // A player who never claimed reads as -1, which never equals a real epoch day, so
        // first-time players are always eligible.
        return state.dailyRewardLastClaimEpochDay().getOrDefault(playerId, -1L);
    }

    /**
     * Returns true if the player is eligible to draw from the lottery today.
     * Eligibility = no claim yet this epoch-day.
     */
    public boolean canClaimToday(UUID playerId) {
        if (!isEnabled())
            return false;
        // Inequality rather than less-than means a clock moving backwards to an earlier day also
        // reopens the claim.
        return lastClaimEpochDay(playerId) != currentEpochDay();
    }

    /**
     * Rolls a random lottery tier using weights.
     */
    public DailyRewardTier rollReward() {
        return rollWeightedTier(settings().tiers());
    }

    private DailyRewardTier rollWeightedTier(List<DailyRewardTier> tiers) {
        if (tiers.isEmpty()) {
            throw new MarketException(MarketErrorCode.CONFIG_INVALID, "No daily reward tiers configured");
        }
        // Weights are summed as int; a tier with a negative weight lowers the total and is skipped
        // by the cumulative scan below.
        int total = tiers.stream().mapToInt(DailyRewardTier::weight).sum();
        if (total <= 0) {
            throw new MarketException(MarketErrorCode.CONFIG_INVALID, "Daily reward tier weights must be positive");
        }

        // Roll is in [0, total); with weights 70 and 30, rolls 0..69 pick the first tier and
        // 70..99 the second.
        int roll = random.nextInt(total);
        int cumulative = 0;
        for (DailyRewardTier tier : tiers) {
            cumulative += tier.weight();
            if (roll < cumulative)
                return tier;
        }
        // Fallback — should not be reachable.
        return tiers.getLast();
    }

    /**
     * Total AH financial balance: wallet in mills + held exchange mills.
     */
    public long accountBalanceMills(ServerPlayer player) {
        // Wallet spur is converted to mills before adding the held bank mills so both parts share
        // one unit.
        return SpurMoney.toMills(currencyService.getSpurBalance(player))
                + exchangeBankService.heldMills(player.getUUID());
    }

    /**
     * Computes the whole-spur reward for a player's balance at a given tier.
     * Formula: balanceMills × percent / 100 → round up to whole spur.
     */
    public long rewardSpurForTier(ServerPlayer player, DailyRewardTier tier) {
        return rewardSpurForBalance(accountBalanceMills(player), tier);
    }

    public long rewardSpurForBalance(long balanceMills, DailyRewardTier tier) {
        // Multiplying before dividing keeps precision; 2_500_000 mills at 3 percent gives 75_000
        // mills, which then rounds up to 1 whole spur.
        long rewardMills = balanceMills * tier.balancePercent() / 100L;
        return SpurMoney.ceilToWholeSpur(rewardMills);
    }

    /**
     * Builds a 3x3 scratch-off reveal where every cell displays the reward for
     * its rolled tier. The picked cell holds the won tier; the other eight are
     * taunts.
     */
    public DailyRewardScratchoffReveal buildScratchoffReveal(int pickedCell, DailyRewardTier wonTier, long balanceMills) {
        List<DailyRewardTier> tiers = settings().tiers();
        List<String> cellTierIds = new ArrayList<>(SCRATCHOFF_CELLS);
        List<Long> cellRewards = new ArrayList<>(SCRATCHOFF_CELLS);
        for (int i = 0; i < SCRATCHOFF_CELLS; i++) {
            // Only the picked cell carries the already-rolled tier; the other eight are rolled
            // independently and may repeat or beat it.
            DailyRewardTier tier = i == pickedCell
                    ? wonTier
                    : rollWeightedTier(tiers);
            cellTierIds.add(tier.id());
            cellRewards.add(rewardSpurForBalance(balanceMills, tier));
        }
        // Reading back from the list guarantees the reported reward equals the amount shown in the
        // picked cell.
        long wonReward = cellRewards.get(pickedCell);
        return new DailyRewardScratchoffReveal(
                pickedCell,
                wonTier.id(),
                wonReward,
                List.copyOf(cellTierIds),
                List.copyOf(cellRewards));
    }

    /**
     * Rolls a tier and claims the reward for the player.
     * Delivers a whole-spur SALE_PROCEEDS mail to the player.
     * Records a DAILY_REWARD_CLAIMED ledger entry.
     *
     * @return the result of the claim, failing when disabled, already claimed or
     *         the cell is invalid.
     */
    public MarketResult claim(ServerPlayer player, int pickedCell,
            Map<UUID, DailyRewardScratchoffReveal> pendingReveal,
            Map<UUID, DailyRewardScratchoffReveal> todayReveal) {
        // Checked separately from canClaimToday so a disabled feature reports FEATURE_DISABLED
        // rather than already-claimed.
        if (!isEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Daily rewards are disabled");
        }

        UUID playerId = player.getUUID();
        if (!canClaimToday(playerId)) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Daily reward already claimed today");
        }

        // Must reject out-of-range cells before building the reveal, which indexes cellRewards by
        // pickedCell.
        if (pickedCell < 0 || pickedCell >= SCRATCHOFF_CELLS) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Invalid scratchoff cell");
        }

        DailyRewardTier tier = rollReward();
        // The balance is read once and used for every cell so all nine values share the same base.
        long balanceMills = accountBalanceMills(player);
        DailyRewardScratchoffReveal reveal = buildScratchoffReveal(pickedCell, tier, balanceMills);
        long rewardSpur = reveal.rewardSpur();

        // Deliver to mailbox as whole-spur SALE_PROCEEDS.
        if (rewardSpur > 0) {
            mailboxService.deliverSpur(
                    player.server,
                    playerId,
                    MailboxEntry.Type.SALE_PROCEEDS,
                    SpurMoney.toMills(rewardSpur),
                    "daily_reward");
        }

        // Persist claim keyed on era-day.
        long epochDay = currentEpochDay();
        state.dailyRewardLastClaimEpochDay().put(playerId, epochDay);

        ledgerService.record(
                playerId,
                null,
                "daily_rewards",
                LedgerEntry.ActionType.DAILY_REWARD_CLAIMED,
                dailyRewardItemLabel(tier.balancePercent()),
                1L,
                SpurMoney.toMills(rewardSpur),
                SpurMoney.toMills(rewardSpur),
                0L,
                SpurMoney.toMills(rewardSpur),
                "OK",
                tier.balancePercent() + "% boost");
        // Both maps receive the same reveal object; the caller owns them and resetAllClaims clears
        // both.
        pendingReveal.put(playerId, reveal);
        todayReveal.put(playerId, reveal);

        String formatted = currencyService.formatSpur(rewardSpur);
        PacketDistributor.sendToPlayer(
                player,
                new ClientToastPayload(
                        "message.create_auction_house.daily_reward.title",
                        "message.create_auction_house.daily_reward.body",
                        tier.balancePercent() + "% boost — " + formatted));
        return MarketResult.ok("Claimed " + formatted + " (" + tier.balancePercent() + "% boost)");
    }

    /**
     * Resets daily reward claims for every player and clears pending scratch-off
     * reveals.
     */
    public MarketResult resetAllClaims(Map<UUID, DailyRewardScratchoffReveal> pendingReveal,
            Map<UUID, DailyRewardScratchoffReveal> todayReveal) {
        // Clearing every entry makes each player read as -1 and so eligible again today.
        state.dailyRewardLastClaimEpochDay().clear();
        // Null maps are tolerated here, unlike in claim, which writes to them unconditionally.
        if (pendingReveal != null) {
            pendingReveal.clear();
        }
        if (todayReveal != null) {
            todayReveal.clear();
        }
        return MarketResult.ok("Daily reward claims reset for all players");
    }

    /** Ledger item label for a daily reward percent. */
    public static String dailyRewardItemLabel(int balancePercent) {
        return "daily reward: " + balancePercent + "%";
    }
}
