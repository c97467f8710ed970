/*
 * Saves and restores every player profile held by a ProfileRepository in the overworld's data
 * storage, as a "players" list with one compound per player. This object keeps no profile data of
 * its own: load writes into the repository's profiles, and save reads back whatever the repository
 * holds at save time. Pickaxe state is written in two shapes, a per-tool compound for each owned
 * pickaxe and flat fields for the current tool. On load the per-tool data is preferred, and the
 * flat fields are used when no owned list is present. Global enchant levels likewise fall back to
 * migrating from the tools when none are stored.
 */
package com.talrafen.persistence;

import com.talrafen.player.PickaxeProfile;
import com.talrafen.player.PrisonProfile;
import com.talrafen.player.ProfileRepository;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class ProfileSavedData extends SavedData {
    private static final String DATA_NAME = "talrafen_profiles";
    /**
     * The repository is shared with the rest of the program, so load and save act directly on live
     * profiles.
     */
    private final ProfileRepository repository;

    public ProfileSavedData(ProfileRepository repository) {
        this.repository = repository;
    }

    public static ProfileSavedData get(MinecraftServer server, ProfileRepository repository) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // Both factories capture this repository. Once the storage holds an instance, later calls
        // return that instance, and the repository passed in is not used.
        return storage.computeIfAbsent(new SavedData.Factory<>(() -> new ProfileSavedData(repository), (tag, provider) -> load(tag, repository), null), DATA_NAME);
    }

    private static ProfileSavedData load(CompoundTag tag, ProfileRepository repository) {
        ProfileSavedData data = new ProfileSavedData(repository);
        ListTag list = tag.getList("players", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            UUID id = entry.getUUID("id");
            // getOrCreate reuses any existing profile for the id, so loading overwrites its fields
            // in place. Profiles in the repository that have no entry in the tag are left
            // untouched.
            PrisonProfile profile = repository.getOrCreate(id);
            profile.setRankTier(entry.getInt("rank"));
            profile.setPrestige(entry.getInt("prestige"));
            profile.setBalance(entry.getLong("balance"));
            // A missing or zero capacity loads as 1.
            profile.setBackpackCapacity(Math.max(1, entry.getInt("bpCap")));
            profile.setLifetimeBlocksMined(entry.getLong("blocksMined"));
            profile.setLifetimeItemsSold(entry.getLong("itemsSold"));
            profile.setLifetimeRevenue(entry.getLong("revenue"));
            profile.setTutorialStep(entry.getInt("tutorialStep"));
            profile.setTutorialSkipped(entry.getBoolean("tutorialSkipped"));

            // Each keyed map is cleared before it is refilled, so keys from earlier state don't
            // survive. A missing compound reads as empty and leaves the map empty.
            profile.clearBackpack();
            CompoundTag bag = entry.getCompound("backpack");
            for (String key : bag.getAllKeys()) {
                profile.putBackpackItem(key, bag.getInt(key));
            }
            profile.clearSoldByMaterial();
            CompoundTag soldByMaterial = entry.getCompound("soldByMaterial");
            for (String key : soldByMaterial.getAllKeys()) {
                profile.addSoldMaterial(key, soldByMaterial.getLong(key));
            }
            profile.clearRevenueByMaterial();
            CompoundTag revenueByMaterial = entry.getCompound("revenueByMaterial");
            for (String key : revenueByMaterial.getAllKeys()) {
                profile.addRevenueByMaterial(key, revenueByMaterial.getLong(key));
            }
            profile.clearSkillLevels();
            CompoundTag skillLevels = entry.getCompound("skillLevels");
            for (String key : skillLevels.getAllKeys()) {
                profile.setSkillLevel(key, skillLevels.getInt(key));
            }
            profile.clearEnchantProcCounters();
            CompoundTag enchantProcCounters = entry.getCompound("enchantProcCounters");
            for (String key : enchantProcCounters.getAllKeys()) {
                profile.setEnchantProcCounter(key, enchantProcCounters.getInt(key));
            }
            // The pickaxe id is set from "pickaxe" before the tools are restored because the
            // fallback branch below keys its single tool by pickaxe.pickaxeId().
            PickaxeProfile pickaxe = profile.pickaxe();
            pickaxe.clearToolInventory();
            pickaxe.setDisplayName(entry.getString("pickaxeName"));
            pickaxe.setPickaxeId(entry.getString("pickaxe"));
            pickaxe.setUpgradePoints(entry.getInt("pickaxeUpgradePoints"));
            pickaxe.setUpgradeSlots(entry.getInt("pickaxeUpgradeSlots"));
            pickaxe.setTotalBlocksMined(entry.getLong("pickaxeBlocksMined"));
            pickaxe.setLegacyPrestige(entry.getInt("pickaxeLegacyPrestige"));
            ListTag ownedPickaxes = entry.getList("pickaxeOwned", Tag.TAG_STRING);
            CompoundTag toolStates = entry.getCompound("pickaxeToolStates");
            // Each owned id looks up its own compound in pickaxeToolStates. If that compound is
            // missing, it restores as level max(1, 0) = 1, with 0 xp, 0 damage and no enchants or
            // upgrades.
            if (!ownedPickaxes.isEmpty()) {
                for (int p = 0; p < ownedPickaxes.size(); p++) {
                    String pickaxeId = ownedPickaxes.getString(p);
                    CompoundTag stateTag = toolStates.getCompound(pickaxeId);
                    Set<String> enchants = new LinkedHashSet<>();
                    ListTag enchantTags = stateTag.getList("enchants", Tag.TAG_STRING);
                    for (int e = 0; e < enchantTags.size(); e++) {
                        enchants.add(enchantTags.getString(e));
                    }
                    Map<String, Integer> upgrades = new LinkedHashMap<>();
                    CompoundTag upgradeTags = stateTag.getCompound("upgrades");
                    for (String key : upgradeTags.getAllKeys()) {
                        upgrades.put(key, upgradeTags.getInt(key));
                    }
                    pickaxe.restoreToolState(
                            pickaxeId,
                            Math.max(1, stateTag.getInt("level")),
                            stateTag.getLong("xp"),
                            stateTag.getInt("durabilityDamage"),
                            enchants,
                            upgrades
                    );
                }
            } else {
                // Used when the entry has no pickaxeOwned list. It rebuilds one tool from the flat
                // pickaxeLevel, pickaxeXp, pickaxeDurabilityDamage, top-level enchants and
                // pickaxeUpgrades fields.
                Set<String> enchants = new LinkedHashSet<>();
                ListTag enchantsTag = entry.getList("enchants", Tag.TAG_STRING);
                for (int e = 0; e < enchantsTag.size(); e++) {
                    enchants.add(enchantsTag.getString(e));
                }
                Map<String, Integer> upgrades = new LinkedHashMap<>();
                CompoundTag upgradesTag = entry.getCompound("pickaxeUpgrades");
                for (String key : upgradesTag.getAllKeys()) {
                    upgrades.put(key, upgradesTag.getInt(key));
                }
                pickaxe.restoreToolState(
                        pickaxe.pickaxeId(),
                        Math.max(1, entry.getInt("pickaxeLevel")),
                        entry.getLong("pickaxeXp"),
                        entry.getInt("pickaxeDurabilityDamage"),
                        enchants,
                        upgrades
                );
            }
            CompoundTag globalEnchantLevels = entry.getCompound("globalEnchantLevels");
            ListTag disabledGlobalEnchants = entry.getList("disabledGlobalEnchants", Tag.TAG_STRING);
            // An empty or absent globalEnchantLevels compound takes the migration path. This
            // includes profiles saved with no global levels, since save then writes an empty
            // compound. The disabled list is read only when levels exist.
            if (!globalEnchantLevels.isEmpty()) {
                Map<String, Integer> levels = new LinkedHashMap<>();
                for (String key : globalEnchantLevels.getAllKeys()) {
                    levels.put(key, globalEnchantLevels.getInt(key));
                }
                Set<String> disabled = new LinkedHashSet<>();
                for (int iDisabled = 0; iDisabled < disabledGlobalEnchants.size(); iDisabled++) {
                    disabled.add(disabledGlobalEnchants.getString(iDisabled));
                }
                pickaxe.restoreGlobalEnchants(levels, disabled);
            } else {
                pickaxe.migrateGlobalEnchantsFromTools();
            }
            // Modules are cleared, then equipped again in saved list order.
            pickaxe.clearModules();
            ListTag modules = entry.getList("pickaxeModules", Tag.TAG_STRING);
            for (int m = 0; m < modules.size(); m++) {
                pickaxe.equipModule(modules.getString(m));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // Each profile currently in the repository becomes one entry, whether or not it came from
        // a previous load.
        for (PrisonProfile profile : repository.all()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", profile.playerId());
            entry.putInt("rank", profile.rankTier());
            entry.putInt("prestige", profile.prestige());
            entry.putLong("balance", profile.balance());
            entry.putInt("bpCap", profile.backpackCapacity());
            entry.putLong("blocksMined", profile.lifetimeBlocksMined());
            entry.putLong("itemsSold", profile.lifetimeItemsSold());
            entry.putLong("revenue", profile.lifetimeRevenue());
            entry.putInt("tutorialStep", profile.tutorialStep());
            entry.putBoolean("tutorialSkipped", profile.tutorialSkipped());

            // Keyed maps are written as compounds whose keys are the map keys, which is the shape
            // load reads back through getAllKeys.
            CompoundTag bag = new CompoundTag();
            for (Map.Entry<String, Integer> item : profile.backpackItems().entrySet()) {
                bag.putInt(item.getKey(), item.getValue());
            }
            entry.put("backpack", bag);
            CompoundTag soldByMaterial = new CompoundTag();
            for (Map.Entry<String, Long> sold : profile.soldByMaterial().entrySet()) {
                soldByMaterial.putLong(sold.getKey(), sold.getValue());
            }
            entry.put("soldByMaterial", soldByMaterial);
            CompoundTag revenueByMaterial = new CompoundTag();
            for (Map.Entry<String, Long> revenue : profile.revenueByMaterial().entrySet()) {
                revenueByMaterial.putLong(revenue.getKey(), revenue.getValue());
            }
            entry.put("revenueByMaterial", revenueByMaterial);
            CompoundTag skillLevels = new CompoundTag();
            for (Map.Entry<String, Integer> skill : profile.skillLevels().entrySet()) {
                skillLevels.putInt(skill.getKey(), skill.getValue());
            }
            entry.put("skillLevels", skillLevels);
            CompoundTag enchantProcCounters = new CompoundTag();
            for (Map.Entry<String, Integer> counter : profile.enchantProcCounters().entrySet()) {
                enchantProcCounters.putInt(counter.getKey(), counter.getValue());
            }
            entry.put("enchantProcCounters", enchantProcCounters);

            // These flat fields describe the current tool and are what the fallback branch in load
            // reads when pickaxeOwned is empty.
            entry.putString("pickaxeName", profile.pickaxe().displayName());
            entry.putString("pickaxe", profile.pickaxe().pickaxeId());
            entry.putInt("pickaxeLevel", profile.pickaxe().level());
            entry.putLong("pickaxeXp", profile.pickaxe().xp());
            entry.putInt("pickaxeUpgradePoints", profile.pickaxe().upgradePoints());
            entry.putInt("pickaxeUpgradeSlots", profile.pickaxe().upgradeSlots());
            entry.putLong("pickaxeBlocksMined", profile.pickaxe().totalBlocksMined());
            entry.putInt("pickaxeDurabilityDamage", profile.pickaxe().durabilityDamage());
            entry.putInt("pickaxeLegacyPrestige", profile.pickaxe().legacyPrestige());
            ListTag ownedPickaxes = new ListTag();
            for (String id : profile.pickaxe().ownedPickaxeIds()) {
                ownedPickaxes.add(StringTag.valueOf(id));
            }
            entry.put("pickaxeOwned", ownedPickaxes);
            CompoundTag toolStates = new CompoundTag();
            // The defaults used for a missing id (level 1, xp 0, damage 0, no enchants or
            // upgrades) match what load produces when a tool's compound lacks those keys.
            Map<String, Integer> levels = profile.pickaxe().allPickaxeLevels();
            Map<String, Long> xpByPickaxe = profile.pickaxe().allPickaxeXp();
            Map<String, Integer> damageByPickaxe = profile.pickaxe().allPickaxeDurabilityDamage();
            Map<String, Set<String>> enchantsByPickaxe = profile.pickaxe().allPickaxeEnchants();
            Map<String, Map<String, Integer>> upgradesByPickaxe = profile.pickaxe().allPickaxeUpgrades();
            // Tool states are keyed by pickaxe id, and load walks pickaxeOwned to find them, so
            // every id written to pickaxeOwned above also gets a compound here.
            for (String id : profile.pickaxe().ownedPickaxeIds()) {
                CompoundTag stateTag = new CompoundTag();
                stateTag.putInt("level", levels.getOrDefault(id, 1));
                stateTag.putLong("xp", xpByPickaxe.getOrDefault(id, 0L));
                stateTag.putInt("durabilityDamage", damageByPickaxe.getOrDefault(id, 0));
                ListTag stateEnchants = new ListTag();
                for (String enchant : enchantsByPickaxe.getOrDefault(id, Set.of())) {
                    stateEnchants.add(StringTag.valueOf(enchant));
                }
                stateTag.put("enchants", stateEnchants);
                CompoundTag stateUpgrades = new CompoundTag();
                for (Map.Entry<String, Integer> up : upgradesByPickaxe.getOrDefault(id, Map.of()).entrySet()) {
                    stateUpgrades.putInt(up.getKey(), up.getValue());
                }
                stateTag.put("upgrades", stateUpgrades);
                toolStates.put(id, stateTag);
            }
            entry.put("pickaxeToolStates", toolStates);
            // The top-level "enchants" list holds the current tool's enchant ids and is read only
            // by the fallback branch.
            ListTag enchants = new ListTag();
            for (String enchant : profile.pickaxe().enchantIds()) {
                enchants.add(StringTag.valueOf(enchant));
            }
            entry.put("enchants", enchants);
            ListTag modules = new ListTag();
            for (String module : profile.pickaxe().equippedModules()) {
                modules.add(StringTag.valueOf(module));
            }
            entry.put("pickaxeModules", modules);
            CompoundTag upgrades = new CompoundTag();
            for (Map.Entry<String, Integer> up : profile.pickaxe().installedUpgrades().entrySet()) {
                upgrades.putInt(up.getKey(), up.getValue());
            }
            entry.put("pickaxeUpgrades", upgrades);
            // If allEnchantLevels is empty, this compound is empty and the next load calls
            // migrateGlobalEnchantsFromTools instead of restoring it.
            CompoundTag globalEnchantLevels = new CompoundTag();
            for (Map.Entry<String, Integer> enchantLevel : profile.pickaxe().allEnchantLevels().entrySet()) {
                globalEnchantLevels.putInt(enchantLevel.getKey(), enchantLevel.getValue());
            }
            entry.put("globalEnchantLevels", globalEnchantLevels);
            ListTag disabledGlobalEnchants = new ListTag();
            for (String enchantId : profile.pickaxe().disabledEnchants()) {
                disabledGlobalEnchants.add(StringTag.valueOf(enchantId));
            }
            entry.put("disabledGlobalEnchants", disabledGlobalEnchants);

            list.add(entry);
        }
        tag.put("players", list);
        return tag;
    }

    /**
     * No other method in this class calls setDirty. Callers must invoke this after changing
     * profiles so the storage treats the data as dirty and writes it on the next save.
     */
    public void markDirtyProfiles() {
        setDirty();
    }
}
