/*
 * Reads, writes and removes listings by id in the shared MarketWorldState, and draws new ids from
 * its listing counter.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.Listing;

import java.util.Collection;
import java.util.Optional;

public final class ListingRepository {
    private final MarketWorldState state;

    public ListingRepository(MarketWorldState state) {
        this.state = state;
    }

    public Collection<Listing> findAll() {
        return state.listings().values();
    }

    public Optional<Listing> findById(long id) {
        return Optional.ofNullable(state.listings().get(id));
    }

    public void save(Listing listing) {
        state.listings().put(listing.id(), listing);
    }

    public void remove(long id) {
        // Removing an id that is not present leaves the map unchanged.
        state.listings().remove(id);
    }

    public long nextId() {
        return state.nextListingId();
    }

    public long countBySeller(java.util.UUID sellerId) {
        // Scans every listing and counts only the seller's ACTIVE or PARTIAL ones. For a seller
        // with one ACTIVE listing, one PARTIAL listing and one listing in any other status, the
        // result is 2.
        return state.listings().values().stream()
            .filter(v -> v.sellerId().equals(sellerId))
            .filter(v -> v.status() == com.melvatra.createauctionhouse.market.domain.Listing.Status.ACTIVE ||
                         v.status() == com.melvatra.createauctionhouse.market.domain.Listing.Status.PARTIAL)
            .count();
    }
}
