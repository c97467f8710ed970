package com.melvatra.mobfarm.config;

import com.google.gson.annotations.SerializedName;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class MobDropDefinition {
    public String item;
    public int min;
    public int max;
    /**
     * Defaults to 1 when the JSON omits weight; zero or negative values are raised to 1 on load.
     */
    public int weight = 1;

    /** When true, only effective if the farm has a fire source in the inclusive 3x3x3 area. */
    @SerializedName("if_on_fire")
    public boolean ifOnFire;

    public Item resolveItem() {
        if (item == null || item.isBlank()) {
            return null;
        }
        // tryParse yields null on a malformed id; an unknown but well-formed id yields the registry
        // default item.
        ResourceLocation id = ResourceLocation.tryParse(item);
        if (id == null) {
            return null;
        }
        return BuiltInRegistries.ITEM.get(id);
    }
}
