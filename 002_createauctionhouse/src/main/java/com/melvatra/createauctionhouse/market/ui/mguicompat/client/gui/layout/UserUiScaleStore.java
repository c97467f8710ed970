package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

/**
 * Minimal contract for a source of a user-adjustable UI scale delta.
 * <p>
 * Consumers bridge this to their own persistence mechanism so
 * {@link UiScales#clientWithStoredUserDelta(UiScale)} can remain mod-agnostic.
 */
public interface UserUiScaleStore {
	/**
	 * Return the currently persisted user delta in {@code [-0.5, 0.5]}. Implementations should
	 * clamp and snap to 0.1 steps before returning.
	 */
	float getUserScaleDelta();

	/**
	 * Set the persisted user delta. Callers typically pass values that have already been snapped via
	 * {@link UiScale#snapUserDelta(float)}; implementations must be resilient to more granular input.
	 */
	void setUserScaleDelta(float delta);

	/**
	 * Default no-op store used when no backend has been wired. Returns {@code 0} from
	 * {@link #getUserScaleDelta()} and treats {@link #setUserScaleDelta(float)} as a no-op.
	 */
	UserUiScaleStore CLIENT_CONFIG = new UserUiScaleStore() {
		// Reads are always 0 and writes are discarded.
		@Override
		public float getUserScaleDelta() {
			return 0;
		}

		@Override
		public void setUserScaleDelta(float delta) {
		}
	};
}
