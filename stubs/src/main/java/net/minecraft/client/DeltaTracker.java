// Stand-in for Minecraft's DeltaTracker: frame timing; the stand-in client renders whole ticks.
package net.minecraft.client;

public interface DeltaTracker {
	/**
	 * ZERO gives 1 here; the game's gives 0.
	 */
	DeltaTracker ZERO = new DeltaTracker() {
	};

	default float getRealtimeDeltaTicks() {
		return 1.0f;
	}
}
