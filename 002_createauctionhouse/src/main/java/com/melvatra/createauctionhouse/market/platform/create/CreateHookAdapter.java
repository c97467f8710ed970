/*
 * Reports which Create integration hooks are active, deriving each capability flag from whether
 * the mod list currently reports Create as loaded, and packs the flags plus a summary sentence
 * into an ordered diagnostics map.
 */
package com.melvatra.createauctionhouse.market.platform.create;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * Thin adapter for optional Create compatibility.
 * The module must remain loadable when Create is absent.
 */
public final class CreateHookAdapter {
    /**
     * Queried fresh on every call with no cached field, so each capability method and the summary
     * reflect the mod list at the moment they run.
     */
    public boolean detectCreateLoaded() {
        return ModList.get().isLoaded("create");
    }

    public boolean isCreateAvailable() {
        return detectCreateLoaded();
    }

    public boolean canReadCreateKinetics() {
        // Enabled whenever Create is loaded.
        return detectCreateLoaded();
    }

    public boolean canModifyCreateFuelConsumption() {
        // Not supported.
        return false;
    }

    public boolean canTrackPlayerPlacedCreateBlocks() {
        // Not supported.
        return false;
    }

    public boolean canConnectExchangeNodeFluids() {
        // Enabled whenever Create is loaded.
        return detectCreateLoaded();
    }

    /**
     * Three possible outcomes, checked in order: not loaded, loaded without kinetics or fluid
     * hooks, or loaded with the hooks.
     */
    public String getSupportedHookSummary() {
        if (!detectCreateLoaded()) return "Create not loaded.";
        if (!canReadCreateKinetics() && !canConnectExchangeNodeFluids()) {
            return "Create loaded; machine hooks not installed.";
        }
        return "Create loaded: exchange node fluid (top) and SU kinetics bridges.";
    }

    /**
     * LinkedHashMap keeps insertion order, so keys come out as put here with SUMMARY last, and
     * flag values are the strings "true" or "false".
     */
    public Map<String, String> diagnostics() {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("CREATE_LOADED", String.valueOf(detectCreateLoaded()));
        out.put("KINETICS_READ", String.valueOf(canReadCreateKinetics()));
        out.put("FUEL_CONSUMPTION", String.valueOf(canModifyCreateFuelConsumption()));
        out.put("PLAYER_BLOCKS", String.valueOf(canTrackPlayerPlacedCreateBlocks()));
        out.put("EXCHANGE_NODE_FLUID", String.valueOf(canConnectExchangeNodeFluids()));
        out.put("SUMMARY", getSupportedHookSummary());
        return out;
    }
}
