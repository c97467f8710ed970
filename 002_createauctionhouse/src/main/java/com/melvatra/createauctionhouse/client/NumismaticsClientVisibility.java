/*
 * Holds the client's physical-currency visibility flag, enabled until a market state sync changes
 * it. The field is volatile, so a write on one thread is seen by readers on other threads.
 */
package com.melvatra.createauctionhouse.client;

public final class NumismaticsClientVisibility {
    private static volatile boolean physicalCurrencyEnabled = true;

    private NumismaticsClientVisibility() {
    }

    public static boolean physicalCurrencyEnabled() {
        return physicalCurrencyEnabled;
    }

    public static void setPhysicalCurrencyEnabled(boolean enabled) {
        physicalCurrencyEnabled = enabled;
    }
}
