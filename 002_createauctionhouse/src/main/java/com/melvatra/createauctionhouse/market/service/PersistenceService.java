/*
 * Wraps the server's market saved data, exposing its world state and marking both that state and
 * the saved data dirty so changes get saved.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.persistence.MarketSavedData;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import net.minecraft.server.MinecraftServer;

public final class PersistenceService {
    private final MinecraftServer server;
    private final MarketSavedData savedData;
    public PersistenceService(MinecraftServer server) { this.server = server; this.savedData = MarketSavedData.get(server); }
    public MarketWorldState state() { return savedData.state(); }
    public void markDirty() { savedData.state().setDirty(true); savedData.setDirty(); }
    public MinecraftServer server() { return server; }
}
