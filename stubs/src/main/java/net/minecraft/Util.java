// Stand-in for Minecraft's Util: the game's clock (a time source the host may replace).
package net.minecraft;

import java.util.function.LongSupplier;

public final class Util {
	/** Nanoseconds of the game's clock; the real clock unless the host sets another. */
	public static LongSupplier timeSource = System::nanoTime;

	private Util() {
	}

	public static long getNanos() {
		return timeSource.getAsLong();
	}

	public static long getMillis() {
		return getNanos() / 1_000_000L;
	}
}
