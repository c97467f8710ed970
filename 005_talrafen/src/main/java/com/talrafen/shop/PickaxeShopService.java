/*
 * Holds a fixed catalog of pickaxes, enchants, backpacks and skills, and sells them to a
 * PrisonProfile by charging it through PrisonEconomy. Every purchase, repair and upgrade follows
 * the same path: look up the Listing by id, check rank, level or ownership, get the price from
 * priceFor or a repair or upgrade formula, debit the economy, and only then change the profile.
 * levelOf is the shared measure of progress. priceFor, isOwned and tryBuy all branch on a
 * listing's kind string, so a new kind needs a case in each of them.
 */
package com.talrafen.shop;

import com.talrafen.economy.PrisonEconomy;
import com.talrafen.player.PlayerSkillEffects;
import com.talrafen.player.PrisonProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Catalog and immediate purchases for the shop.
 */
public final class PickaxeShopService {

    /**
     * One catalog entry: kind is one of "pickaxe", "enchant", "backpack" or "skill"; maxLevel caps
     * what tryBuy will sell; power holds a tier label from "common" to "epic"; iconItemId is a
     * Minecraft item id.
     */
    public record Listing(
            String id,
            String displayName,
            long basePrice,
            String kind,
            int minRank,
            int maxLevel,
            String power,
            String iconItemId
    ) {
    }

    /**
     * Keyed by the same string as each Listing's id, and kept in insertion order so all() lists
     * pickaxes, then enchants, backpacks and skills.
     */
    private final Map<String, Listing> listings = new LinkedHashMap<>();
    /**
     * Debited only in tryBuy, the repair methods and tryUpgradeCurrentPickaxe; a false result from
     * debit aborts the action before the profile changes.
     */
    private final PrisonEconomy economy;

    public PickaxeShopService(PrisonEconomy economy) {
        this.economy = economy;

        // Base price 0 makes this pickaxe free to buy, and its repair cost 0.25 × 0 = 0, so its
        // repairs never debit.
        listings.put(
                "talrafen:wood_pickaxe",
                new Listing(
                        "talrafen:wood_pickaxe",
                        "Wood Pickaxe",
                        0L,
                        "pickaxe",
                        1,
                        1,
                        "common",
                        "minecraft:wooden_pickaxe"
                )
        );
        listings.put(
                "talrafen:stone_pickaxe",
                new Listing(
                        "talrafen:stone_pickaxe",
                        "Stone Pickaxe",
                        250L,
                        "pickaxe",
                        1,
                        1,
                        "common",
                        "minecraft:stone_pickaxe"
                )
        );
        listings.put(
                "talrafen:iron_pickaxe",
                new Listing(
                        "talrafen:iron_pickaxe",
                        "Iron Pickaxe",
                        1_500L,
                        "pickaxe",
                        2,
                        1,
                        "uncommon",
                        "minecraft:iron_pickaxe"
                )
        );
        listings.put(
                "talrafen:gold_pickaxe",
                new Listing(
                        "talrafen:gold_pickaxe",
                        "Gold Pickaxe",
                        8_000L,
                        "pickaxe",
                        3,
                        1,
                        "rare",
                        "minecraft:golden_pickaxe"
                )
        );
        listings.put(
                "talrafen:diamond_pickaxe",
                new Listing(
                        "talrafen:diamond_pickaxe",
                        "Diamond Pickaxe",
                        45_000L,
                        "pickaxe",
                        5,
                        1,
                        "rare",
                        "minecraft:diamond_pickaxe"
                )
        );
        listings.put(
                "talrafen:netherite_pickaxe",
                new Listing(
                        "talrafen:netherite_pickaxe",
                        "Netherite Pickaxe",
                        220_000L,
                        "pickaxe",
                        8,
                        1,
                        "epic",
                        "minecraft:netherite_pickaxe"
                )
        );

        // Enchants can be bought up to level 20, and their minRank is never checked because tryBuy
        // skips the rank test for this kind.
        listings.put(
                "talrafen:enchant_efficiency",
                new Listing(
                        "talrafen:enchant_efficiency",
                        "Efficiency",
                        65L,
                        "enchant",
                        1,
                        20,
                        "common",
                        "minecraft:book"
                )
        );
        listings.put(
                "talrafen:enchant_fortune",
                new Listing(
                        "talrafen:enchant_fortune",
                        "Fortune",
                        90L,
                        "enchant",
                        1,
                        20,
                        "rare",
                        "minecraft:lapis_lazuli"
                )
        );
        listings.put(
                "talrafen:enchant_blast",
                new Listing(
                        "talrafen:enchant_blast",
                        "Blast Mining",
                        130L,
                        "enchant",
                        1,
                        20,
                        "epic",
                        "minecraft:tnt"
                )
        );
        listings.put(
                "talrafen:enchant_excavator",
                new Listing(
                        "talrafen:enchant_excavator",
                        "Excavator",
                        135L,
                        "enchant",
                        1,
                        20,
                        "epic",
                        "minecraft:flint"
                )
        );
        listings.put(
                "talrafen:enchant_veinminer",
                new Listing(
                        "talrafen:enchant_veinminer",
                        "Veinminer",
                        150L,
                        "enchant",
                        1,
                        20,
                        "epic",
                        "minecraft:amethyst_shard"
                )
        );

        // The number at the end of each id must be the capacity, because levelOf and tryBuy parse
        // it back out of the id; minRank rises from 1 to 10 with size.
        addBackpack("talrafen:backpack_80", "Backpack 80", 450L, 1, "common");
        addBackpack("talrafen:backpack_112", "Backpack 112", 1_200L, 2, "common");
        addBackpack("talrafen:backpack_160", "Backpack 160", 3_500L, 3, "uncommon");
        addBackpack("talrafen:backpack_224", "Backpack 224", 9_000L, 4, "uncommon");
        addBackpack("talrafen:backpack_320", "Backpack 320", 22_000L, 5, "rare");
        addBackpack("talrafen:backpack_448", "Backpack 448", 55_000L, 6, "rare");
        addBackpack("talrafen:backpack_640", "Backpack 640", 120_000L, 7, "epic");
        addBackpack("talrafen:backpack_800", "Backpack 800", 200_000L, 8, "epic");
        addBackpack("talrafen:backpack_960", "Backpack 960", 320_000L, 9, "epic");
        addBackpack("talrafen:backpack_1280", "Backpack 1280", 480_000L, 10, "epic");

        // Skill prices come from PlayerSkillEffects.upgradePrice(level), so the 100 base price
        // here is not used for pricing; skills cap at level 100.
        listings.put(
                "talrafen:skill_tool_xp",
                new Listing(
                        "talrafen:skill_tool_xp",
                        "Tool XP",
                        100L,
                        "skill",
                        1,
                        100,
                        "common",
                        "minecraft:experience_bottle"
                )
        );
        listings.put(
                "talrafen:skill_ore_value",
                new Listing(
                        "talrafen:skill_ore_value",
                        "Ore Value",
                        100L,
                        "skill",
                        1,
                        100,
                        "common",
                        "minecraft:emerald"
                )
        );
        listings.put(
                "talrafen:skill_tool_durability",
                new Listing(
                        "talrafen:skill_tool_durability",
                        "Tool Durability",
                        100L,
                        "skill",
                        1,
                        100,
                        "common",
                        "minecraft:anvil"
                )
        );
        listings.put(
                "talrafen:skill_backpack_capacity",
                new Listing(
                        "talrafen:skill_backpack_capacity",
                        "Backpack Space",
                        100L,
                        "skill",
                        1,
                        100,
                        "common",
                        "minecraft:chest"
                )
        );
    }

    /**
     * Returns the map's live values view in insertion order, not a copy.
     */
    public Collection<Listing> all() {
        return listings.values();
    }

    /**
     * An unknown id, including null, gives an empty Optional.
     */
    public Optional<Listing> find(String id) {
        return Optional.ofNullable(listings.get(id));
    }

    /**
     * Empty when the equipped pickaxe id has no catalog entry; repairCost and upgradeCost then
     * return 0.
     */
    public Optional<Listing> currentPickaxeListing(PrisonProfile profile) {
        return find(profile.pickaxe().pickaxeId());
    }

    /**
     * Filters the catalog into a new list, keeping the smallest-to-largest order in which the
     * backpacks were added.
     */
    public Collection<Listing> backpackUpgrades() {
        return listings.values().stream()
                .filter(listing -> "backpack".equals(listing.kind()))
                .toList();
    }

    /**
     * Prices use the current level, so each enchant level costs 14% more than the last: Efficiency
     * (base 65) at level 2 costs round(65 × 1.14²) = round(84.47) = 84. Pickaxes and backpacks
     * ignore level and cost their base price.
     */
    public long priceFor(PrisonProfile profile, Listing listing) {
        int level = levelOf(profile, listing);
        if ("enchant".equals(listing.kind())) {
            return Math.max(0L, Math.round(listing.basePrice() * Math.pow(1.14D, level)));
        }
        if ("skill".equals(listing.kind())) {
            return PlayerSkillEffects.upgradePrice(level);
        }
        return Math.max(0L, listing.basePrice());
    }

    /**
     * Pickaxes, enchants and skills read their level from the profile; backpacks give a 0/1 flag;
     * an unknown kind counts as level 0.
     */
    public int levelOf(PrisonProfile profile, Listing listing) {
        return switch (listing.kind()) {
            case "pickaxe" -> profile.pickaxe().pickaxeLevel(listing.id());
            case "enchant" -> profile.pickaxe().enchantLevel(listing.id());
            case "backpack" -> {
                // A backpack's capacity is the number after "talrafen:backpack_" in its id, so
                // "talrafen:backpack_160" gives 160. A backpack id without a number there throws
                // NumberFormatException.
                int capacity = Integer.parseInt(listing.id().substring("talrafen:backpack_".length()));
                // Any capacity at or above this size counts as having it, so owning 320 marks the
                // 80, 112 and 160 packs as level 1 too.
                yield profile.backpackCapacity() >= capacity ? 1 : 0;
            }
            case "skill" -> profile.skillLevel(listing.id());
            default -> 0;
        };
    }

    /**
     * Ownership depends on kind: pickaxes ask the profile directly, enchants count once level is
     * above 0, skills only when maxed at 100, and backpacks when capacity has reached their size.
     */
    public boolean isOwned(PrisonProfile profile, Listing listing) {
        if ("pickaxe".equals(listing.kind())) {
            return profile.pickaxe().ownsPickaxe(listing.id());
        }
        if ("enchant".equals(listing.kind())) {
            return levelOf(profile, listing) > 0;
        }
        if ("skill".equals(listing.kind())) {
            return levelOf(profile, listing) >= listing.maxLevel();
        }
        return levelOf(profile, listing) > 0;
    }

    /**
     * Returns true only when a purchase was charged and applied; every failed check returns false
     * with no debit.
     */
    public boolean tryBuy(PrisonProfile profile, String listingId) {
        Listing listing = listings.get(listingId);
        if (listing == null) {
            return false;
        }
        // Rank gates pickaxes, backpacks and skills, but not enchants.
        if (!"enchant".equals(listing.kind()) && profile.rankTier() < listing.minRank()) {
            return false;
        }

        // Price and level are read before any change, so the charge reflects the level being
        // bought from.
        long price = priceFor(profile, listing);
        int currentLevel = levelOf(profile, listing);
        // With maxLevel 1 for pickaxes and backpacks, a level of 1 already blocks a second
        // purchase; enchants stop at 20 and skills at 100.
        if (currentLevel >= listing.maxLevel()) {
            return false;
        }

        if ("backpack".equals(listing.kind())) {
            // Parsed the same way as in levelOf; e.g. "talrafen:backpack_224" gives 224.
            int capacity = Integer.parseInt(listing.id().substring("talrafen:backpack_".length()));
            if (profile.backpackCapacity() >= capacity) {
                return false;
            }
            if (!economy.debit(profile, price)) {
                return false;
            }
            // Capacity jumps straight to this size, so buying a larger pack skips the ones
            // between.
            profile.setBackpackCapacity(capacity);
            return true;
        }

        if (!economy.debit(profile, price)) {
            return false;
        }
        switch (listing.kind()) {
            case "pickaxe" -> {
                profile.pickaxe().unlockPickaxe(listing.id());
                profile.pickaxe().setPickaxeId(listing.id());
                // Slots are only ever raised: a profile with 5 slots from a diamond pickaxe keeps
                // 5 after buying a stone one (3).
                profile.pickaxe().setUpgradeSlots(Math.max(profile.pickaxe().upgradeSlots(), moduleSlotsForPickaxe(listing.id())));
            }
            // Each purchase raises the level by exactly one, using the level read before the
            // debit.
            case "enchant" -> profile.pickaxe().setEnchantLevel(listing.id(), currentLevel + 1);
            case "skill" -> profile.setSkillLevel(listing.id(), currentLevel + 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    public long repairCost(PrisonProfile profile) {
        Optional<Listing> listing = currentPickaxeListing(profile);
        if (listing.isEmpty()) {
            return 0L;
        }
        // Repair costs a quarter of the current pickaxe's price: Iron (1,500) costs round(375.0) =
        // 375.
        return Math.max(0L, Math.round(priceFor(profile, listing.get()) * 0.25D));
    }

    public boolean tryRepairCurrentPickaxe(PrisonProfile profile) {
        if (!profile.pickaxe().isDamaged()) {
            return false;
        }
        long cost = repairCost(profile);
        // A cost of 0 skips the debit entirely, so the repair goes through without charging.
        if (cost > 0L && !economy.debit(profile, cost)) {
            return false;
        }
        profile.pickaxe().repairFull();
        return true;
    }

    /**
     * Returns 0 for an unknown id, a listing that isn't a pickaxe, or a pickaxe the profile
     * doesn't own.
     */
    public long repairCostFor(PrisonProfile profile, String pickaxeId) {
        Listing listing = listings.get(pickaxeId);
        if (listing == null || !"pickaxe".equals(listing.kind()) || !profile.pickaxe().ownsPickaxe(pickaxeId)) {
            return 0L;
        }
        return Math.max(0L, Math.round(priceFor(profile, listing) * 0.25D));
    }

    public boolean tryRepairPickaxe(PrisonProfile profile, String pickaxeId) {
        // Ownership and need for repair are checked before pricing, so nothing is charged for a
        // pickaxe that isn't owned or needs no repair.
        if (!profile.pickaxe().ownsPickaxe(pickaxeId) || !profile.pickaxe().pickaxeNeedsRepair(pickaxeId)) {
            return false;
        }
        long cost = repairCostFor(profile, pickaxeId);
        if (cost > 0L && !economy.debit(profile, cost)) {
            return false;
        }
        profile.pickaxe().repairPickaxe(pickaxeId);
        return true;
    }

    /**
     * Only equips; it neither charges nor changes ownership, and an id outside the catalog is
     * refused even if the profile lists it.
     */
    public boolean tryUsePickaxe(PrisonProfile profile, String pickaxeId) {
        Listing listing = listings.get(pickaxeId);
        if (listing == null || !"pickaxe".equals(listing.kind()) || !profile.pickaxe().ownsPickaxe(pickaxeId)) {
            return false;
        }
        profile.pickaxe().setPickaxeId(pickaxeId);
        return true;
    }

    /**
     * Only catalog enchants are passed on, and the result is whatever the profile's toggle
     * returns.
     */
    public boolean tryToggleEnchant(PrisonProfile profile, String enchantId) {
        Listing listing = listings.get(enchantId);
        if (listing == null || !"enchant".equals(listing.kind())) {
            return false;
        }
        return profile.pickaxe().toggleEnchant(enchantId);
    }

    public long upgradeCost(PrisonProfile profile) {
        Optional<Listing> listing = currentPickaxeListing(profile);
        if (listing.isEmpty()) {
            return 0L;
        }
        return upgradeCostForPickaxe(profile, listing.get().id());
    }

    /**
     * Returns 0 when the id is not a catalog pickaxe.
     */
    public long upgradeCostForPickaxe(PrisonProfile profile, String pickaxeId) {
        Listing listing = listings.get(pickaxeId);
        if (listing == null || !"pickaxe".equals(listing.kind())) {
            return 0L;
        }
        // The floor of 250 keeps cheap pickaxes from having free upgrades: Wood gives max(250, 0)
        // = 250.
        long baseline = Math.max(250L, listing.basePrice() / 2L);
        // Each level above 1 adds max(100, baseline / 3): Diamond has baseline 22,500 and step
        // 7,500, so at level 3 the cost is 22,500 + 2 × 7,500 = 37,500. A level of 0 is treated
        // like 1.
        long scaled = baseline + (long) Math.max(0, profile.pickaxe().pickaxeLevel(pickaxeId) - 1) * Math.max(100L, baseline / 3L);
        return Math.max(0L, scaled);
    }

    public boolean tryUpgradeCurrentPickaxe(PrisonProfile profile) {
        long cost = upgradeCost(profile);
        // Each successful debit grants one upgrade point.
        if (!economy.debit(profile, cost)) {
            return false;
        }
        profile.pickaxe().setUpgradePoints(profile.pickaxe().upgradePoints() + 1);
        return true;
    }

    /**
     * Matches a material name anywhere in the id, testing the most valuable first; an id with none
     * of these names, such as the wood pickaxe, gets 2.
     */
    private static int moduleSlotsForPickaxe(String pickaxeId) {
        if (pickaxeId.contains("netherite")) {
            return 6;
        }
        if (pickaxeId.contains("diamond")) {
            return 5;
        }
        if (pickaxeId.contains("gold")) {
            return 4;
        }
        if (pickaxeId.contains("iron")) {
            return 4;
        }
        if (pickaxeId.contains("stone")) {
            return 3;
        }
        return 2;
    }

    /**
     * Every backpack shares kind "backpack", maxLevel 1 and a bundle icon, so only id, name,
     * price, rank and tier vary.
     */
    private void addBackpack(String id, String name, long basePrice, int minRank, String power) {
        listings.put(
                id,
                new Listing(
                        id,
                        name,
                        basePrice,
                        "backpack",
                        minRank,
                        1,
                        power,
                        "minecraft:bundle"
                )
        );
    }
}
