/*
 * Lists the schema versions of stored market data, each pairing a constant with its integer
 * number; only V1 exists.
 */
package com.melvatra.createauctionhouse.market.persistence;

public enum MarketSchemaVersion {
    V1(1);

    private final int version;

    MarketSchemaVersion(int version) {
        this.version = version;
    }

    public int version() {
        return version;
    }
}
