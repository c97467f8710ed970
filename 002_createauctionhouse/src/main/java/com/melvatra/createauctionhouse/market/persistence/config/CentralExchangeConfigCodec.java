/*
 * Declares only a private constructor, so it has no instances and offers no codec methods.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

public final class CentralExchangeConfigCodec {
    private CentralExchangeConfigCodec() {
    }
}
