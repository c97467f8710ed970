/*
 * Sells backpack contents for a profile by taking each item's unit price from the valuation
 * service and scaling it by the ore-value skill multiplier. The proceeds are credited through the
 * economy, and lifetime and per-material statistics are updated. sellAll empties the whole
 * backpack, while sellItem takes out a single item id.
 */
package com.talrafen.economy;

import com.talrafen.player.PlayerSkillEffects;
import com.talrafen.player.PrisonProfile;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SellService {
    public record SellResult(long earned, int soldItems, Map<String, Integer> soldByItem) {
    }

    private final PrisonEconomy economy;
    private final BlockValuationService valuation;

    public SellService(PrisonEconomy economy, BlockValuationService valuation) {
        this.economy = economy;
        this.valuation = valuation;
    }

    public SellResult sellAll(PrisonProfile profile, int mineTierForPricing) {
        long total = 0L;
        int soldItems = 0;
        // LinkedHashMap keeps the result in backpack iteration order.
        Map<String, Integer> soldByItem = new LinkedHashMap<>();

        for (var entry : profile.backpackItems().entrySet()) {
            long unit = applyOreValue(profile, valuation.valueOf(entry.getKey(), mineTierForPricing));
            soldItems += Math.max(0, entry.getValue());
            total += unit * entry.getValue();
            soldByItem.put(entry.getKey(), entry.getValue());
        }

        // The backpack is cleared before any credit is made, and it is cleared even when the sale
        // earned nothing.
        profile.clearBackpack();
        if (total > 0) {
            economy.credit(profile, total);
            profile.addLifetimeItemsSold(soldItems);
            profile.addLifetimeRevenue(total);
            for (var sold : soldByItem.entrySet()) {
                profile.addSoldMaterial(sold.getKey(), sold.getValue());
                // The unit price is computed again the same way, so each material's recorded
                // revenue matches what that item added to total.
                long unit = applyOreValue(profile, valuation.valueOf(sold.getKey(), mineTierForPricing));
                profile.addRevenueByMaterial(sold.getKey(), unit * sold.getValue());
            }
        }
        return new SellResult(total, soldItems, soldByItem);
    }

    public SellResult sellItem(PrisonProfile profile, String itemId, int mineTierForPricing) {
        if (itemId == null || itemId.isBlank()) {
            return new SellResult(0L, 0, Map.of());
        }
        // Returns how many units of this id were taken out, and when nothing was removed the sale
        // ends with an empty result.
        int removed = profile.removeBackpackItem(itemId, 0);
        if (removed <= 0) {
            return new SellResult(0L, 0, Map.of());
        }
        long unit = applyOreValue(profile, valuation.valueOf(itemId, mineTierForPricing));
        long earned = unit * removed;
        if (earned > 0) {
            economy.credit(profile, earned);
            profile.addLifetimeItemsSold(removed);
            profile.addLifetimeRevenue(earned);
            profile.addSoldMaterial(itemId, removed);
            profile.addRevenueByMaterial(itemId, earned);
        }
        return new SellResult(earned, removed, Map.of(itemId, removed));
    }

    private static long applyOreValue(PrisonProfile profile, long baseUnit) {
        double mult = PlayerSkillEffects.bonusMultiplier(profile, "talrafen:skill_ore_value");
        // Rounds to the nearest whole unit and never goes below 1: a base of 14 with a 1.25
        // multiplier gives 17.5, which rounds to 18.
        return Math.max(1L, Math.round(baseUnit * mult));
    }
}
