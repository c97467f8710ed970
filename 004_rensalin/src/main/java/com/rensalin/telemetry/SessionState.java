/*
 * Mutable per-player login record. It holds the fixed join identity and counts, plus the dimension
 * and start times of the segment currently being timed. The constructor starts that segment at the
 * join time.
 */
package com.rensalin.telemetry;

import java.time.Instant;
import java.util.UUID;

/** Per-player join context for join-time-aware session duration (nanoseconds). */
public final class SessionState {
    public final UUID sessionId;
    public final Instant joinInstant;
    public final long joinNano;
    public final int joinTimeConcurrencyPeers;
    public final int onlineTotalAtJoin;
    /**
     * An empty key means no dimension is known; such segments are never recorded as
     * dimension_time.
     */
    public String currentDimensionKey = "";
    public Instant dimensionSegmentStartInstant = Instant.EPOCH;
    public long dimensionSegmentStartNano;

    public SessionState(UUID sessionId, Instant joinInstant, long joinNano, int joinTimeConcurrencyPeers, int onlineTotalAtJoin) {
        this.sessionId = sessionId;
        this.joinInstant = joinInstant;
        this.joinNano = joinNano;
        this.joinTimeConcurrencyPeers = joinTimeConcurrencyPeers;
        this.onlineTotalAtJoin = onlineTotalAtJoin;
        this.dimensionSegmentStartNano = joinNano;
        this.dimensionSegmentStartInstant = joinInstant;
    }
}
