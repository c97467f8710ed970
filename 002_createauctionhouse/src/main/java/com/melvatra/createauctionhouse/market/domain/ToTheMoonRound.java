/*
 * Holds the state of one crash-style multiplier round that cycles WAITING, FLYING, CRASHED and
 * back to WAITING, with every transition driven by callers passing timestamps in milliseconds. A
 * caller opens a flight with beginFlight, raises the multiplier with stepMultiplier on its own
 * schedule, and ends it with crash, which records the final value and empties seats and queue;
 * clearFinished then returns to waiting and moves any queued players into seats. The seat and
 * queue maps are returned directly, so callers change them in place and insertion order is kept.
 * liveClientMultiplier repeats the same stepping from an NBT snapshot for smooth display.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Server-authoritative To The Moon round: intermission, flight, bets, queue, and crash.
 */
public final class ToTheMoonRound {

    public static final double DEFAULT_START_MULTIPLIER = 0.5D;
    public static final double MAX_MULTIPLIER = 10.0D;
    public static final long INTERMISSION_MS = 15000L;

    public static final int RECENT_CRASH_LIMIT = 5;

    public enum Phase {
        WAITING,
        FLYING,
        CRASHED
    }

    private Phase phase = Phase.WAITING;
    private double multiplier;
    private long launchAtMs; // waiting phase: next flight start; crashed phase: post-crash intermission until next waiting
    private long crashAtMs;
    private long flightStartedMs;
    private long lastStepAtMs;

    /**
     * One player's bet; the cash-out fields are mutable and are not set anywhere in this class.
     */
    public static final class Seat {
        public final UUID playerId;
        public final String playerName;
        public final long betMills;
        public boolean cashedOut;
        public double cashoutMultiplier;
        public long cashoutAtMs;

        public Seat(UUID playerId, String playerName, long betMills) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.betMills = betMills;
        }
    }

    /**
     * Keyed by player id, so one seat per player; LinkedHashMap keeps join order.
     */
    private final Map<UUID, Seat> seats = new LinkedHashMap<>();
    /**
     * Entries wait here until clearFinished moves them into seats.
     */
    private final Map<UUID, Seat> queue = new LinkedHashMap<>();
    /**
     * Newest crash first, trimmed to RECENT_CRASH_LIMIT entries.
     */
    private final Deque<Double> recentCrashMultipliers = new ArrayDeque<>();

    public Phase phase() {
        return phase;
    }

    public double multiplier() {
        return multiplier;
    }

    public long launchAtMs() {
        return launchAtMs;
    }

    public void setLaunchAtMs(long launchAtMs) {
        this.launchAtMs = launchAtMs;
    }

    public long crashAtMs() {
        return crashAtMs;
    }

    public long flightStartedMs() {
        return flightStartedMs;
    }

    /** Server timestamp of last multiplier step. */
    public long lastStepAtMs() {
        return lastStepAtMs;
    }

    public Map<UUID, Seat> seats() {
        return seats;
    }

    public Map<UUID, Seat> queue() {
        return queue;
    }

    public boolean hasSeats() {
        return !seats.isEmpty();
    }

    public java.util.Collection<Seat> seatList() {
        return seats.values();
    }

    public java.util.List<Double> recentCrashMultipliers() {
        // Copies the history so callers cannot change it; order is newest first.
        return java.util.List.copyOf(recentCrashMultipliers);
    }

    public void ensureLoop(long nowMs) {
        if (phase == Phase.FLYING) {
            return;
        }
        // Resets when no launch time is set (zero or negative) or a waiting launch time is over 30
        // s old; for example, launchAtMs 1000 at now 40000 gives 1000 <= 10000, so the next launch
        // becomes 55000. A CRASHED round with a positive launch time is left unchanged.
        if (launchAtMs <= 0 || (phase == Phase.WAITING && launchAtMs <= nowMs - 30_000L)) {
            phase = Phase.WAITING;
            launchAtMs = nowMs + INTERMISSION_MS;
            multiplier = 0.0D;
            crashAtMs = 0L;
            flightStartedMs = 0L;
            lastStepAtMs = 0L;
        }
    }

    public void beginWaiting(long launchAtMs) {
        phase = Phase.WAITING;
        this.launchAtMs = launchAtMs;
        multiplier = 0.0D;
        crashAtMs = 0L;
        flightStartedMs = 0L;
        lastStepAtMs = 0L;
    }

    public void beginFlight(long nowMs) {
        beginFlight(nowMs, DEFAULT_START_MULTIPLIER);
    }

    public void beginFlight(long nowMs, double startMultiplier) {
        phase = Phase.FLYING;
        double start = Math.max(0.1D, startMultiplier);
        // Floors the start at 0.1, then rounds to one decimal: 0.47 becomes 0.5, and 0.02 becomes
        // 0.1.
        multiplier = Math.round(start * 10.0D) / 10.0D;
        flightStartedMs = nowMs;
        lastStepAtMs = nowMs;
        crashAtMs = 0L;
    }

    public void stepMultiplier(long newLastStepAtMs) {
        stepMultiplier(newLastStepAtMs, MAX_MULTIPLIER, ToTheMoonStepMode.LIN, 0.1D);
    }

    public void stepMultiplier(long newLastStepAtMs, double maxMultiplier) {
        stepMultiplier(newLastStepAtMs, maxMultiplier, ToTheMoonStepMode.LIN, 0.1D);
    }

    public void stepMultiplier(long newLastStepAtMs, double maxMultiplier, ToTheMoonStepMode mode, double stepValue) {
        // The cap is never below the current value, so a step never lowers the multiplier even if
        // maxMultiplier is now smaller than it.
        double cap = Math.max(multiplier, maxMultiplier);
        double next = nextMultiplier(multiplier, mode, stepValue);
        if (next > cap) {
            next = cap;
        }
        multiplier = next;
        lastStepAtMs = newLastStepAtMs;
    }

    public static double nextMultiplier(double current, ToTheMoonStepMode mode, double stepValue) {
        // A null mode is clamped as LIN and also takes the addition branch below. With LIN 0.1,
        // 0.5 becomes 0.6; with EXPO 1.1, 0.5 becomes 0.55, rounded to three decimals.
        double value = GamblingSettings.clampStepValue(mode == null ? ToTheMoonStepMode.LIN : mode, stepValue);
        double next;
        if (mode == ToTheMoonStepMode.EXPO) {
            next = Math.max(0.0D, current) * value;
        } else {
            next = Math.max(0.0D, current) + value;
        }
        return Math.round(next * 1000.0D) / 1000.0D;
    }

    public static double multiplierAfterSteps(double start, int steps, ToTheMoonStepMode mode, double stepValue, double maxMultiplier) {
        double m = Math.max(0.1D, start);
        double cap = Math.max(m, maxMultiplier);
        ToTheMoonStepMode useMode = mode == null ? ToTheMoonStepMode.LIN : mode;
        // A negative step count runs no iterations, and the loop stops early once the cap is
        // reached.
        for (int i = 0; i < Math.max(0, steps); i++) {
            m = nextMultiplier(m, useMode, stepValue);
            if (m >= cap) {
                return cap;
            }
        }
        return Math.min(cap, m);
    }

    /**
     * Client-side visual multiplier — mirrors server stepping with smooth sub-step extrapolation.
     */
    public static double liveClientMultiplier(CompoundTag moon, long serverNowMs) {
        if (moon == null || moon.isEmpty()) {
            return DEFAULT_START_MULTIPLIER;
        }
        // CompoundTag getters give 0 or an empty string for missing keys, so a snapshot without a
        // phase is treated as not flying.
        double mult = moon.getDouble("multiplier");
        String phaseName = moon.getString("phase");
        if (!"FLYING".equals(phaseName)) {
            return mult;
        }
        long flightStarted = moon.getLong("flight_started_ms");
        if (flightStarted <= 0L) {
            return mult;
        }
        double maxMult = moon.contains("max_multiplier")
                ? moon.getDouble("max_multiplier")
                : MAX_MULTIPLIER;
        // The maximum is at least 1 and the step interval at least 100 ms, defaulting to 250 ms.
        maxMult = Math.max(1.0D, maxMult);
        long stepMs = moon.contains("step_interval_ms")
                ? Math.max(100L, moon.getLong("step_interval_ms"))
                : 250L;
        double start = moon.contains("start_multiplier")
                ? moon.getDouble("start_multiplier")
                : DEFAULT_START_MULTIPLIER;
        ToTheMoonStepMode mode = ToTheMoonStepMode.fromString(moon.getString("step_mode"));
        double stepValue = moon.contains("step_value")
                ? moon.getDouble("step_value")
                : (mode == ToTheMoonStepMode.EXPO ? 1.1D : 0.1D);
        // Smoothstep between two whole steps: with 250 ms steps and 625 ms elapsed, stepsExact is
        // 2.5 and t is 0.5. With LIN 0.1 from 0.5, m0 is 0.7 and m1 is 0.8, giving 0.75.
        double stepsExact = Math.max(0.0D, (serverNowMs - flightStarted) / (double) stepMs);
        int stepsFloor = (int) Math.floor(stepsExact);
        double frac = stepsExact - stepsFloor;
        double t = frac * frac * (3.0D - 2.0D * frac);
        double m0 = multiplierAfterSteps(start, stepsFloor, mode, stepValue, maxMult);
        double m1 = multiplierAfterSteps(start, stepsFloor + 1, mode, stepValue, maxMult);
        double extrapolated = m0 + (m1 - m0) * t;
        // Never shows less than the server's reported multiplier or more than the cap.
        return Math.min(maxMult, Math.max(mult, extrapolated));
    }

    public void crash(long nowMs) {
        crash(nowMs, INTERMISSION_MS);
    }

    public void crash(long nowMs, long intermissionMs) {
        phase = Phase.CRASHED;
        crashAtMs = nowMs;
        // The intermission lasts at least one second.
        launchAtMs = nowMs + Math.max(1000L, intermissionMs);
        // Records the multiplier reached at the moment of the crash.
        pushRecentCrash(multiplier);
        // Both seated and queued entries are dropped, so after a crash clearFinished has nothing
        // to promote unless the queue is filled again first.
        seats.clear();
        queue.clear();
    }

    private void pushRecentCrash(double mult) {
        recentCrashMultipliers.addFirst(mult);
        while (recentCrashMultipliers.size() > RECENT_CRASH_LIMIT) {
            recentCrashMultipliers.removeLast();
        }
    }

    public void clearFinished(long nextLaunchAtMs) {
        phase = Phase.WAITING;
        multiplier = 0.0D;
        launchAtMs = nextLaunchAtMs;
        crashAtMs = 0L;
        flightStartedMs = 0L;
        lastStepAtMs = 0L;
        // An empty queue leaves the current seats untouched instead of clearing them.
        if (!queue.isEmpty()) {
            seats.clear();
            seats.putAll(queue);
            queue.clear();
        }
    }

    public void restoreFrom(Phase phase, double multiplier, long launchAtMs, long crashAtMs, long flightStartedMs,
            long lastStepAtMs, Map<UUID, Seat> seats, Map<UUID, Seat> queue, java.util.List<Double> recentCrashes) {
        // A null phase falls back to WAITING; timestamps and multiplier are taken as given without
        // checks.
        this.phase = phase == null ? Phase.WAITING : phase;
        this.multiplier = multiplier;
        this.launchAtMs = launchAtMs;
        this.crashAtMs = crashAtMs;
        this.flightStartedMs = flightStartedMs;
        this.lastStepAtMs = lastStepAtMs;
        this.seats.clear();
        if (seats != null) {
            this.seats.putAll(seats);
        }
        this.queue.clear();
        if (queue != null) {
            this.queue.putAll(queue);
        }
        this.recentCrashMultipliers.clear();
        if (recentCrashes != null) {
            for (Double m : recentCrashes) {
                // Skips null and non-positive values and keeps the given order, so trimming from
                // the end keeps the first five.
                if (m != null && m > 0.0D) {
                    this.recentCrashMultipliers.addLast(m);
                }
            }
            while (this.recentCrashMultipliers.size() > RECENT_CRASH_LIMIT) {
                this.recentCrashMultipliers.removeLast();
            }
        }
    }
}
