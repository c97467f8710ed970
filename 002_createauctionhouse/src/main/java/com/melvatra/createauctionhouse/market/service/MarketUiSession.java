/*
 * Distinguishes the two kinds of market UI session, player and admin.
 */
package com.melvatra.createauctionhouse.market.service;

public enum MarketUiSession {
    PLAYER,
    ADMIN
}
