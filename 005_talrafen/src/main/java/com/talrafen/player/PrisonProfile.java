/*
 * Holds one player's mutable state: rank tier, prestige, balance, lifetime mining and sales
 * totals, per-material sales and revenue, skill levels, enchant proc counters, tutorial progress,
 * backpack contents, queued pickup toasts and a pickaxe profile. Setters clamp values into fixed
 * ranges, and the add and put methods ignore blank ids and non-positive amounts, so stored
 * counters stay non-negative. Backpack usage is not stored; it is recomputed from the backpack
 * map. acceptIntoBackpack ties the backpack to the toast queue, which a caller empties with
 * drainPickupToasts.
 */
package com.talrafen.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PrisonProfile {
    private final UUID playerId;
    private int rankTier = 1;
    private int prestige = 0;
    private long balance;
    private int backpackCapacity;
    private long lifetimeBlocksMined;
    private long lifetimeItemsSold;
    private long lifetimeRevenue;
    private int tutorialStep;
    private boolean tutorialSkipped;
    /**
     * Item id to count, kept in insertion order; each entry stays positive because
     * removeBackpackItem drops an entry when its count reaches zero.
     */
    private final Map<String, Integer> backpack = new LinkedHashMap<>();
    private final Map<String, Long> soldByMaterial = new LinkedHashMap<>();
    private final Map<String, Long> revenueByMaterial = new LinkedHashMap<>();
    private final Map<String, Integer> skillLevels = new LinkedHashMap<>();
    private final Map<String, Integer> enchantProcCounters = new LinkedHashMap<>();
    private final PickaxeProfile pickaxe = new PickaxeProfile();

    /**
     * Materials picked into the backpack since the last toast flush; consecutive pickups of the
     * same item are merged into one row.
     */
    public record PendingPickup(String itemId, int amount) {
    }

    /**
     * Toast queue of at most 8 entries, oldest first; queuePickupToast fills it and
     * drainPickupToasts empties it.
     */
    private final java.util.ArrayList<PendingPickup> pendingPickups = new java.util.ArrayList<>();

    public PrisonProfile(UUID playerId, int backpackCapacity) {
        this.playerId = playerId;
        // A capacity below 1 is raised to 1, so a new profile never has a zero or negative
        // capacity.
        this.backpackCapacity = Math.max(1, backpackCapacity);
    }

    public UUID playerId() {
        return playerId;
    }

    public int rankTier() {
        return rankTier;
    }

    public void setRankTier(int rankTier) {
        // Clamped to 1–10, the same tier range RankDefinition accepts, so a setter call can never
        // leave a tier that RankService has no definition for.
        this.rankTier = Math.max(1, Math.min(10, rankTier));
    }

    public int prestige() {
        return prestige;
    }

    public void setPrestige(int prestige) {
        this.prestige = Math.max(0, prestige);
    }

    public long balance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = Math.max(0L, balance);
    }

    public long lifetimeBlocksMined() {
        return lifetimeBlocksMined;
    }

    public void setLifetimeBlocksMined(long lifetimeBlocksMined) {
        this.lifetimeBlocksMined = Math.max(0L, lifetimeBlocksMined);
    }

    public void addLifetimeBlocksMined(long amount) {
        // Non-positive amounts are ignored, so this running total can only grow.
        if (amount > 0) {
            lifetimeBlocksMined += amount;
        }
    }

    public long lifetimeItemsSold() {
        return lifetimeItemsSold;
    }

    public void setLifetimeItemsSold(long lifetimeItemsSold) {
        this.lifetimeItemsSold = Math.max(0L, lifetimeItemsSold);
    }

    public void addLifetimeItemsSold(long amount) {
        if (amount > 0) {
            lifetimeItemsSold += amount;
        }
    }

    public long lifetimeRevenue() {
        return lifetimeRevenue;
    }

    public void setLifetimeRevenue(long lifetimeRevenue) {
        this.lifetimeRevenue = Math.max(0L, lifetimeRevenue);
    }

    public void addLifetimeRevenue(long amount) {
        if (amount > 0) {
            lifetimeRevenue += amount;
        }
    }

    public Map<String, Long> soldByMaterial() {
        // The returned view is read-only but live: it reflects later calls to addSoldMaterial and
        // clearSoldByMaterial.
        return Collections.unmodifiableMap(soldByMaterial);
    }

    public void clearSoldByMaterial() {
        soldByMaterial.clear();
    }

    public void addSoldMaterial(String itemId, long amount) {
        if (itemId == null || itemId.isBlank() || amount <= 0) {
            return;
        }
        // Repeated sales of one item add up under a single key, for example 10 and then 5 give 15.
        soldByMaterial.merge(itemId, amount, Long::sum);
    }

    public Map<String, Long> revenueByMaterial() {
        return Collections.unmodifiableMap(revenueByMaterial);
    }

    public void clearRevenueByMaterial() {
        revenueByMaterial.clear();
    }

    public void addRevenueByMaterial(String itemId, long amount) {
        if (itemId == null || itemId.isBlank() || amount <= 0) {
            return;
        }
        revenueByMaterial.merge(itemId, amount, Long::sum);
    }

    public Map<String, Integer> skillLevels() {
        return Collections.unmodifiableMap(skillLevels);
    }

    public int skillLevel(String skillId) {
        if (skillId == null || skillId.isBlank()) {
            return 0;
        }
        return skillLevels.getOrDefault(skillId, 0);
    }

    public void setSkillLevel(String skillId, int level) {
        if (skillId == null || skillId.isBlank()) {
            return;
        }
        // A level of zero or less removes the entry rather than storing it, so skillLevels() lists
        // only skills above 0 and skillLevel still reads 0 for them.
        if (level <= 0) {
            skillLevels.remove(skillId);
        } else {
            skillLevels.put(skillId, level);
        }
    }

    public void clearSkillLevels() {
        skillLevels.clear();
    }

    /** Read-only view of per-enchant proc counters; missing entries read as 0. */
    public Map<String, Integer> enchantProcCounters() {
        return Collections.unmodifiableMap(enchantProcCounters);
    }

    public int enchantProcCounter(String enchantId) {
        if (enchantId == null || enchantId.isBlank()) {
            return 0;
        }
        return enchantProcCounters.getOrDefault(enchantId, 0);
    }

    /** Increments and returns the counter for {@code enchantId}. */
    public int incrementEnchantProcCounter(String enchantId) {
        if (enchantId == null || enchantId.isBlank()) {
            return 0;
        }
        int next = enchantProcCounters.getOrDefault(enchantId, 0) + 1;
        enchantProcCounters.put(enchantId, next);
        return next;
    }

    public void resetEnchantProcCounter(String enchantId) {
        if (enchantId == null || enchantId.isBlank()) {
            return;
        }
        // Unlike clearEnchantProcCounters, this keeps the key with value 0, so the id still
        // appears in enchantProcCounters().
        enchantProcCounters.put(enchantId, 0);
    }

    public void setEnchantProcCounter(String enchantId, int value) {
        if (enchantId == null || enchantId.isBlank()) {
            return;
        }
        enchantProcCounters.put(enchantId, Math.max(0, value));
    }

    public void clearEnchantProcCounters() {
        enchantProcCounters.clear();
    }

    public int tutorialStep() {
        return tutorialStep;
    }

    public void setTutorialStep(int tutorialStep) {
        // Clamped to 0–3; step 3 is the value tutorialComplete treats as finished.
        this.tutorialStep = Math.max(0, Math.min(3, tutorialStep));
    }

    public boolean tutorialSkipped() {
        return tutorialSkipped;
    }

    public void setTutorialSkipped(boolean tutorialSkipped) {
        this.tutorialSkipped = tutorialSkipped;
    }

    public boolean tutorialComplete() {
        return tutorialStep >= 3 || tutorialSkipped;
    }

    public int backpackUsed() {
        int used = 0;
        // Summed over every entry on each call, so the cost grows with the number of distinct
        // items.
        for (int count : backpack.values()) {
            used += count;
        }
        return used;
    }

    public int backpackCapacity() {
        return backpackCapacity;
    }

    public void setBackpackCapacity(int backpackCapacity) {
        this.backpackCapacity = Math.max(1, backpackCapacity);
    }

    /** Ignored; {@link #backpackUsed()} is derived from the backpack contents. */
    public void setBackpackUsed(int ignored) {
        // no-op — authoritative source is backpackItems
    }

    public Map<String, Integer> backpackItems() {
        return Collections.unmodifiableMap(backpack);
    }

    public void clearBackpack() {
        backpack.clear();
    }

    public void putBackpackItem(String itemId, int count) {
        if (itemId == null || itemId.isBlank() || count <= 0) {
            return;
        }
        backpack.merge(itemId, count, Integer::sum);
    }

    public int removeBackpackItem(String itemId, int amount) {
        if (itemId == null || itemId.isBlank()) {
            return 0;
        }
        Integer current = backpack.get(itemId);
        if (current == null || current <= 0) {
            return 0;
        }
        // An amount of zero or less removes the whole stack; otherwise at most the held count is
        // removed, for example holding 5 and removing 3 leaves 2, while removing 9 removes 5 and
        // drops the entry.
        int removed = amount <= 0 ? current : Math.min(current, amount);
        int remaining = current - removed;
        if (remaining > 0) {
            backpack.put(itemId, remaining);
        } else {
            backpack.remove(itemId);
        }
        return removed;
    }

    public boolean isBackpackFull() {
        // Compares against the capacity returned by PlayerSkillEffects.effectiveBackpackCapacity
        // for this profile, not against the raw backpackCapacity field.
        return backpackUsed() >= PlayerSkillEffects.effectiveBackpackCapacity(this, backpackCapacity);
    }

    /**
     * Accepts {@code amount} of {@code itemId} into the backpack, capped to the remaining capacity.
     * Returns the number actually accepted. Records a pending pickup toast.
     */
    public int acceptIntoBackpack(String itemId, int amount) {
        if (itemId == null || itemId.isBlank() || amount <= 0 || isBackpackFull()) {
            return 0;
        }
        // Free space uses the same effective capacity as isBackpackFull. If that capacity is 64
        // and 60 are held, a pickup of 10 accepts 4 and the caller keeps the other 6.
        int space = PlayerSkillEffects.effectiveBackpackCapacity(this, backpackCapacity) - backpackUsed();
        int accepted = Math.min(space, amount);
        if (accepted > 0) {
            backpack.merge(itemId, accepted, Integer::sum);
            // The toast records only the accepted amount, not the amount offered.
            queuePickupToast(itemId, accepted);
        }
        return accepted;
    }

    /** Queues a pickup toast, merging with the last entry when it is for the same item. */
    public void queuePickupToast(String itemId, int amount) {
        if (itemId == null || itemId.isBlank() || amount <= 0) {
            return;
        }
        // Each entry shows at most 64; the queue keeps only the newest 8 entries.
        int capped = Math.min(64, amount);
        if (!pendingPickups.isEmpty()) {
            PendingPickup last = pendingPickups.get(pendingPickups.size() - 1);
            // Only the newest entry is checked, so stone, dirt, stone makes three rows instead of
            // merging the two stone pickups.
            if (last.itemId().equals(itemId)) {
                pendingPickups.set(pendingPickups.size() - 1,
                    new PendingPickup(itemId, Math.min(64, last.amount() + capped)));
                return;
            }
        }
        pendingPickups.add(new PendingPickup(itemId, capped));
        // The trim runs only after an append, because a merge never changes the size; the oldest
        // entries are dropped first.
        while (pendingPickups.size() > 8) {
            pendingPickups.remove(0);
        }
    }

    /** Snapshot and clear queued pickups. */
    public List<PendingPickup> drainPickupToasts() {
        if (pendingPickups.isEmpty()) {
            return List.of();
        }
        // The list is copied before the queue is cleared, so the caller's snapshot is unaffected
        // by clear() and by later pickups.
        List<PendingPickup> drained = List.copyOf(pendingPickups);
        pendingPickups.clear();
        return drained;
    }

    public PickaxeProfile pickaxe() {
        return pickaxe;
    }
}
