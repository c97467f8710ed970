/*
 * Looks up and stores central exchange rules in the rule map of a shared MarketWorldState, keyed
 * by rule id. Lookups by item scan every rule and filter by item id, and optionally by direction,
 * so their cost grows with the number of rules.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeRule;

import java.util.Collection;
import java.util.List;

public final class CentralExchangeConfigRepository {
    private final MarketWorldState state;

    public CentralExchangeConfigRepository(MarketWorldState state) {
        this.state = state;
    }

    public Collection<CentralExchangeRule> findAll() {
        // Returns the live values view, so later saves show up in it and iteration follows the
        // order in which rule ids were first added.
        return state.exchangeRules().values();
    }

    public List<CentralExchangeRule> findByItemId(String itemId) {
        return state.exchangeRules().values().stream()
            .filter(rule -> rule.itemKey().itemId().equals(itemId))
            .toList();
    }

    public List<CentralExchangeRule> findByItemIdAndDirection(String itemId, CentralExchangeRule.Direction direction) {
        return state.exchangeRules().values().stream()
            .filter(rule -> rule.itemKey().itemId().equals(itemId) && rule.direction() == direction)
            .toList();
    }

    public void save(CentralExchangeRule rule) {
        // A rule whose id is already stored replaces the old one but keeps its original place in
        // iteration order.
        state.exchangeRules().put(rule.ruleId(), rule);
    }
}
