/*
 * Has only a private constructor, so it offers nothing to call.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

public final class CentralExchangeSnapshotCodec {
    private CentralExchangeSnapshotCodec() {}
}
