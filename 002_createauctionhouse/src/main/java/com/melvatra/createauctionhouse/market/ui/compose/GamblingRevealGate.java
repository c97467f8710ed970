package com.melvatra.createauctionhouse.market.ui.compose;

/** Temporarily hides recent history and freezes the displayed balance while a reveal is in progress. */
public final class GamblingRevealGate {
	/**
	 * Zero means never armed; isActive requires a positive start time.
	 */
	private static long hideAtOrAfterMs = 0L;
	private static long revealUntilMs = 0L;
	private static boolean wasActive = false;
	/** Balance shown while the reveal is active; tracks the live value otherwise. */
	private static long frozenTrackedMills = Long.MIN_VALUE;

	private GamblingRevealGate() {
	}

	/**
	 * Re-arming while active keeps the original hide cutoff and only extends the end time, so
	 * overlapping reveals hide everything since the first one began.
	 */
	public static void arm(long durationMs) {
		long dur = Math.max(0L, durationMs);
		if (dur <= 0L)
			return;
		long now = System.currentTimeMillis();
		if (!isActive())
			hideAtOrAfterMs = now;
		// The extra 100 ms keeps the gate closed slightly past the stated duration.
		revealUntilMs = Math.max(revealUntilMs, now + dur + 100L);
	}

	public static boolean isActive() {
		return hideAtOrAfterMs > 0L && System.currentTimeMillis() < revealUntilMs;
	}

	/** Cutoff for hiding history entries while the reveal is active; 0 when inactive. */
	public static long historyHideCutoffMs() {
		return isActive() ? hideAtOrAfterMs : 0L;
	}

	/**
	 * Must be called every frame while inactive so the frozen value is the last live balance when
	 * a reveal starts; Long.MIN_VALUE marks no balance captured yet.
	 */
	public static long displayTrackedMills(long actualMills) {
		if (isActive()) {
			if (frozenTrackedMills == Long.MIN_VALUE)
				frozenTrackedMills = actualMills;
			return frozenTrackedMills;
		}
		frozenTrackedMills = actualMills;
		return actualMills;
	}

	/** True when the active state changed since the last poll. */
	public static boolean pollRevealRefreshNeeded() {
		boolean active = isActive();
		boolean needRefresh = wasActive != active;
		wasActive = active;
		return needRefresh;
	}

}
