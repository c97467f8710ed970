package com.melvatra.createauctionhouse.market.service;

/** Shared timing constants for exchange automation. */
public final class MarketScheduleIntervals {
    /** Length of one exchange batch interval in milliseconds. */
    public static final long EXCHANGE_BATCH_MS = 60_000L;

    /** Playtime seconds that make up one batch. */
    public static final long PTR_PLAYTIME_SECONDS_PER_BATCH = 60L;

    private MarketScheduleIntervals() {
    }
}
