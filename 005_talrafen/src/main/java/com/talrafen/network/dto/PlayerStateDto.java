/*
 * Holds a snapshot of everything the mine menu shows for one player, as a record with nested row
 * records, and converts it to and from an NBT compound. toTag writes each scalar under its own
 * key, groups the pickaxe and the mine status into child compounds, and turns each row list into a
 * list of compounds. fromTag reverses this key by key. The two methods must use the same key
 * strings, because reading a key that was never written quietly yields a default instead of
 * failing.
 */
package com.talrafen.network.dto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Scalars sit at the top level of the tag and the nested records and lists sit below it. pickaxe,
 * mineStatus and all five lists must be non-null for toTag, which dereferences each of them.
 */
public record PlayerStateDto(
        long balance,
        int backpackUsed,
        int backpackCapacity,
        int rankTier,
        int prestige,
        long blocksMined,
        long itemsSold,
        long lifetimeRevenue,
        boolean inSellZone,
        int tutorialStep,
        boolean tutorialSkipped,
        PickaxeCard pickaxe,
        MineStatus mineStatus,
        List<SoldMaterialRow> soldMaterials,
        List<MineOreRow> mineOres,
        List<ChanceProcRow> chanceProcs,
        List<BagRow> bagRows,
        List<ShopRow> shopRows
) {
    /**
     * Builds a new tag on each call. Several keys differ from the component names, for example
     * soldCount is stored as "count", so matching code must follow the keys written here rather
     * than the record names.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("balance", balance);
        tag.putInt("backpackUsed", backpackUsed);
        tag.putInt("backpackCapacity", backpackCapacity);
        tag.putInt("rankTier", rankTier);
        tag.putInt("prestige", prestige);
        tag.putLong("blocksMined", blocksMined);
        tag.putLong("itemsSold", itemsSold);
        tag.putLong("lifetimeRevenue", lifetimeRevenue);
        tag.putBoolean("inSellZone", inSellZone);
        tag.putInt("tutorialStep", tutorialStep);
        tag.putBoolean("tutorialSkipped", tutorialSkipped);

        CompoundTag pickaxeTag = new CompoundTag();
        // Name is written before id although the record order is id then name. Order inside a
        // compound does not matter, because fromTag reads by key.
        pickaxeTag.putString("name", pickaxe.name());
        pickaxeTag.putString("id", pickaxe.id());
        pickaxeTag.putString("material", pickaxe.material());
        pickaxeTag.putInt("level", pickaxe.level());
        pickaxeTag.putLong("xp", pickaxe.xp());
        pickaxeTag.putLong("xpToNext", pickaxe.xpToNext());
        pickaxeTag.putInt("upgradePoints", pickaxe.upgradePoints());
        pickaxeTag.putInt("upgradeSlots", pickaxe.upgradeSlots());
        pickaxeTag.putLong("blocksMined", pickaxe.blocksMined());
        pickaxeTag.putInt("durabilityRemaining", pickaxe.durabilityRemaining());
        pickaxeTag.putInt("maxDurability", pickaxe.maxDurability());
        pickaxeTag.putBoolean("needsRepair", pickaxe.needsRepair());
        pickaxeTag.putLong("repairCost", pickaxe.repairCost());
        pickaxeTag.putBoolean("canAffordRepair", pickaxe.canAffordRepair());
        pickaxeTag.putLong("upgradeCost", pickaxe.upgradeCost());
        pickaxeTag.putBoolean("canAffordUpgrade", pickaxe.canAffordUpgrade());
        pickaxeTag.putInt("legacyPrestige", pickaxe.legacyPrestige());
        ListTag upgrades = new ListTag();
        // Each upgrade becomes a compound of id and level, and list order is kept, so fromTag
        // rebuilds the rows in the same sequence.
        for (UpgradeRow row : pickaxe.upgrades()) {
            CompoundTag up = new CompoundTag();
            up.putString("id", row.id());
            up.putInt("level", row.level());
            upgrades.add(up);
        }
        pickaxeTag.put("upgrades", upgrades);
        ListTag modules = new ListTag();
        // Module ids are plain strings but are wrapped in one-key compounds. fromTag reads this
        // list as compound elements, and a list of bare strings would read back as empty.
        for (String module : pickaxe.modules()) {
            CompoundTag m = new CompoundTag();
            m.putString("id", module);
            modules.add(m);
        }
        pickaxeTag.put("modules", modules);
        tag.put("pickaxe", pickaxeTag);

        CompoundTag mineTag = new CompoundTag();
        mineTag.putInt("tier", mineStatus.tier());
        mineTag.putLong("broken", mineStatus.broken());
        mineTag.putLong("total", mineStatus.total());
        // depletionRatio is stored under the shorter key "depletion", which is the key fromTag
        // reads back.
        mineTag.putDouble("depletion", mineStatus.depletionRatio());
        mineTag.putLong("resetTargetBlocks", mineStatus.resetTargetBlocks());
        mineTag.putDouble("resetThresholdPct", mineStatus.resetThresholdPct());
        mineTag.putInt("nextTier", mineStatus.nextTier());
        mineTag.putLong("nextUnlockCost", mineStatus.nextUnlockCost());
        mineTag.putLong("nextBlocksRequired", mineStatus.nextBlocksRequired());
        mineTag.putLong("currentBlocksMined", mineStatus.currentBlocksMined());
        mineTag.putBoolean("canAffordNext", mineStatus.canAffordNext());
        mineTag.putBoolean("canRankUp", mineStatus.canRankUp());
        tag.put("mineStatus", mineTag);

        ListTag sold = new ListTag();
        // itemId and soldCount are stored under "id" and "count".
        for (SoldMaterialRow row : soldMaterials) {
            CompoundTag s = new CompoundTag();
            s.putString("id", row.itemId());
            s.putLong("count", row.soldCount());
            s.putLong("revenue", row.revenue());
            sold.add(s);
        }
        tag.put("soldMaterials", sold);

        ListTag oreRows = new ListTag();
        for (MineOreRow row : mineOres) {
            CompoundTag o = new CompoundTag();
            o.putInt("tier", row.tier());
            o.putString("id", row.itemId());
            o.putLong("unitValue", row.unitValue());
            // The density keys drop the Pct suffix of the component names.
            o.putDouble("topDensity", row.topDensityPct());
            o.putDouble("bottomDensity", row.bottomDensityPct());
            o.putString("power", row.power());
            oreRows.add(o);
        }
        tag.put("mineOres", oreRows);

        ListTag chanceProcRows = new ListTag();
        for (ChanceProcRow row : chanceProcs) {
            CompoundTag c = new CompoundTag();
            // enchantId and enchantName are stored under "id" and "name"; counter and target are
            // stored exactly as given.
            c.putString("id", row.enchantId());
            c.putString("name", row.enchantName());
            c.putInt("counter", row.counter());
            c.putInt("target", row.target());
            chanceProcRows.add(c);
        }
        tag.put("chanceProcs", chanceProcRows);

        ListTag bag = new ListTag();
        for (BagRow row : bagRows) {
            CompoundTag entry = new CompoundTag();
            entry.putString("itemId", row.itemId());
            entry.putInt("count", row.count());
            entry.putLong("unitValue", row.unitValue());
            entry.putLong("totalValue", row.totalValue());
            bag.add(entry);
        }
        tag.put("bagRows", bag);

        ListTag shop = new ListTag();
        // Each shop row writes twenty keys. A field added to ShopRow needs a matching put here and
        // a matching get in fromTag, or it will decode as its default.
        for (ShopRow row : shopRows) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", row.id());
            entry.putString("name", row.name());
            entry.putLong("price", row.price());
            entry.putInt("minRank", row.minRank());
            entry.putString("kind", row.kind());
            entry.putBoolean("owned", row.owned());
            entry.putBoolean("affordable", row.affordable());
            entry.putString("availabilityReason", row.availabilityReason());
            entry.putString("iconItemId", row.iconItemId());
            entry.putInt("level", row.level());
            entry.putInt("maxLevel", row.maxLevel());
            entry.putString("power", row.power());
            entry.putBoolean("active", row.active());
            entry.putLong("upgradeCost", row.upgradeCost());
            entry.putLong("fixCost", row.fixCost());
            entry.putBoolean("needsRepair", row.needsRepair());
            entry.putBoolean("canAffordFix", row.canAffordFix());
            entry.putLong("xp", row.xp());
            entry.putLong("xpToNext", row.xpToNext());
            entry.putString("tooltip", row.tooltip());
            shop.add(entry);
        }
        tag.put("shopRows", shop);

        return tag;
    }

    /**
     * Reads a tag in the shape toTag writes. Each getter falls back to a default for a missing
     * key: 0, false, an empty string, or an empty compound or list. An empty or partial tag
     * therefore still decodes, apart from the durability rules below.
     */
    public static PlayerStateDto fromTag(CompoundTag tag) {
        CompoundTag pickaxeTag = tag.getCompound("pickaxe");
        List<UpgradeRow> pickaxeUpgrades = new ArrayList<>();
        // Because compound elements are requested, a list stored with another element type comes
        // back empty instead of throwing.
        ListTag upgrades = pickaxeTag.getList("upgrades", Tag.TAG_COMPOUND);
        for (int i = 0; i < upgrades.size(); i++) {
            CompoundTag up = upgrades.getCompound(i);
            pickaxeUpgrades.add(new UpgradeRow(up.getString("id"), up.getInt("level")));
        }
        List<String> modules = new ArrayList<>();
        ListTag moduleTags = pickaxeTag.getList("modules", Tag.TAG_COMPOUND);
        for (int i = 0; i < moduleTags.size(); i++) {
            modules.add(moduleTags.getCompound(i).getString("id"));
        }

        // If the mineStatus key is absent, this is an empty compound and every status field reads
        // as zero or false.
        CompoundTag mineTag = tag.getCompound("mineStatus");

        List<SoldMaterialRow> soldMaterials = new ArrayList<>();
        // Rows are rebuilt in stored order, and "id", "count" and "revenue" map back to itemId,
        // soldCount and revenue.
        ListTag sold = tag.getList("soldMaterials", Tag.TAG_COMPOUND);
        for (int i = 0; i < sold.size(); i++) {
            CompoundTag s = sold.getCompound(i);
            soldMaterials.add(new SoldMaterialRow(s.getString("id"), s.getLong("count"), s.getLong("revenue")));
        }

        List<MineOreRow> mineOres = new ArrayList<>();
        ListTag oreRows = tag.getList("mineOres", Tag.TAG_COMPOUND);
        for (int i = 0; i < oreRows.size(); i++) {
            CompoundTag o = oreRows.getCompound(i);
            mineOres.add(new MineOreRow(
                    o.getInt("tier"),
                    o.getString("id"),
                    o.getLong("unitValue"),
                    o.getDouble("topDensity"),
                    o.getDouble("bottomDensity"),
                    o.getString("power")
            ));
        }
        List<BagRow> bagRows = new ArrayList<>();
        ListTag bag = tag.getList("bagRows", Tag.TAG_COMPOUND);
        for (int i = 0; i < bag.size(); i++) {
            CompoundTag entry = bag.getCompound(i);
            bagRows.add(new BagRow(
                    entry.getString("itemId"),
                    entry.getInt("count"),
                    entry.getLong("unitValue"),
                    entry.getLong("totalValue")
            ));
        }

        // Chance procs are read after the bag, the reverse of toTag's order. This does no harm
        // because each list is fetched by its own key.
        List<ChanceProcRow> chanceProcs = new ArrayList<>();
        ListTag chanceProcRows = tag.getList("chanceProcs", Tag.TAG_COMPOUND);
        for (int i = 0; i < chanceProcRows.size(); i++) {
            CompoundTag row = chanceProcRows.getCompound(i);
            chanceProcs.add(new ChanceProcRow(
                    row.getString("id"),
                    row.getString("name"),
                    row.getInt("counter"),
                    row.getInt("target")
            ));
        }

        List<ShopRow> shopRows = new ArrayList<>();
        ListTag shop = tag.getList("shopRows", Tag.TAG_COMPOUND);
        for (int i = 0; i < shop.size(); i++) {
            CompoundTag entry = shop.getCompound(i);
            shopRows.add(new ShopRow(
                    entry.getString("id"),
                    entry.getString("name"),
                    entry.getLong("price"),
                    entry.getInt("minRank"),
                    entry.getString("kind"),
                    entry.getBoolean("owned"),
                    entry.getBoolean("affordable"),
                    entry.getString("availabilityReason"),
                    entry.getString("iconItemId"),
                    entry.getInt("level"),
                    entry.getInt("maxLevel"),
                    entry.getString("power"),
                    entry.getBoolean("active"),
                    entry.getLong("upgradeCost"),
                    entry.getLong("fixCost"),
                    entry.getBoolean("needsRepair"),
                    entry.getBoolean("canAffordFix"),
                    entry.getLong("xp"),
                    entry.getLong("xpToNext"),
                    entry.getString("tooltip")
            ));
        }

        int maxDurability = pickaxeTag.getInt("maxDurability");
        // A zero or negative value, which includes a missing key, falls back to 59. For example, a
        // stored 250 is kept, while a stored 0 or -3 becomes 59.
        if (maxDurability <= 0) {
            maxDurability = 59;
        }
        // A missing remaining durability is treated as full, e.g. a tag missing both keys
        // decodes as 59 of 59.
        int durabilityRemaining = pickaxeTag.getInt("durabilityRemaining");
        // Key presence decides, not the value: a stored 0 stays 0, and only an absent key is
        // filled in. A present value is not compared against maxDurability.
        if (!pickaxeTag.contains("durabilityRemaining")) {
            durabilityRemaining = maxDurability;
        }
        long repairCost = pickaxeTag.getLong("repairCost");
        long upgradeCost = pickaxeTag.getLong("upgradeCost");

        // Arguments must follow the record component order. Here the pickaxe strings go id, name,
        // material, even though toTag wrote name first.
        return new PlayerStateDto(
                tag.getLong("balance"),
                tag.getInt("backpackUsed"),
                tag.getInt("backpackCapacity"),
                tag.getInt("rankTier"),
                tag.getInt("prestige"),
                tag.getLong("blocksMined"),
                tag.getLong("itemsSold"),
                tag.getLong("lifetimeRevenue"),
                tag.getBoolean("inSellZone"),
                tag.getInt("tutorialStep"),
                tag.getBoolean("tutorialSkipped"),
                new PickaxeCard(
                        pickaxeTag.getString("id"),
                        pickaxeTag.getString("name"),
                        pickaxeTag.getString("material"),
                        pickaxeTag.getInt("level"),
                        pickaxeTag.getLong("xp"),
                        pickaxeTag.getLong("xpToNext"),
                        pickaxeTag.getInt("upgradePoints"),
                        pickaxeTag.getInt("upgradeSlots"),
                        pickaxeTag.getLong("blocksMined"),
                        durabilityRemaining,
                        maxDurability,
                        pickaxeTag.getBoolean("needsRepair"),
                        repairCost,
                        pickaxeTag.getBoolean("canAffordRepair"),
                        upgradeCost,
                        pickaxeTag.getBoolean("canAffordUpgrade"),
                        pickaxeTag.getInt("legacyPrestige"),
                        pickaxeUpgrades,
                        modules
                ),
                new MineStatus(
                        mineTag.getInt("tier"),
                        mineTag.getLong("broken"),
                        mineTag.getLong("total"),
                        mineTag.getDouble("depletion"),
                        mineTag.getLong("resetTargetBlocks"),
                        mineTag.getDouble("resetThresholdPct"),
                        mineTag.getInt("nextTier"),
                        mineTag.getLong("nextUnlockCost"),
                        mineTag.getLong("nextBlocksRequired"),
                        mineTag.getLong("currentBlocksMined"),
                        mineTag.getBoolean("canAffordNext"),
                        mineTag.getBoolean("canRankUp")
                ),
                soldMaterials,
                mineOres,
                chanceProcs,
                bagRows,
                shopRows
        );
    }

    /**
     * Pickaxe view data. fromTag adjusts only the two durability fields and copies every other
     * field from the tag as read.
     */
    public record PickaxeCard(
            String id,
            String name,
            String material,
            int level,
            long xp,
            long xpToNext,
            int upgradePoints,
            int upgradeSlots,
            long blocksMined,
            int durabilityRemaining,
            int maxDurability,
            boolean needsRepair,
            long repairCost,
            boolean canAffordRepair,
            long upgradeCost,
            boolean canAffordUpgrade,
            int legacyPrestige,
            List<UpgradeRow> upgrades,
            List<String> modules
    ) {
    }

    /**
     * One installed upgrade and its level, stored as a compound with "id" and "level".
     */
    public record UpgradeRow(String id, int level) {
    }

    /**
     * Mine progress for the menu. depletionRatio and resetThresholdPct are doubles passed through
     * unchanged, and this code imposes no range on them.
     */
    public record MineStatus(
            int tier,
            long broken,
            long total,
            double depletionRatio,
            long resetTargetBlocks,
            double resetThresholdPct,
            int nextTier,
            long nextUnlockCost,
            long nextBlocksRequired,
            long currentBlocksMined,
            boolean canAffordNext,
            boolean canRankUp
    ) {
    }

    /**
     * Sales totals for one material, one row per stored list entry. Duplicate itemIds are kept,
     * since nothing here merges rows.
     */
    public record SoldMaterialRow(String itemId, long soldCount, long revenue) {
    }

    /**
     * One ore in the mine table. Its density fields are doubles under the keys "topDensity" and
     * "bottomDensity", and power is free text copied as is.
     */
    public record MineOreRow(
            int tier,
            String itemId,
            long unitValue,
            double topDensityPct,
            double bottomDensityPct,
            String power
    ) {
    }

    /**
     * One chance-based effect's progress. counter and target are stored as given, and neither
     * method relates one to the other.
     */
    public record ChanceProcRow(String enchantId, String enchantName, int counter, int target) {
    }

    /**
     * One bag stack. totalValue is carried as its own field and is neither computed from nor
     * checked against count times unitValue here.
     */
    public record BagRow(String itemId, int count, long unitValue, long totalValue) {
    }

    /**
     * A shop entry that also carries per-item level, upgrade, repair and xp state. Each field is
     * serialized under its own key, in declaration order.
     */
    public record ShopRow(
            String id,
            String name,
            long price,
            int minRank,
            String kind,
            boolean owned,
            boolean affordable,
            String availabilityReason,
            String iconItemId,
            int level,
            int maxLevel,
            String power,
            boolean active,
            long upgradeCost,
            long fixCost,
            boolean needsRepair,
            boolean canAffordFix,
            long xp,
            long xpToNext,
            String tooltip
    ) {
    }
}
