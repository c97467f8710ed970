/*
 * Client-side static store for the last synced player state, the pickup popups and the remembered
 * menu view. apply() decodes each incoming tag and derives popups, either from an explicit toast
 * list or by diffing bag counts between the old and new state. It then swaps in the new state and
 * marks the store synced. tickClient() ages popups and drops expired ones, and reset() restores
 * the defaults. At most five popups exist at once, and repeat pickups of an item merge while its
 * popup is fresh.
 */
package com.talrafen.client;

import com.talrafen.TalraFen;
import com.talrafen.network.dto.PlayerStateDto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * In-memory synced state for the TalraFen sidebar HUD (client side only).
 */
public final class MineClientState {
    private static final int PICKUP_HOLD_TICKS = 5;
    private static final int PICKUP_TTL_TICKS = 24;
    /**
     * Caps the popup count, and also caps the amount for both the bag-diff path and merged popups.
     */
    private static final int MAX_PICKUP_OVERLAYS = 5;

    public record PickupOverlay(String itemId, int amount, int ageTicks) {}
    public record MenuViewState(int activeTab, int pickaxeSubTab, int minePreviewTier) {}

    /**
     * Same values as the initial state below. reset() restores this instance.
     */
    private static final PlayerStateDto DEFAULT_STATE = new PlayerStateDto(
            0L,
            0,
            1,
            1,
            0,
            0L,
            0L,
            0L,
            false,
            0,
            false,
            new PlayerStateDto.PickaxeCard("talrafen:wood_pickaxe", "Rustbreaker", "Wood Pickaxe", 1, 0L, 1500L, 0, 2, 0L, 59, 59, false, 0L, true, 250L, false, 0, java.util.List.of(), java.util.List.of()),
            new PlayerStateDto.MineStatus(1, 0L, 0L, 0.0D, 0L, 5.0D, 2, 500L, 2500L, 0L, false, false),
            java.util.List.of(),
            java.util.List.of(),
            java.util.List.of(),
            java.util.List.of(),
            java.util.List.of());
    private static PlayerStateDto state = new PlayerStateDto(
            0L,
            0,
            1,
            1,
            0,
            0L,
            0L,
            0L,
            false,
            0,
            false,
            new PlayerStateDto.PickaxeCard("talrafen:wood_pickaxe", "Rustbreaker", "Wood Pickaxe", 1, 0L, 1500L, 0, 2, 0L, 59, 59, false, 0L, true, 250L, false, 0, java.util.List.of(), java.util.List.of()),
            new PlayerStateDto.MineStatus(1, 0L, 0L, 0.0D, 0L, 5.0D, 2, 500L, 2500L, 0L, false, false),
            java.util.List.of(),
            java.util.List.of(),
            java.util.List.of(),
            java.util.List.of(),
            java.util.List.of());
    /**
     * Stays false until the first apply, so the HUD draws nothing before then.
     */
    private static boolean syncedState = false;
    private static final List<PickupOverlay> pickupOverlays = new ArrayList<>();
    /**
     * The default view is tab 0, sub-view 0, preview tier 1, which is also what reset() restores.
     */
    private static MenuViewState menuViewState = new MenuViewState(0, 0, 1);

    private MineClientState() {}

    public static void apply(CompoundTag tag) {
        PlayerStateDto before = state;
        // A null tag is treated as an empty compound.
        CompoundTag safe = tag == null ? new CompoundTag() : tag;
        PlayerStateDto next = PlayerStateDto.fromTag(safe);
        // The old state is captured before the swap at the end, so the diff compares the previous
        // sync with this one. An explicit "pickupToasts" list takes over from diffing entirely.
        if (safe.contains("pickupToasts", net.minecraft.nbt.Tag.TAG_LIST)) {
            emitExplicitPickupToasts(safe);
        } else {
            emitPickupOverlays(before, next);
        }
        state = next;
        syncedState = true;
    }

    public static PlayerStateDto state() {
        return state;
    }

    public static boolean hasSyncedState() {
        return syncedState;
    }

    public static void reset() {
        state = DEFAULT_STATE;
        syncedState = false;
        pickupOverlays.clear();
        menuViewState = new MenuViewState(0, 0, 1);
    }

    public static List<PickupOverlay> pickupOverlays() {
        // Returns an immutable copy, so the renderer's loop is unaffected by later ticks and
        // cannot change the store.
        return List.copyOf(pickupOverlays);
    }

    /** Stored GUI view state: tab 0-4, pickaxe sub-view 0-1, mine preview 1-10. */
    public static MenuViewState menuViewState() {
        return menuViewState;
    }

    public static void saveMenuViewState(int activeTab, int pickaxeSubTab, int minePreviewTier) {
        // Out-of-range values are clamped, not rejected. For example, tab 7 becomes 4 and tier 0
        // becomes 1.
        menuViewState = new MenuViewState(
                clamp(activeTab, 0, 4),
                clamp(pickaxeSubTab, 0, 1),
                clamp(minePreviewTier, 1, TalraFen.TIER_COUNT));
    }

    public static void tickClient() {
        // Ages are bumped before the expiry check. A popup added at age 0 is removed on the tick
        // it reaches 24, so it renders at ages 0 through 23.
        for (int i = 0; i < pickupOverlays.size(); i++) {
            PickupOverlay row = pickupOverlays.get(i);
            pickupOverlays.set(i, new PickupOverlay(row.itemId(), row.amount(), row.ageTicks() + 1));
        }
        Iterator<PickupOverlay> it = pickupOverlays.iterator();
        while (it.hasNext()) {
            if (it.next().ageTicks() >= PICKUP_TTL_TICKS) {
                it.remove();
            }
        }
    }

    private static void emitExplicitPickupToasts(CompoundTag tag) {
        ListTag list = tag.getList("pickupToasts", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            String itemId = entry.getString("itemId");
            int amount = entry.getInt("amount");
            // Entries with a blank id or a non-positive amount are skipped. Kept entries are
            // capped at 64 before merging.
            if (itemId.isBlank() || amount <= 0) {
                continue;
            }
            pushOrMergePickup(itemId, Math.min(64, amount));
        }
    }

    private static void emitPickupOverlays(PlayerStateDto before, PlayerStateDto after) {
        Map<String, Integer> oldBag = bagCounts(before);
        for (PlayerStateDto.BagRow row : after.bagRows()) {
            int prior = oldBag.getOrDefault(row.itemId(), 0);
            // Only increases produce popups; an item new to the bag counts from 0. For example,
            // prior 3 and now 10 gives delta 7, shown as 5.
            int delta = row.count() - prior;
            if (delta > 0) {
                pushOrMergePickup(row.itemId(), Math.min(MAX_PICKUP_OVERLAYS, delta));
            }
        }
    }

    private static Map<String, Integer> bagCounts(PlayerStateDto dto) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (dto == null) {
            return out;
        }
        for (PlayerStateDto.BagRow row : dto.bagRows()) {
            out.put(row.itemId(), row.count());
        }
        return out;
    }

    private static void pushOrMergePickup(String itemId, int amount) {
        // Scans from newest to oldest and merges into the most recent popup for the same item that
        // is at most 5 ticks old. The merged amount is capped at 5, and the age is kept, so
        // merging does not extend the popup's life.
        for (int i = pickupOverlays.size() - 1; i >= 0; i--) {
            PickupOverlay row = pickupOverlays.get(i);
            // Merge repeated pickups into the same on-screen popup while it is still fresh.
            if (row.ageTicks() <= PICKUP_HOLD_TICKS && row.itemId().equals(itemId)) {
                int merged = Math.min(MAX_PICKUP_OVERLAYS, row.amount() + amount);
                pickupOverlays.set(i, new PickupOverlay(itemId, merged, row.ageTicks()));
                trimPickupOverlays();
                return;
            }
        }
        // With no fresh match, the pickup is appended as a new popup at age 0 with its amount
        // unchanged.
        pickupOverlays.add(new PickupOverlay(itemId, amount, 0));
        trimPickupOverlays();
    }

    private static void trimPickupOverlays() {
        // Evicts from index 0, the oldest popups, until at most five remain.
        while (pickupOverlays.size() > MAX_PICKUP_OVERLAYS) {
            pickupOverlays.remove(0);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
