/*
 * Keeps market orders in the shared MarketWorldState order map, keyed by order id. Lookups, saves
 * and removals go straight to that map, so every holder of the same state sees the changes. New
 * ids come from the state's own counter, not from the map.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.Order;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public final class OrderRepository {
    private final MarketWorldState state;

    public OrderRepository(MarketWorldState state) {
        this.state = state;
    }

    /**
     * Returns the map's values view, not a snapshot.
     */
    public Collection<Order> findAll() {
        return state.orders().values();
    }

    public Optional<Order> findById(long id) {
        return Optional.ofNullable(state.orders().get(id));
    }

    /**
     * An order whose id is already present replaces the stored one.
     */
    public void save(Order order) {
        state.orders().put(order.id(), order);
    }

    public void remove(long id) {
        state.orders().remove(id);
    }

    public long nextId() {
        return state.nextOrderId();
    }

    /**
     * Counts only this buyer's orders that are ACTIVE or PARTIAL. For example, one ACTIVE, one
     * PARTIAL and one in any other status gives 2.
     */
    public long countByBuyer(java.util.UUID buyerId) {
        return state.orders().values().stream()
            .filter(order -> order.buyerId().equals(buyerId)
                && (order.status() == Order.Status.ACTIVE || order.status() == Order.Status.PARTIAL))
            .count();
    }
}
