/*
 * Identifies a tradeable item by id, match mode and component fingerprint.
 */
package com.melvatra.createauctionhouse.market.domain;

public record MarketItemKey(String itemId, String matchMode, String componentFingerprint) {
}
