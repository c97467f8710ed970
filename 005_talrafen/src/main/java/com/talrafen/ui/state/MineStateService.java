/*
 * Runs the server side of the mine menu: it turns menu actions from a player into sell, shop,
 * pickaxe, rank and teleport operations, then rebuilds a full snapshot of that player's state and
 * sends it back. Every public entry point first checks the global enabled flag and then works on
 * the player's PrisonProfile, which all handlers read and change in place. handleAction dispatches
 * one action, advances the tutorial, flags profile data as changed and ends by calling sendState,
 * so the client always gets fresh state after any action, even an unknown one. sendState builds a
 * PlayerStateDto from many small builders, converts it to NBT, adds any pending pickup toasts and
 * sends it in a MineStatePayload.
 */
package com.talrafen.ui.state;

import com.talrafen.TalraFen;
import com.talrafen.TalraFenServices;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.economy.SellService;
import com.talrafen.mine.MineAccessService;
import com.talrafen.mine.MineDepletionTracker;
import com.talrafen.mine.MineGrid;
import com.talrafen.mine.MineLayout;
import com.talrafen.network.MineMenuActionPayload;
import com.talrafen.network.MineStatePayload;
import com.talrafen.network.dto.PlayerStateDto;
import com.talrafen.player.EnchantProcMath;
import com.talrafen.player.PickaxeItemService;
import com.talrafen.player.PickaxeProfile;
import com.talrafen.player.PlayerSkillEffects;
import com.talrafen.player.PrisonProfile;
import com.talrafen.progression.RankDefinition;
import com.talrafen.shop.PickaxeShopService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MineStateService {
    /**
     * The class holds only static members, so the private constructor keeps it from being created.
     */
    private MineStateService() {
    }

    /**
     * forceOpen is passed through to the payload unchanged; handleAction always sends false, so
     * only other callers can ask the client to open the menu.
     */
    public static void sendState(ServerPlayer player, boolean forceOpen) {
        if (!TalraFenConfig.enabled()) {
            return;
        }
        PrisonProfile profile = TalraFenServices.profiles().getOrCreate(player.getUUID());
        // The tutorial step is refreshed before the snapshot is built, so the DTO carries the step
        // that matches the current backpack and sales figures.
        refreshTutorialProgress(profile);
        var state = buildState(player).toTag();
        // Toasts are taken from the profile with drainPickupToasts and added to the NBT after
        // toTag, because the DTO has no field for them.
        appendPickupToasts(state, profile.drainPickupToasts());
        // The profile counts as changed here because draining the toasts altered it, even when no
        // action ran.
        TalraFenServices.markProfilesDirty();
        PacketDistributor.sendToPlayer(player, new MineStatePayload(state, forceOpen));
    }

    /**
     * Writes each pending pickup as a compound with itemId and amount into a list under
     * "pickupToasts". For a null or empty list the key is left out entirely, so the client has to
     * treat a missing key as having no toasts.
     */
    private static void appendPickupToasts(net.minecraft.nbt.CompoundTag state, java.util.List<PrisonProfile.PendingPickup> toasts) {
        if (toasts == null || toasts.isEmpty()) {
            return;
        }
        net.minecraft.nbt.ListTag items = new net.minecraft.nbt.ListTag();
        for (PrisonProfile.PendingPickup pickup : toasts) {
            net.minecraft.nbt.CompoundTag row = new net.minecraft.nbt.CompoundTag();
            row.putString("itemId", pickup.itemId());
            row.putInt("amount", pickup.amount());
            items.add(row);
        }
        state.put("pickupToasts", items);
    }

    public static void handleAction(ServerPlayer player, MineMenuActionPayload payload) {
        if (!TalraFenConfig.enabled()) {
            return;
        }
        PrisonProfile profile = TalraFenServices.profiles().getOrCreate(player.getUUID());
        // The action is trimmed and lowercased so that " Sell_All " still matches "sell_all"; a
        // null action becomes "" and falls to the empty default branch. The argument is trimmed
        // but keeps its case, since it carries ids.
        String action = payload.action() == null ? "" : payload.action().trim().toLowerCase();
        String arg = payload.argument() == null ? "" : payload.argument().trim();

        switch (action) {
            case "sell_all" -> handleSell(player, profile);
            case "sell_item" -> handleSellItem(player, profile, arg);
            case "buy" -> handleBuy(player, profile, arg);
            case "fix_pickaxe" -> handleFixPickaxe(player, profile, arg);
            case "use_pickaxe" -> handleUsePickaxe(player, profile, arg);
            case "toggle_enchant" -> handleToggleEnchant(player, profile, arg);
            case "rank_up" -> handleRankUp(player, profile);
            // Entering the mine always targets the player's highest unlocked tier, with a floor of
            // 1 so that a profile at rank 0 still goes to tier 1.
            case "enter_mine" -> MineAccessService.tryEnter(player, Math.max(1, profile.rankTier()));
            case "enter_tier" -> handleEnterTier(player, profile, arg);
            case "tp_back" -> MineAccessService.teleportToSellRim(player);
            case "skip_tutorial" -> profile.setTutorialSkipped(true);
            // Advances the step by one with no upper bound here; refreshTutorialProgress stops
            // changing it once it reaches 3 or more.
            case "tutorial_next" -> profile.setTutorialStep(profile.tutorialStep() + 1);
            default -> {
            }
        }

        // Runs after every branch, including unknown actions, so a sale or pickup can move the
        // tutorial forward in the same request.
        refreshTutorialProgress(profile);
        TalraFenServices.markProfilesDirty();
        sendState(player, false);
    }

    /**
     * Sells the whole backpack, but only while the player stands in a mine's sell zone; outside it
     * the call does nothing, and the caller still sends fresh state.
     */
    private static void handleSell(ServerPlayer player, PrisonProfile profile) {
        if (!isInSellZone(player)) {
            return;
        }
        // Prices use the tier of the mine the player is standing in, falling back to the rank
        // tier, which matches the unit values shown in the bag rows.
        SellService.SellResult result = TalraFenServices.sell().sellAll(profile, mineTierForPricing(player, profile));
        if (result.soldItems() > 0) {
            // Any successful sale jumps the tutorial straight to its final step, whatever step it
            // was on.
            profile.setTutorialStep(3);
            Component broadcast = Component.literal(player.getGameProfile().getName() + " sold all for ")
                    .append(Component.literal("$" + result.earned()).withStyle(ChatFormatting.GOLD));
            // The sale is announced to every player on the server, not just the seller.
            player.server.getPlayerList().broadcastSystemMessage(broadcast, false);
        }
    }

    /**
     * Sells a single item id from the backpack, under the same sell-zone rule as handleSell. The
     * announced quantity is read from soldByItem using the exact id that was requested, and it
     * shows 0 if the result keys that item under a different id.
     */
    private static void handleSellItem(ServerPlayer player, PrisonProfile profile, String itemId) {
        if (!isInSellZone(player)) {
            return;
        }
        SellService.SellResult result = TalraFenServices.sell().sellItem(profile, itemId, mineTierForPricing(player, profile));
        if (result.soldItems() > 0) {
            profile.setTutorialStep(3);
            int qty = result.soldByItem().getOrDefault(itemId, 0);
            Component broadcast = Component.literal(player.getGameProfile().getName() + " sold " + qty + " ")
                    .append(Component.literal(readableId(itemId)).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" for "))
                    .append(Component.literal("$" + result.earned()).withStyle(ChatFormatting.GOLD));
            player.server.getPlayerList().broadcastSystemMessage(broadcast, false);
        }
    }

    /**
     * A blank listing id is ignored. Otherwise the listing is looked up first so its price and
     * display name are available for the announcement.
     */
    private static void handleBuy(ServerPlayer player, PrisonProfile profile, String listingId) {
        if (listingId.isBlank()) {
            return;
        }
        var listing = TalraFenServices.shop().find(listingId);
        // The price is read before tryBuy runs, so the announced amount reflects the profile as it
        // stood before the purchase, not after any change tryBuy makes. An unknown listing gives 0
        // and produces no broadcast.
        long paid = listing.map(l -> TalraFenServices.shop().priceFor(profile, l)).orElse(0L);
        if (TalraFenServices.shop().tryBuy(profile, listingId)) {
            // After a purchase the player's pickaxe item is re-synced from the profile, so the
            // item they hold matches the new profile data.
            PickaxeItemService.syncToPlayer(player, profile);
            listing.ifPresent(l -> {
                Component broadcast = Component.literal(player.getGameProfile().getName() + " bought ")
                        .append(Component.literal(l.displayName()).withStyle(ChatFormatting.AQUA))
                        .append(Component.literal(" for "))
                        .append(Component.literal("$" + paid).withStyle(ChatFormatting.GOLD));
                player.server.getPlayerList().broadcastSystemMessage(broadcast, false);
            });
        }
    }

    /**
     * Repairs the pickaxe named by the argument, or the active pickaxe when the argument is blank.
     */
    private static void handleFixPickaxe(ServerPlayer player, PrisonProfile profile, String actionArg) {
        String targetPickaxeId = actionArg != null && !actionArg.isBlank() ? actionArg : profile.pickaxe().pickaxeId();
        // The repair cost is read before the repair, for the same reason as the price in
        // handleBuy: the broadcast should show the amount charged, not the state afterwards.
        long repairCost = TalraFenServices.shop().repairCostFor(profile, targetPickaxeId);
        if (TalraFenServices.shop().tryRepairPickaxe(profile, targetPickaxeId)) {
            PickaxeItemService.syncToPlayer(player, profile);
            Component broadcast = Component.literal(player.getGameProfile().getName() + " fixed ")
                    .append(Component.literal(readableId(targetPickaxeId)).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" for "))
                    .append(Component.literal("$" + repairCost).withStyle(ChatFormatting.GOLD));
            player.server.getPlayerList().broadcastSystemMessage(broadcast, false);
        }
    }

    /**
     * Switches the active pickaxe to the given id; a blank id does nothing. The held item is
     * re-synced only when the switch succeeds.
     */
    private static void handleUsePickaxe(ServerPlayer player, PrisonProfile profile, String pickaxeId) {
        if (pickaxeId == null || pickaxeId.isBlank()) {
            return;
        }
        if (TalraFenServices.shop().tryUsePickaxe(profile, pickaxeId)) {
            PickaxeItemService.syncToPlayer(player, profile);
        }
    }

    /**
     * Turns an enchant on or off on the active pickaxe. When the shop refuses, the player gets a
     * private message that points to the slot limit; that is the only handler here that reports a
     * failure.
     */
    private static void handleToggleEnchant(ServerPlayer player, PrisonProfile profile, String enchantId) {
        if (enchantId == null || enchantId.isBlank()) {
            return;
        }
        if (TalraFenServices.shop().tryToggleEnchant(profile, enchantId)) {
            PickaxeItemService.syncToPlayer(player, profile);
        } else {
            player.sendSystemMessage(Component.literal("Cannot toggle this enchant right now. Check slots on your active pickaxe."));
        }
    }

    /**
     * Tries to unlock the next rank using lifetime blocks mined. On success it tells the player
     * and sends them into the newly unlocked tier.
     */
    private static void handleRankUp(ServerPlayer player, PrisonProfile profile) {
        int before = profile.rankTier();
        if (!TalraFenServices.ranks().tryUnlockNext(profile, profile.lifetimeBlocksMined())) {
            return;
        }
        // The tier entered is at least one above the old rank, even if the profile's rank did not
        // rise as expected. For example, before=2 and rankTier()=3 gives 3; before=2 with
        // rankTier() still 2 also gives 3.
        int unlocked = Math.max(before + 1, profile.rankTier());
        player.sendSystemMessage(Component.literal("Tier " + unlocked + " unlocked. Preparing mine generation..."));
        MineAccessService.tryEnter(player, unlocked);
    }

    /**
     * Parses the argument as a tier number and sends the player to it only if it lies between 1
     * and the highest unlocked tier. A blank or non-numeric argument throws NumberFormatException
     * inside parseInt, and the request is dropped.
     */
    private static void handleEnterTier(ServerPlayer player, PrisonProfile profile, String argument) {
        int tier;
        try {
            tier = Integer.parseInt(argument);
        } catch (RuntimeException ex) {
            return;
        }
        // A rank of 0 still allows tier 1, so for example "1" is accepted for a new profile and
        // "2" is rejected.
        int maxUnlocked = Math.max(1, profile.rankTier());
        if (tier < 1 || tier > maxUnlocked) {
            return;
        }
        MineAccessService.tryEnter(player, tier);
    }

    /**
     * Builds the full snapshot from the profile and the player's current position. The pricing
     * tier is resolved once and shared with the bag rows.
     */
    private static PlayerStateDto buildState(ServerPlayer player) {
        PrisonProfile profile = TalraFenServices.profiles().getOrCreate(player.getUUID());
        int mineTierForPricing = mineTierForPricing(player, profile);
        List<PlayerStateDto.BagRow> bag = buildBagRows(profile, mineTierForPricing);
        List<PlayerStateDto.ShopRow> shop = buildShopRows(profile);
        List<PlayerStateDto.ChanceProcRow> chanceProcs = buildChanceProcRows(profile);
        return new PlayerStateDto(
                profile.balance(),
                profile.backpackUsed(),
                PlayerSkillEffects.effectiveBackpackCapacity(profile, profile.backpackCapacity()),
                profile.rankTier(),
                profile.prestige(),
                profile.lifetimeBlocksMined(),
                profile.lifetimeItemsSold(),
                profile.lifetimeRevenue(),
                isInSellZone(player),
                profile.tutorialStep(),
                profile.tutorialSkipped(),
                buildPickaxeCard(profile),
                buildMineStatus(player, profile),
                buildSoldMaterialRows(profile),
                buildMineOreRows(profile),
                chanceProcs,
                bag,
                shop
        );
    }

    /**
     * Summarises the active pickaxe: its level and XP, its installed upgrades as id and level
     * rows, its durability after skill bonuses, and its repair cost.
     */
    private static PlayerStateDto.PickaxeCard buildPickaxeCard(PrisonProfile profile) {
        PickaxeProfile p = profile.pickaxe();
        long maintenanceCost = TalraFenServices.shop().repairCostFor(profile, p.pickaxeId());
        List<PlayerStateDto.UpgradeRow> upgrades = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : p.installedUpgrades().entrySet()) {
            upgrades.add(new PlayerStateDto.UpgradeRow(entry.getKey(), entry.getValue()));
        }
        int baseMaxDurability = p.maxDurability();
        // Both durability figures go through the skill effects, so the repair flag below compares
        // values on the same scale.
        int effectiveMaxDurability = PlayerSkillEffects.effectiveMaxDurability(profile, baseMaxDurability);
        int effectiveRemaining = PlayerSkillEffects.effectiveDurabilityRemaining(profile, baseMaxDurability, p.durabilityDamage());
        // A pickaxe with any effective damage counts as needing repair; remaining equal to max
        // means it is untouched.
        boolean pickaxeNeedsRepair = effectiveRemaining < effectiveMaxDurability;
        return new PlayerStateDto.PickaxeCard(
                p.pickaxeId(),
                p.displayName(),
                p.materialLabel(),
                p.level(),
                p.xp(),
                p.xpToNextLevel(),
                p.upgradePoints(),
                p.upgradeSlots(),
                p.totalBlocksMined(),
                effectiveRemaining,
                effectiveMaxDurability,
                pickaxeNeedsRepair,
                maintenanceCost,
                profile.balance() >= maintenanceCost,
                0L,
                false,
                0,
                upgrades,
                List.copyOf(p.equippedModules())
        );
    }

    /**
     * Reports depletion for the mine the player is standing in, or for their rank tier when they
     * are in no mine, together with the figures for the next rank.
     */
    private static PlayerStateDto.MineStatus buildMineStatus(ServerPlayer player, PrisonProfile profile) {
        int tier = currentMineTier(player, profile);
        return new PlayerStateDto.MineStatus(
                tier,
                MineDepletionTracker.broken(tier),
                MineDepletionTracker.total(tier),
                MineDepletionTracker.depletionRatio(tier),
                MineDepletionTracker.resetTargetBlocks(tier),
                TalraFenConfig.mineAutoResetPercent(),
                nextTier(profile),
                nextUnlockCost(profile),
                blocksProgressRequired(profile),
                blocksProgressCurrent(profile),
                canAffordNext(profile),
                canRankUp(profile)
        );
    }

    /**
     * Builds one row per material found in the sold-amount map, adding revenue from the revenue
     * map, or 0 when a material has none. A material that appears only in the revenue map gets no
     * row.
     */
    private static List<PlayerStateDto.SoldMaterialRow> buildSoldMaterialRows(PrisonProfile profile) {
        List<PlayerStateDto.SoldMaterialRow> rows = new ArrayList<>();
        for (Map.Entry<String, Long> entry : profile.soldByMaterial().entrySet()) {
            long revenue = profile.revenueByMaterial().getOrDefault(entry.getKey(), 0L);
            rows.add(new PlayerStateDto.SoldMaterialRow(entry.getKey(), entry.getValue(), revenue));
        }
        // Rows are sorted by revenue from highest to lowest; b is compared with a so that the
        // order comes out descending.
        rows.sort((a, b) -> Long.compare(b.revenue(), a.revenue()));
        return rows;
    }

    /**
     * Lists every configured ore of every tier from 1 to TIER_COUNT, whatever the player's rank.
     * Each ore is valued at its own tier and given a power label from that value.
     */
    private static List<PlayerStateDto.MineOreRow> buildMineOreRows(PrisonProfile profile) {
        List<PlayerStateDto.MineOreRow> out = new ArrayList<>();
        for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
            for (TalraFenConfig.TierOreBand ore : TalraFenConfig.oreBandsForTier(tier)) {
                long value = TalraFenServices.valuation().valueOf(ore.itemId(), tier);
                out.add(new PlayerStateDto.MineOreRow(
                        tier,
                        ore.itemId(),
                        value,
                        ore.topDensityPct(),
                        ore.bottomDensityPct(),
                        powerByValue(value)
                ));
            }
        }
        return out;
    }

    /**
     * Adds progress rows for the four chance-based enchants, in a fixed order; an enchant gets a
     * row only if it qualifies in addChanceProcRow.
     */
    private static List<PlayerStateDto.ChanceProcRow> buildChanceProcRows(PrisonProfile profile) {
        List<PlayerStateDto.ChanceProcRow> rows = new ArrayList<>();
        addChanceProcRow(profile, rows, "talrafen:enchant_fortune", "Fortune");
        addChanceProcRow(profile, rows, "talrafen:enchant_blast", "Blast");
        addChanceProcRow(profile, rows, "talrafen:enchant_excavator", "Excavator");
        addChanceProcRow(profile, rows, "talrafen:enchant_veinminer", "Veinminer");
        return rows;
    }

    /**
     * Adds a row only when the enchant is active on the current pickaxe and its chance is above
     * zero. The target is the break count derived from that chance, and progress is the profile's
     * proc counter capped at the target.
     */
    private static void addChanceProcRow(
            PrisonProfile profile,
            List<PlayerStateDto.ChanceProcRow> rows,
            String enchantId,
            String label
    ) {
        if (!profile.pickaxe().isEnchantActiveOnCurrentPickaxe(enchantId)) {
            return;
        }
        int level = profile.pickaxe().enchantLevel(enchantId);
        double chance = EnchantProcMath.chanceFor(enchantId, level);
        if (chance <= 0.0) {
            return;
        }
        int target = EnchantProcMath.targetBreaksFor(chance);
        // Capping keeps the bar from overflowing. For example, a counter of 37 with a target of 25
        // is shown as 25/25.
        int progress = Math.min(target, profile.enchantProcCounter(enchantId));
        rows.add(new PlayerStateDto.ChanceProcRow(enchantId, label, progress, target));
    }

    /**
     * Values each backpack item at the given pricing tier, scaled by the ore-value skill
     * multiplier, then sorts the rows by total value from highest to lowest.
     */
    private static List<PlayerStateDto.BagRow> buildBagRows(PrisonProfile profile, int mineTierForPricing) {
        List<PlayerStateDto.BagRow> rows = new ArrayList<>();
        double oreMult = PlayerSkillEffects.bonusMultiplier(profile, "talrafen:skill_ore_value");
        for (Map.Entry<String, Integer> entry : profile.backpackItems().entrySet()) {
            long baseUnitValue = TalraFenServices.valuation().valueOf(entry.getKey(), mineTierForPricing);
            // The multiplied value is rounded and never below 1. For example, a base of 3 with a
            // multiplier of 1.25 gives 3.75, which rounds to 4, and a base of 0 still shows 1.
            long unitValue = Math.max(1L, Math.round(baseUnitValue * oreMult));
            // The total is the rounded unit value times the quantity, so 4 per unit times 10 items
            // gives 40.
            long total = unitValue * entry.getValue();
            rows.add(new PlayerStateDto.BagRow(entry.getKey(), entry.getValue(), unitValue, total));
        }
        rows.sort(Comparator.comparingLong(PlayerStateDto.BagRow::totalValue).reversed());
        return rows;
    }

    /**
     * Builds one row per shop listing, working out for each one its price, whether it is owned,
     * whether it can be bought, a reason text, whether it is selected, and the repair and XP
     * figures that apply only to pickaxes.
     */
    private static List<PlayerStateDto.ShopRow> buildShopRows(PrisonProfile profile) {
        List<PlayerStateDto.ShopRow> rows = new ArrayList<>();
        for (PickaxeShopService.Listing listing : TalraFenServices.shop().all()) {
            // A backpack listing is hidden unless it is bigger than the profile's base capacity.
            // With a capacity of 64, "talrafen:backpack_64" is skipped and "talrafen:backpack_128"
            // is shown; an id that parses to 0 is always skipped.
            if ("backpack".equals(listing.kind())) {
                int cap = parseBackpackCapacity(listing.id());
                if (cap <= profile.backpackCapacity()) {
                    continue;
                }
            }
            int level = TalraFenServices.shop().levelOf(profile, listing);
            boolean owned = TalraFenServices.shop().isOwned(profile, listing);
            long price = TalraFenServices.shop().priceFor(profile, listing);
            boolean enchant = "enchant".equals(listing.kind());
            // Enchants skip the rank gate; every other kind needs the player's rank tier to reach
            // the listing's minRank.
            boolean rankReached = enchant || profile.rankTier() >= listing.minRank();
            // Kinds other than enchant and skill are treated as one-time unlocks, which can be
            // bought only while not owned. Enchants and skills are levelled, so they stay buyable
            // until they reach maxLevel.
            boolean singleUnlock = !enchant && !"skill".equals(listing.kind());
            boolean affordable;
            if (singleUnlock) {
                affordable = profile.balance() >= price && rankReached && !owned;
            } else {
                affordable = profile.balance() >= price && rankReached && level < listing.maxLevel();
            }
            String reason = availabilityReason(profile, listing, price, owned, level);
            // For a pickaxe, selected means it is the active one; for an enchant, selected is
            // replaced by whether the enchant is active on the current pickaxe.
            boolean selected = "pickaxe".equals(listing.kind()) && listing.id().equals(profile.pickaxe().pickaxeId());
            if ("enchant".equals(listing.kind())) {
                selected = profile.pickaxe().isEnchantActiveOnCurrentPickaxe(listing.id());
            }
            long upgradeCost = "pickaxe".equals(listing.kind())
                    ? TalraFenServices.shop().upgradeCostForPickaxe(profile, listing.id())
                    : 0L;
            long fixCost = "pickaxe".equals(listing.kind())
                    ? TalraFenServices.shop().repairCostFor(profile, listing.id())
                    : 0L;
            // The repair flag is checked for the listing's own pickaxe id, not only for the active
            // pickaxe, so each owned pickaxe can show its own fix button.
            boolean canFix = "pickaxe".equals(listing.kind()) && profile.pickaxe().pickaxeNeedsRepair(listing.id());
            boolean canAffordFix = canFix && profile.balance() >= fixCost;
            long pickaxeXp = "pickaxe".equals(listing.kind()) ? profile.pickaxe().pickaxeXp(listing.id()) : 0L;
            long pickaxeXpToNext = "pickaxe".equals(listing.kind()) ? profile.pickaxe().pickaxeXpToNext(listing.id()) : 0L;
            rows.add(new PlayerStateDto.ShopRow(
                    listing.id(),
                    listing.displayName(),
                    price,
                    listing.minRank(),
                    listing.kind(),
                    owned,
                    affordable,
                    reason,
                    listing.iconItemId(),
                    level,
                    listing.maxLevel(),
                    listing.power(),
                    selected,
                    upgradeCost,
                    fixCost,
                    canFix,
                    canAffordFix,
                    pickaxeXp,
                    pickaxeXpToNext,
                    tooltipForListing(profile, listing, price, level)
            ));
        }
        return rows;
    }

    /**
     * The checks run in a fixed order, and the first one that matches decides the text. An owned
     * skill reports max level; then come the rank gate for everything except enchants and the
     * funds check for anything not owned; after that, each kind has its own status text.
     */
    private static String availabilityReason(PrisonProfile profile, PickaxeShopService.Listing listing, long price, boolean owned, int level) {
        if (owned && "skill".equals(listing.kind())) {
            return "Max level reached";
        }
        if (!"enchant".equals(listing.kind()) && !owned && profile.rankTier() < listing.minRank()) {
            return "Unlocks at Tier " + listing.minRank();
        }
        // Because this check comes first, "Not purchased" below can appear only when the player
        // can already afford the enchant.
        if (!owned && profile.balance() < price) {
            return "Need $" + price;
        }
        if ("enchant".equals(listing.kind())) {
            int slots = profile.pickaxe().enchantSlotsForCurrentPickaxe();
            int activeCount = profile.pickaxe().enchantIds().size();
            if (level <= 0) {
                return "Not purchased";
            }
            if (slots <= 0) {
                return "Disabled - current pickaxe has 0 slots";
            }
            boolean active = profile.pickaxe().isEnchantActiveOnCurrentPickaxe(listing.id());
            // An inactive enchant is reported as blocked when every slot is taken. For example,
            // level 2 of 5 with 2 of 2 slots used gives "Level 2/5 - disabled (slots full 2/2)".
            if (!active && activeCount >= slots) {
                return "Level " + level + "/" + listing.maxLevel() + " - disabled (slots full " + activeCount + "/" + slots + ")";
            }
            if (level >= listing.maxLevel()) {
                return active ? "Max level - active" : "Max level - disabled";
            }
            return "Level " + level + "/" + listing.maxLevel() + (active ? " - active" : " - disabled");
        }
        if ("skill".equals(listing.kind())) {
            if (level >= listing.maxLevel()) {
                return "Max level reached";
            }
            return "Level " + level + "/" + listing.maxLevel();
        }
        if ("backpack".equals(listing.kind())) {
            int cap = parseBackpackCapacity(listing.id());
            return "Capacity " + cap;
        }
        if ("pickaxe".equals(listing.kind())) {
            return owned ? "Owned" : "Available";
        }
        return "";
    }

    /**
     * The player is in a sell zone only when their position resolves to a mine tier and that
     * tier's layout contains the position; anywhere outside a mine returns false.
     */
    private static boolean isInSellZone(ServerPlayer player) {
        OptionalInt tier = MineGrid.resolveTier(player.level(), player.blockPosition());
        if (tier.isEmpty()) {
            return false;
        }
        MineLayout layout = new MineLayout(tier.getAsInt());
        return layout.isInSellZone(player.blockPosition());
    }

    /**
     * Uses the tier of the mine at the player's position, or the rank tier with a floor of 1 when
     * they are in no mine. For example, rank 0 outside a mine prices at tier 1.
     */
    private static int mineTierForPricing(ServerPlayer player, PrisonProfile profile) {
        return MineGrid.resolveTier(player.level(), player.blockPosition())
                .orElseGet(() -> Math.max(1, profile.rankTier()));
    }

    private static int currentMineTier(ServerPlayer player, PrisonProfile profile) {
        return MineGrid.resolveTier(player.level(), player.blockPosition())
                .orElseGet(() -> Math.max(1, profile.rankTier()));
    }

    /**
     * Moves the tutorial forward from the profile's counters without ever moving it back. Step 1
     * needs any backpack use, step 2 needs 8 or more items, and step 3 needs any lifetime sale; a
     * skipped tutorial or a step of 3 or more is left alone.
     */
    private static void refreshTutorialProgress(PrisonProfile profile) {
        if (profile.tutorialSkipped() || profile.tutorialStep() >= 3) {
            return;
        }
        if (profile.tutorialStep() < 1 && profile.backpackUsed() > 0) {
            profile.setTutorialStep(1);
        }
        // The checks are not exclusive, so a single call can advance two steps. For example, step
        // 0 with 10 items used becomes 1 and then 2.
        if (profile.tutorialStep() < 2 && profile.backpackUsed() >= 8) {
            profile.setTutorialStep(2);
        }
        if (profile.lifetimeItemsSold() > 0L) {
            profile.setTutorialStep(3);
        }
    }

    /**
     * Strips the namespace and turns underscores into spaces. Example: "talrafen:enchant_blast"
     * becomes "enchant blast". A null id becomes "unknown".
     */
    private static String readableId(String id) {
        String value = id == null ? "unknown" : id;
        int idx = value.indexOf(':');
        return (idx >= 0 ? value.substring(idx + 1) : value).replace('_', ' ');
    }

    /**
     * Maps an ore value to a rarity label: 140 and up is "epic", 50 to 139 is "rare", 12 to 49 is
     * "uncommon", and anything lower is "common". For example, 75 gives "rare".
     */
    private static String powerByValue(long value) {
        if (value >= 140) {
            return "epic";
        }
        if (value >= 50) {
            return "rare";
        }
        if (value >= 12) {
            return "uncommon";
        }
        return "common";
    }

    /**
     * Builds a tooltip for each listing kind: enchant slots and active enchants for a pickaxe,
     * current and next effects for an enchant, the capacity breakdown for a backpack, and the
     * bonus percentages for a skill. Any other kind shows only its display name.
     */
    private static String tooltipForListing(PrisonProfile profile, PickaxeShopService.Listing listing, long nextPrice, int currentLevel) {
        if ("pickaxe".equals(listing.kind())) {
            int slots = profile.pickaxe().enchantSlotsForPickaxe(listing.id());
            String enchants = profile.pickaxe().pickaxeEnchants(listing.id()).isEmpty()
                    ? "none"
                    : String.join(", ", profile.pickaxe().pickaxeEnchants(listing.id()).stream().map(MineStateService::readableId).toList());
            return "Enchant slots: " + slots + "\nActive enchants: " + enchants;
        }
        if ("enchant".equals(listing.kind())) {
            // The levels shown are clamped, with current at least 1 and next between 1 and
            // maxLevel. Level 0 of 5 shows 1 and 1, level 2 shows 2 and 3, and level 5 of 5 shows
            // 5 and 5.
            int shownNext = Math.min(listing.maxLevel(), Math.max(1, currentLevel + 1));
            int shownCurrent = Math.max(1, currentLevel);
            return enchantEffectSummary(listing.id(), shownCurrent, shownNext);
        }
        if ("backpack".equals(listing.kind())) {
            int base = parseBackpackCapacity(listing.id());
            double mult = PlayerSkillEffects.bonusMultiplier(profile, "talrafen:skill_backpack_capacity");
            // Uses the same rounding as the bag values, with a floor of 1. For example, a base of
            // 64 with a multiplier of 1.05 gives 67.2, which rounds to 67.
            int effective = Math.max(1, (int) Math.round(base * mult));
            return "Base capacity: " + base
                    + "\nBackpack Space skill: x" + String.format(Locale.ROOT, "%.4f", mult)
                    + " (+" + String.format(Locale.ROOT, "%.2f", PlayerSkillEffects.bonusPercent(profile, "talrafen:skill_backpack_capacity"))
                    + "%)"
                    + "\nTotal capacity: " + effective;
        }
        if ("skill".equals(listing.kind())) {
            // The bonus is linear in the skill level; the next-level figure stops growing at
            // maxLevel, so at the cap both figures are the same.
            double bonus = currentLevel * PlayerSkillEffects.BONUS_PER_LEVEL * 100.0;
            double next = Math.min(listing.maxLevel(), currentLevel + 1) * PlayerSkillEffects.BONUS_PER_LEVEL * 100.0;
            String effect = switch (listing.id()) {
                case "talrafen:skill_tool_xp" -> "Increases tool XP gained while mining";
                case "talrafen:skill_ore_value" -> "Increases sell value of ores in your backpack";
                case "talrafen:skill_tool_durability" -> "Increases effective pickaxe durability";
                case "talrafen:skill_backpack_capacity" -> "Multiplies backpack capacity";
                default -> "Player bonus";
            };
            return effect + ".\nCurrent: +" + String.format(Locale.ROOT, "%.2f", bonus) + "%\nNext level: +" + String.format(Locale.ROOT, "%.2f", next) + "%";
        }
        return listing.displayName();
    }

    /**
     * Efficiency and fortune use fixed linear rates per level; fortune at level 3, for example,
     * shows 3.3%. Blast, excavator and veinminer take their chance from EnchantProcMath as a
     * fraction and multiply it by 100.
     */
    private static String enchantEffectSummary(String enchantId, int currentLevel, int nextLevel) {
        return switch (enchantId) {
            case "talrafen:enchant_efficiency" -> "Faster mining swing speed.\n+" + fmt(currentLevel * 0.8) + "% now → +" + fmt(nextLevel * 0.8) + "% next";
            case "talrafen:enchant_fortune" -> "Chance for bonus ore yield.\n" + fmt(currentLevel * 1.1) + "% now → " + fmt(nextLevel * 1.1) + "% next";
            case "talrafen:enchant_blast" -> "Chance to break nearby blocks in a blast radius.\n" + fmt(EnchantProcMath.chanceFor(enchantId, currentLevel) * 100.0)
                    + "% now → " + fmt(EnchantProcMath.chanceFor(enchantId, nextLevel) * 100.0) + "% next";
            case "talrafen:enchant_excavator" -> "Chance to dig a 3×3 face in the look direction.\n"
                    + fmt(EnchantProcMath.chanceFor(enchantId, currentLevel) * 100.0) + "% now → "
                    + fmt(EnchantProcMath.chanceFor(enchantId, nextLevel) * 100.0) + "% next";
            case "talrafen:enchant_veinminer" -> "Chance to mine up to 10 face-connected matching ores.\n"
                    + fmt(EnchantProcMath.chanceFor(enchantId, currentLevel) * 100.0) + "% now → "
                    + fmt(EnchantProcMath.chanceFor(enchantId, nextLevel) * 100.0) + "% next";
            default -> "Applies while active on your equipped pickaxe.";
        };
    }

    private static int maxDurabilityForPickaxe(String pickaxeId) {
        if (pickaxeId.contains("netherite")) {
            return 2031;
        }
        if (pickaxeId.contains("diamond")) {
            return 1561;
        }
        if (pickaxeId.contains("gold")) {
            return 32;
        }
        if (pickaxeId.contains("iron")) {
            return 250;
        }
        if (pickaxeId.contains("stone")) {
            return 131;
        }
        return 59;
    }

    /**
     * Looks up the rank one tier above the current one; an empty result means the player is at the
     * last defined rank.
     */
    public static Optional<RankDefinition> nextRank(PrisonProfile profile) {
        return TalraFenServices.ranks().byTier(profile.rankTier() + 1);
    }

    /**
     * The capacity is whatever follows the "talrafen:backpack_" prefix. Example:
     * "talrafen:backpack_64" gives 64. Ids that are too short or don't end in an integer give 0.
     */
    private static int parseBackpackCapacity(String listingId) {
        try {
            return Integer.parseInt(listingId.substring("talrafen:backpack_".length()));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * When there is no next rank, the current tier is returned, so the client shows no step
     * forward.
     */
    private static int nextTier(PrisonProfile profile) {
        return nextRank(profile).map(RankDefinition::tier).orElse(profile.rankTier());
    }

    private static long nextUnlockCost(PrisonProfile profile) {
        return nextRank(profile).map(RankDefinition::unlockCost).orElse(0L);
    }

    /**
     * When there is no next rank, this falls back to the blocks already mined, so the requirement
     * reads as met.
     */
    private static long nextBlocksThreshold(PrisonProfile profile) {
        return nextRank(profile).map(RankDefinition::blocksRequired).orElse(profile.lifetimeBlocksMined());
    }

    private static long previousBlocksThreshold(PrisonProfile profile) {
        return TalraFenServices.ranks().blocksThreshold(profile.rankTier());
    }

    /**
     * Progress is counted from the threshold of the current rank, clamped at 0. For example, with
     * a previous threshold of 500, a next one of 1500 and 800 blocks mined, the current value is
     * 300 and the required value from blocksProgressRequired is 1000.
     */
    private static long blocksProgressCurrent(PrisonProfile profile) {
        if (!hasNextRank(profile)) {
            return 0L;
        }
        long prev = previousBlocksThreshold(profile);
        return Math.max(0L, profile.lifetimeBlocksMined() - prev);
    }

    /**
     * The required value is the width of the band between the two thresholds, and it is 0 when
     * there is no next rank, so the client's progress bar runs within that band.
     */
    private static long blocksProgressRequired(PrisonProfile profile) {
        if (!hasNextRank(profile)) {
            return 0L;
        }
        long prev = previousBlocksThreshold(profile);
        long next = nextBlocksThreshold(profile);
        return Math.max(0L, next - prev);
    }

    private static boolean canAffordNext(PrisonProfile profile) {
        if (!hasNextRank(profile)) {
            return false;
        }
        return profile.balance() >= nextUnlockCost(profile);
    }

    /**
     * Rank-up is shown as possible only when both the block threshold and the unlock cost are met;
     * at the top rank it is always false.
     */
    private static boolean canRankUp(PrisonProfile profile) {
        if (!hasNextRank(profile)) {
            return false;
        }
        return profile.lifetimeBlocksMined() >= nextBlocksThreshold(profile) && canAffordNext(profile);
    }

    private static boolean hasNextRank(PrisonProfile profile) {
        return nextRank(profile).isPresent();
    }

    private static double levelSpeedBonusPct(int level) {
        return Math.max(0, level - 1) * 1.8;
    }

    private static double levelDurabilityBonusPct(int level) {
        return Math.max(0, level - 1) * 1.2;
    }

    private static String enchantMetricLine(String enchantId, int currentLevel, int nextLevel) {
        return switch (enchantId) {
            case "talrafen:enchant_efficiency" -> "Speed bonus: +" + fmt(currentLevel * 0.8) + "% -> +" + fmt(nextLevel * 0.8) + "%";
            case "talrafen:enchant_fortune" -> "Bonus ore yield chance: " + fmt(currentLevel * 1.1) + "% -> " + fmt(nextLevel * 1.1) + "%";
            case "talrafen:enchant_momentum" -> "Combo multiplier cap: x" + fmt(1.0 + (currentLevel * 0.02)) + " -> x" + fmt(1.0 + (nextLevel * 0.02));
            case "talrafen:enchant_precision" -> "Duplicate exact block chance: " + fmt(currentLevel * 0.35) + "% -> " + fmt(nextLevel * 0.35) + "%";
            case "talrafen:enchant_blast" -> {
                double cur = EnchantProcMath.chanceFor(enchantId, currentLevel) * 100.0;
                double next = EnchantProcMath.chanceFor(enchantId, nextLevel) * 100.0;
                yield "Blast AOE proc: every ~" + EnchantProcMath.targetBreaksFor(EnchantProcMath.chanceFor(enchantId, currentLevel)) + " breaks (" + fmt(cur) + "% -> " + fmt(next) + "%)";
            }
            case "talrafen:enchant_magnet" -> "Auto-pull reliability: " + fmt(70.0 + (currentLevel * 1.5)) + "% -> " + fmt(70.0 + (nextLevel * 1.5)) + "%";
            case "talrafen:enchant_lucky_strike" -> "Lucky payout proc chance: " + fmt(currentLevel * 0.2) + "% -> " + fmt(nextLevel * 0.2) + "%";
            case "talrafen:enchant_excavator" -> {
                double cur = EnchantProcMath.chanceFor(enchantId, currentLevel) * 100.0;
                double next = EnchantProcMath.chanceFor(enchantId, nextLevel) * 100.0;
                yield "3x3 face in front (3x blast rate): every ~" + EnchantProcMath.targetBreaksFor(EnchantProcMath.chanceFor(enchantId, currentLevel)) + " breaks (" + fmt(cur) + "% -> " + fmt(next) + "%)";
            }
            case "talrafen:enchant_veinminer" -> {
                double cur = EnchantProcMath.chanceFor(enchantId, currentLevel) * 100.0;
                double next = EnchantProcMath.chanceFor(enchantId, nextLevel) * 100.0;
                yield "Connected ore vein (up to 10): every ~" + EnchantProcMath.targetBreaksFor(EnchantProcMath.chanceFor(enchantId, currentLevel)) + " breaks (" + fmt(cur) + "% -> " + fmt(next) + "%)";
            }
            case "talrafen:enchant_deep_miner" -> "Depth value bonus: +" + fmt(currentLevel * 0.6) + "% -> +" + fmt(nextLevel * 0.6) + "%";
            case "talrafen:enchant_heat" -> "Heat sell bonus cap: +" + fmt(currentLevel * 0.7) + "% -> +" + fmt(nextLevel * 0.7) + "%";
            case "talrafen:enchant_stabilizer" -> "Proc variance reduction: " + fmt(currentLevel * 0.9) + "% -> +" + fmt(nextLevel * 0.9) + "%";
            default -> "Applies to all owned pickaxes.";
        };
    }

    /**
     * Formats to one decimal with Locale.ROOT, so the decimal separator is always a dot whatever
     * the server's locale.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
