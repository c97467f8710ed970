/*
 * Keeps four running totals: blocks mined, items sold, items voided and rank-ups. The record
 * methods add to them and the getters read them back.
 */
package com.talrafen.metrics;

/** Basic server-side metrics counters. */
public final class MetricsService {
    private long blocksMined;
    private long itemsSold;
    private long itemsVoided;
    private long rankUps;

    public void recordBlockMined(long count) {
        // Negative counts are clamped to 0, so a count of -5 leaves the total unchanged.
        blocksMined += Math.max(0, count);
    }

    public void recordSold(long count) {
        itemsSold += Math.max(0, count);
    }

    public void recordVoided(long count) {
        itemsVoided += Math.max(0, count);
    }

    public void recordRankUp() {
        rankUps += 1;
    }

    public long blocksMined() {
        return blocksMined;
    }

    public long itemsSold() {
        return itemsSold;
    }

    public long itemsVoided() {
        return itemsVoided;
    }

    public long rankUps() {
        return rankUps;
    }
}
