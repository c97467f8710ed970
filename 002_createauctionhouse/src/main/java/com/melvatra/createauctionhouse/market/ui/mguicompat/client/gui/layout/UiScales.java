package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

/**
 * Canonical {@link UiScale} compositions. The user-delta layer is applied on top of a base scale via
 * {@link #clientWithStoredUserDelta(UiScale)}.
 */
public final class UiScales {

	private UiScales() {
	}

	/**
	 * Build a {@link UiScale} that wraps {@code base} with a user delta. No storage backend is wired,
	 * so the delta is always zero.
	 */
	public static UiScale clientWithStoredUserDelta(UiScale base) {
		// The supplier is read on every resolve, so a live delta source would take effect without
		// rebuilding.
		return UiScale.withUserDelta(base, UiScales::userDeltaOrZero);
	}

	/**
	 * Fixed zero, so the wrapper resolves to exactly the base scale.
	 */
	private static double userDeltaOrZero() {
		return 0.0;
	}
}
