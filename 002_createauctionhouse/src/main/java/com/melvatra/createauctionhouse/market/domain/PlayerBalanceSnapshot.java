/*
 * Balance in mills captured at a millisecond timestamp.
 */
package com.melvatra.createauctionhouse.market.domain;

public record PlayerBalanceSnapshot(long balanceMills, long atMs) {
}
