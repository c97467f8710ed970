package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import com.melvatra.moderngui.ModernGuiMod;

/**
 * Soft descriptor policy check for screens: screens outside the demo and auction
 * house packages are only reported at debug level.
 */
public final class DescriptorPolicy {
	/**
	 * Warnings are on unless the system property moderngui.descriptor.enforce.silent is true.
	 */
	private static final boolean WARN = !Boolean.getBoolean("moderngui.descriptor.enforce.silent");

	private DescriptorPolicy() {
	}

	/**
	 * Never throws; screens outside the demo and auction house packages only get a debug log, and
	 * matching screens pass with no action.
	 */
	public static void assertProductionScreen(Class<?> screenClass) {
		String pkg = screenClass.getPackageName();
		if (!pkg.contains(".framework.demo.")
				&& !pkg.contains(".framework.demo.harness.")
				&& !pkg.contains(".createauctionhouse.")) {
			if (WARN) {
				ModernGuiMod.LOGGER.debug("Descriptor policy skipped for {}", screenClass.getSimpleName());
			}
			return;
		}
	}
}
