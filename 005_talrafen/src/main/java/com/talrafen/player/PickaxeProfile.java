/*
 * Tracks a player's pickaxes and their progress: the equipped pickaxe id, the set of owned ids,
 * and a per-pickaxe ToolState holding level, xp, durability damage and installed upgrades.
 * Accessors without an id argument act on the equipped pickaxe through state(), while the
 * id-taking ones read toolStates directly and fall back to defaults for unknown ids. Enchants live
 * in one profile-wide pool of levels plus a disabled set, and the equipped pickaxe's material,
 * read from substrings of its id, caps how many of them are active. Upgrade points, module slots,
 * equipped modules and block totals are also profile-wide, and addXp feeds points and slots as
 * levels rise.
 */
package com.talrafen.player;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PickaxeProfile {
    /**
     * Fallback id used at construction, for null or blank ids in setPickaxeId and after
     * clearToolInventory; it contains none of the material substrings, so it gets 59 durability
     * and zero enchant slots.
     */
    private static final String DEFAULT_PICKAXE = "talrafen:wood_pickaxe";
    /**
     * Only these ids count as enchants in the global pool; other ids with the enchant prefix are
     * routed to the pool by upgradeLevel and setUpgradeLevel, but they read as level 0 and are not
     * stored.
     */
    private static final Set<String> SUPPORTED_ENCHANT_IDS = Set.of(
        "talrafen:enchant_efficiency",
        "talrafen:enchant_fortune",
        "talrafen:enchant_blast",
        "talrafen:enchant_excavator",
        "talrafen:enchant_veinminer");

    /**
     * Per-pickaxe progress kept in toolStates under the pickaxe id, so switching pickaxes keeps
     * each tool's level, xp, damage and upgrades separate.
     */
    private static final class ToolState {
        private int level = 1;
        private long xp = 0L;
        /**
         * Durability is stored as damage taken rather than as remaining durability, so the value
         * stays valid when the max is recomputed from the id; the setters keep it between 0 and
         * max minus 1.
         */
        private int durabilityDamage = 0;
        /**
         * Per-tool enchant set that the active-enchant lookups do not read;
         * migrateGlobalEnchantsFromTools copies the supported ids from it into the global pool at
         * level 1.
         */
        private final Set<String> enchantIds = new LinkedHashSet<>();
        private final Map<String, Integer> installedUpgrades = new LinkedHashMap<>();

        /**
         * Copies the fields into a fresh state with new collections, so later changes to the
         * copy's set and map do not reach this one.
         */
        private ToolState copy() {
            ToolState copy = new ToolState();
            copy.level = this.level;
            copy.xp = this.xp;
            copy.durabilityDamage = this.durabilityDamage;
            copy.enchantIds.addAll(this.enchantIds);
            copy.installedUpgrades.putAll(this.installedUpgrades);
            return copy;
        }
    }

    private String displayName = "Rustbreaker";
    private String pickaxeId = DEFAULT_PICKAXE;
    private int upgradePoints = 0;
    /**
     * Module slot count; it starts at 2 and grows by one on every fifth level in addXp.
     */
    private int upgradeSlots = 2;
    private long totalBlocksMined = 0L;
    private int legacyPrestige = 0;

    /**
     * Modules are profile-wide rather than per pickaxe, and equipModule caps them at upgradeSlots.
     */
    private final Set<String> equippedModules = new LinkedHashSet<>();
    private final Set<String> ownedPickaxeIds = new LinkedHashSet<>();
    private final Map<String, ToolState> toolStates = new LinkedHashMap<>();

    /** One enchant pool applied to whichever pickaxe is equipped (slot count from tier). */
    private final Map<String, Integer> globalEnchantLevels = new LinkedHashMap<>();
    /**
     * Ids in this set keep their level but are skipped when active enchants are chosen; each path
     * that drops an id from the pool also drops it here, and toggleEnchant and
     * restoreGlobalEnchants only add ids that have a level.
     */
    private final Set<String> disabledGlobalEnchants = new LinkedHashSet<>();

    /**
     * The default pickaxe is owned and has a state from the start, so state() and the
     * equipped-pickaxe accessors have an entry to read.
     */
    public PickaxeProfile() {
        ownedPickaxeIds.add(DEFAULT_PICKAXE);
        toolStates.put(DEFAULT_PICKAXE, new ToolState());
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Null or blank names are ignored and the old name stays; any other name is stored trimmed.
     */
    public void setDisplayName(String displayName) {
        if (displayName == null || displayName.isBlank()) {
            return;
        }
        this.displayName = displayName.trim();
    }

    public String pickaxeId() {
        return pickaxeId;
    }

    /**
     * Equipping also unlocks the pickaxe: the id is added to the owned ids and given a fresh
     * ToolState if it had none, and a null or blank id falls back to the default pickaxe.
     */
    public void setPickaxeId(String pickaxeId) {
        String id = pickaxeId == null || pickaxeId.isBlank() ? DEFAULT_PICKAXE : pickaxeId;
        this.pickaxeId = id;
        ownedPickaxeIds.add(id);
        toolStates.computeIfAbsent(id, ignored -> new ToolState());
    }

    public Set<String> ownedPickaxeIds() {
        return Collections.unmodifiableSet(ownedPickaxeIds);
    }

    public boolean ownsPickaxe(String id) {
        return id != null && ownedPickaxeIds.contains(id);
    }

    public void unlockPickaxe(String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        ownedPickaxeIds.add(id);
        toolStates.computeIfAbsent(id, ignored -> new ToolState());
    }

    /**
     * Lazily creates a state for the equipped pickaxe, so the no-argument accessors never see
     * null, even if toolStates was rebuilt without that id.
     */
    private ToolState state() {
        return toolStates.computeIfAbsent(pickaxeId, ignored -> new ToolState());
    }

    /**
     * Unknown ids report level 0, while tracked tools start at 1.
     */
    public int pickaxeLevel(String id) {
        ToolState state = toolStates.get(id);
        return state == null ? 0 : state.level;
    }

    public long pickaxeXp(String id) {
        ToolState state = toolStates.get(id);
        return state == null ? 0L : state.xp;
    }

    /**
     * Uses the same curve as xpToNextLevel and treats unknown ids (level 0) as level 1; for
     * example, level 3 needs 1500 + 3 * 450 = 2850 xp.
     */
    public long pickaxeXpToNext(String id) {
        int level = Math.max(1, pickaxeLevel(id));
        return 1500L + (level * 450L);
    }

    /**
     * An untracked id is reported at full durability, and a tracked one keeps at least 1
     * remaining; for example, an iron pickaxe with 300 damage reports max(1, 250 - 300) = 1.
     */
    public int pickaxeDurabilityRemaining(String id) {
        ToolState state = toolStates.get(id);
        if (state == null) {
            return PickaxeProfile.maxDurabilityForPickaxe(id);
        }
        return Math.max(1, PickaxeProfile.maxDurabilityForPickaxe(id) - state.durabilityDamage);
    }

    /**
     * True as soon as any damage is recorded, unlike needsRepair, which waits until only 1
     * durability remains.
     */
    public boolean pickaxeNeedsRepair(String id) {
        return pickaxeDurabilityRemaining(id) < PickaxeProfile.maxDurabilityForPickaxe(id);
    }

    /**
     * Equipped-pickaxe counterpart of pickaxeNeedsRepair, also true on any damage.
     */
    public boolean isDamaged() {
        return durabilityRemaining() < maxDurability();
    }

    public void repairPickaxe(String id) {
        ToolState state = toolStates.get(id);
        if (state != null) {
            state.durabilityDamage = 0;
        }
    }

    /**
     * Reads the global enchant pool filtered by this pickaxe's slot count, not the tool's own
     * enchantIds.
     */
    public Set<String> pickaxeEnchants(String id) {
        return Collections.unmodifiableSet(activeGlobalEnchantsForPickaxe(id));
    }

    /**
     * Checks the id substrings in this order, so an id naming two materials gets the first match;
     * an id without a known material, including null, gets the wood value 59.
     */
    private static int maxDurabilityForPickaxe(String id) {
        String pick = id == null ? "" : id;
        if (pick.contains("netherite")) {
            return 2031;
        }
        if (pick.contains("diamond")) {
            return 1561;
        }
        if (pick.contains("gold")) {
            return 32;
        }
        if (pick.contains("iron")) {
            return 250;
        }
        if (pick.contains("stone")) {
            return 131;
        }
        return 59;
    }

    public Map<String, Integer> pickaxeUpgradeLevels(String id) {
        ToolState state = toolStates.get(id);
        if (state == null) {
            return Map.of();
        }
        return Collections.unmodifiableMap(state.installedUpgrades);
    }

    /**
     * Each inner map is copied with Map.copyOf, so the snapshot does not follow later changes to
     * the tools.
     */
    public Map<String, Map<String, Integer>> allPickaxeUpgrades() {
        Map<String, Map<String, Integer>> snapshot = new LinkedHashMap<>();
        for (Map.Entry<String, ToolState> entry : toolStates.entrySet()) {
            snapshot.put(entry.getKey(), Map.copyOf(entry.getValue().installedUpgrades));
        }
        return Collections.unmodifiableMap(snapshot);
    }

    public Map<String, Integer> allPickaxeLevels() {
        Map<String, Integer> levels = new LinkedHashMap<>();
        for (Map.Entry<String, ToolState> entry : toolStates.entrySet()) {
            levels.put(entry.getKey(), entry.getValue().level);
        }
        return Collections.unmodifiableMap(levels);
    }

    public Map<String, Long> allPickaxeXp() {
        Map<String, Long> xp = new LinkedHashMap<>();
        for (Map.Entry<String, ToolState> entry : toolStates.entrySet()) {
            xp.put(entry.getKey(), entry.getValue().xp);
        }
        return Collections.unmodifiableMap(xp);
    }

    public Map<String, Integer> allPickaxeDurabilityDamage() {
        Map<String, Integer> damage = new LinkedHashMap<>();
        for (Map.Entry<String, ToolState> entry : toolStates.entrySet()) {
            damage.put(entry.getKey(), entry.getValue().durabilityDamage);
        }
        return Collections.unmodifiableMap(damage);
    }

    /**
     * Reports each tool's own stored enchantIds, which can differ from the active global enchants
     * that pickaxeEnchants returns.
     */
    public Map<String, Set<String>> allPickaxeEnchants() {
        Map<String, Set<String>> enchants = new LinkedHashMap<>();
        for (Map.Entry<String, ToolState> entry : toolStates.entrySet()) {
            enchants.put(entry.getKey(), Set.copyOf(entry.getValue().enchantIds));
        }
        return Collections.unmodifiableMap(enchants);
    }

    /**
     * Replaces any existing state for the id as a whole and marks the id owned; the equipped
     * pickaxe is not changed.
     */
    public void restoreToolState(String id, int level, long xp, int durabilityDamage, Set<String> enchants,
            Map<String, Integer> upgrades) {
        if (id == null || id.isBlank()) {
            return;
        }
        ToolState state = new ToolState();
        state.level = Math.max(1, level);
        state.xp = Math.max(0L, xp);
        // Damage is clamped to 0..max-1 for this id; for example, a wood pickaxe restored with 100
        // damage keeps 58, leaving 1 durability.
        state.durabilityDamage = Math.max(0, Math.min(PickaxeProfile.maxDurabilityForPickaxe(id) - 1, durabilityDamage));
        if (enchants != null) {
            state.enchantIds.addAll(enchants);
        }
        if (upgrades != null) {
            state.installedUpgrades.putAll(upgrades);
        }
        toolStates.put(id, state);
        ownedPickaxeIds.add(id);
    }

    /**
     * Resets the owned pickaxes and their states to just the default and equips it; global
     * enchants, modules, points and slots are left as they are.
     */
    public void clearToolInventory() {
        toolStates.clear();
        ownedPickaxeIds.clear();
        ownedPickaxeIds.add(DEFAULT_PICKAXE);
        toolStates.put(DEFAULT_PICKAXE, new ToolState());
        this.pickaxeId = DEFAULT_PICKAXE;
    }

    public int level() {
        return state().level;
    }

    public void setLevel(int level) {
        state().level = Math.max(1, level);
    }

    public long xp() {
        return state().xp;
    }

    public void setXp(long xp) {
        state().xp = Math.max(0L, xp);
    }

    public int upgradePoints() {
        return upgradePoints;
    }

    public void setUpgradePoints(int upgradePoints) {
        this.upgradePoints = Math.max(0, upgradePoints);
    }

    public int upgradeSlots() {
        return upgradeSlots;
    }

    public void setUpgradeSlots(int upgradeSlots) {
        this.upgradeSlots = Math.max(1, upgradeSlots);
    }

    public long totalBlocksMined() {
        return totalBlocksMined;
    }

    public void setTotalBlocksMined(long totalBlocksMined) {
        this.totalBlocksMined = Math.max(0L, totalBlocksMined);
    }

    public void addTotalBlocksMined(long amount) {
        if (amount > 0L) {
            this.totalBlocksMined += amount;
        }
    }

    public int durabilityDamage() {
        return state().durabilityDamage;
    }

    public void setDurabilityDamage(int durabilityDamage) {
        // The clamp keeps at least 1 durability remaining, so the pickaxe never reaches 0 through
        // this setter.
        state().durabilityDamage = Math.max(0, Math.min(maxDurability() - 1, durabilityDamage));
    }

    public int maxDurability() {
        return maxDurabilityForPickaxe(pickaxeId);
    }

    public int durabilityRemaining() {
        return Math.max(1, maxDurability() - state().durabilityDamage);
    }

    /**
     * True only once the damage clamp has bottomed out at 1 remaining.
     */
    public boolean needsRepair() {
        return durabilityRemaining() <= 1;
    }

    /**
     * Wear is ignored once the tool is at its last point and is otherwise clamped by
     * setDurabilityDamage; for example, iron at 240 damage worn by 20 ends at 249.
     */
    public void wear(int amount) {
        if (amount <= 0 || durabilityRemaining() <= 1) {
            return;
        }
        setDurabilityDamage(state().durabilityDamage + amount);
    }

    public void repairFull() {
        state().durabilityDamage = 0;
    }

    public int legacyPrestige() {
        return legacyPrestige;
    }

    public void setLegacyPrestige(int legacyPrestige) {
        this.legacyPrestige = Math.max(0, legacyPrestige);
    }

    public long xpToNextLevel() {
        return 1500L + (state().level * 450L);
    }

    /**
     * Carries leftover xp across as many levels as it covers and re-reads the threshold on each
     * pass, because it grows with level; for example, level 1 plus 4000 xp gives 4000 - 1950 =
     * 2050 at level 2, which is below 2400, so it stops there with one point gained.
     */
    public boolean addXp(long amount) {
        if (amount <= 0L) {
            return false;
        }
        ToolState state = state();
        state.xp += amount;
        boolean leveled = false;
        while (state.xp >= xpToNextLevel()) {
            state.xp -= xpToNextLevel();
            state.level += 1;
            upgradePoints += 1;
            // A slot is added on reaching level 5, 10, 15 and so on.
            if (state.level % 5 == 0) {
                upgradeSlots += 1;
            }
            leveled = true;
        }
        return leveled;
    }

    public Set<String> enchantIds() {
        return Collections.unmodifiableSet(activeGlobalEnchantsForCurrentPickaxe());
    }

    /**
     * Adds the enchant at level 1 without overwriting an existing level, and returns false when it
     * is already present; ids outside the supported set are stored but never count as active and
     * read as level 0.
     */
    public boolean addEnchant(String enchantId) {
        if (enchantId == null || enchantId.isBlank()) {
            return false;
        }
        return globalEnchantLevels.putIfAbsent(enchantId, 1) == null;
    }

    /**
     * Also clears the disabled mark, so a later re-add starts enabled.
     */
    public boolean removeEnchant(String enchantId) {
        boolean removed = globalEnchantLevels.remove(enchantId) != null;
        disabledGlobalEnchants.remove(enchantId);
        return removed;
    }

    public void clearEnchants() {
        globalEnchantLevels.clear();
        disabledGlobalEnchants.clear();
    }

    public Map<String, Integer> installedUpgrades() {
        return Collections.unmodifiableMap(state().installedUpgrades);
    }

    /**
     * Enchant-prefixed ids read the global pool; every other id reads the equipped pickaxe's
     * upgrades.
     */
    public int upgradeLevel(String upgradeId) {
        if (isEnchantId(upgradeId)) {
            return enchantLevel(upgradeId);
        }
        return state().installedUpgrades.getOrDefault(upgradeId, 0);
    }

    /**
     * Levels of 0 or below remove the entry instead of storing it, and enchant-prefixed ids are
     * passed to setEnchantLevel.
     */
    public void setUpgradeLevel(String upgradeId, int level) {
        if (upgradeId == null || upgradeId.isBlank()) {
            return;
        }
        if (isEnchantId(upgradeId)) {
            setEnchantLevel(upgradeId, level);
            return;
        }
        ToolState state = state();
        if (level <= 0) {
            state.installedUpgrades.remove(upgradeId);
        } else {
            state.installedUpgrades.put(upgradeId, level);
        }
    }

    public void clearUpgrades() {
        state().installedUpgrades.clear();
    }

    public int enchantSlotsForCurrentPickaxe() {
        return enchantSlotsForPickaxe(pickaxeId);
    }

    /**
     * Uses the same material order as maxDurabilityForPickaxe; unmatched ids get 0 slots, so no
     * enchant is active on them.
     */
    public int enchantSlotsForPickaxe(String id) {
        String pick = id == null ? "" : id;
        if (pick.contains("netherite")) {
            return 5;
        }
        if (pick.contains("diamond")) {
            return 4;
        }
        if (pick.contains("gold")) {
            return 3;
        }
        if (pick.contains("iron")) {
            return 2;
        }
        if (pick.contains("stone")) {
            return 1;
        }
        return 0;
    }

    public int enchantLevel(String enchantId) {
        if (!isSupportedEnchantId(enchantId)) {
            return 0;
        }
        return globalEnchantLevels.getOrDefault(enchantId, 0);
    }

    /**
     * A positive level keeps any disabled mark, while a level of 0 or below removes both the level
     * and the mark.
     */
    public void setEnchantLevel(String enchantId, int level) {
        if (!isSupportedEnchantId(enchantId)) {
            return;
        }
        if (level <= 0) {
            globalEnchantLevels.remove(enchantId);
            disabledGlobalEnchants.remove(enchantId);
            return;
        }
        globalEnchantLevels.put(enchantId, level);
    }

    public boolean isEnchantEnabled(String enchantId) {
        return enchantLevel(enchantId) > 0 && !disabledGlobalEnchants.contains(enchantId);
    }

    public boolean isEnchantActiveOnCurrentPickaxe(String enchantId) {
        return activeGlobalEnchantsForCurrentPickaxe().contains(enchantId);
    }

    public boolean isEnchantActiveOnPickaxe(String pickaxeId, String enchantId) {
        return activeGlobalEnchantsForPickaxe(pickaxeId).contains(enchantId);
    }

    /**
     * Disabling succeeds for any supported enchant that has a level; re-enabling needs a free slot
     * on the current pickaxe, so on iron with 2 slots and two active enchants it returns false and
     * the enchant stays disabled.
     */
    public boolean toggleEnchant(String enchantId) {
        if (!isSupportedEnchantId(enchantId)) {
            return false;
        }
        if (enchantLevel(enchantId) <= 0) {
            return false;
        }
        if (disabledGlobalEnchants.contains(enchantId)) {
            int slots = enchantSlotsForCurrentPickaxe();
            if (slots > 0 && activeGlobalEnchantsForCurrentPickaxe().size() < slots) {
                disabledGlobalEnchants.remove(enchantId);
                return true;
            }
            return false;
        }
        disabledGlobalEnchants.add(enchantId);
        return true;
    }

    public Map<String, Integer> allEnchantLevels() {
        return Collections.unmodifiableMap(globalEnchantLevels);
    }

    public Set<String> disabledEnchants() {
        return Collections.unmodifiableSet(disabledGlobalEnchants);
    }

    /**
     * Clears first, then keeps only supported ids with positive levels, inserted in key order;
     * that order decides which enchants win when there are more than the slots allow. Disabled ids
     * are kept only if they passed that filter.
     */
    public void restoreGlobalEnchants(Map<String, Integer> levels, Set<String> disabled) {
        globalEnchantLevels.clear();
        disabledGlobalEnchants.clear();
        if (levels != null) {
            levels.entrySet().stream()
                .filter(entry -> isSupportedEnchantId(entry.getKey())
                    && entry.getValue() != null
                    && entry.getValue() > 0)
                .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
                .forEach(entry -> globalEnchantLevels.put(entry.getKey(), entry.getValue()));
        }
        if (disabled != null) {
            for (String enchantId : disabled) {
                if (globalEnchantLevels.containsKey(enchantId)) {
                    disabledGlobalEnchants.add(enchantId);
                }
            }
        }
    }

    /** Merges per-pickaxe enchant levels into the global pool (higher level wins). */
    public void migrateGlobalEnchantsFromTools() {
        // For example, efficiency 3 on one tool and 5 on another gives 5 in the pool, and any
        // level already in the pool also takes part in the max; the tool data is left in place.
        for (ToolState state : toolStates.values()) {
            for (Map.Entry<String, Integer> up : state.installedUpgrades.entrySet()) {
                if (isEnchantId(up.getKey())) {
                    // Stored levels below 1 count as 1.
                    int level = Math.max(1, up.getValue());
                    if (isSupportedEnchantId(up.getKey())) {
                        globalEnchantLevels.merge(up.getKey(), level, Math::max);
                    }
                }
            }
            for (String enchantId : state.enchantIds) {
                if (isSupportedEnchantId(enchantId)) {
                    globalEnchantLevels.putIfAbsent(enchantId, 1);
                }
            }
        }
    }

    private Set<String> activeGlobalEnchantsForCurrentPickaxe() {
        return activeGlobalEnchantsForPickaxe(pickaxeId);
    }

    /**
     * Walks the pool in insertion order and takes the first enabled, supported, positive-level
     * enchants up to the slot count; for example, a diamond pickaxe with five enabled enchants
     * gets the first four.
     */
    private Set<String> activeGlobalEnchantsForPickaxe(String forPickaxeId) {
        int slots = enchantSlotsForPickaxe(forPickaxeId);
        if (slots <= 0) {
            return Set.of();
        }
        Set<String> active = new LinkedHashSet<>();
        for (String enchantId : globalEnchantLevels.keySet()) {
            if (disabledGlobalEnchants.contains(enchantId)
                    || !isSupportedEnchantId(enchantId)
                    || globalEnchantLevels.getOrDefault(enchantId, 0) <= 0) {
                continue;
            }
            active.add(enchantId);
            if (active.size() >= slots) {
                break;
            }
        }
        return active;
    }

    private static boolean isEnchantId(String upgradeId) {
        return upgradeId != null && upgradeId.startsWith("talrafen:enchant_");
    }

    private static boolean isSupportedEnchantId(String enchantId) {
        return enchantId != null && SUPPORTED_ENCHANT_IDS.contains(enchantId);
    }

    public Set<String> equippedModules() {
        return Collections.unmodifiableSet(equippedModules);
    }

    /**
     * Rejects blank or duplicate ids and stops at upgradeSlots; lowering the slot count later does
     * not unequip anything.
     */
    public boolean equipModule(String moduleId) {
        if (moduleId == null || moduleId.isBlank() || equippedModules.contains(moduleId)) {
            return false;
        }
        if (equippedModules.size() >= upgradeSlots) {
            return false;
        }
        return equippedModules.add(moduleId);
    }

    public boolean unequipModule(String moduleId) {
        return equippedModules.remove(moduleId);
    }

    public void clearModules() {
        equippedModules.clear();
    }

    /**
     * Uses the same substring order as the durability and slot tables, with the wood label as the
     * default.
     */
    public String materialLabel() {
        if (pickaxeId.contains("netherite")) {
            return "Netherite Pickaxe";
        }
        if (pickaxeId.contains("diamond")) {
            return "Diamond Pickaxe";
        }
        if (pickaxeId.contains("gold")) {
            return "Gold Pickaxe";
        }
        if (pickaxeId.contains("iron")) {
            return "Iron Pickaxe";
        }
        if (pickaxeId.contains("stone")) {
            return "Stone Pickaxe";
        }
        return "Wood Pickaxe";
    }
}
