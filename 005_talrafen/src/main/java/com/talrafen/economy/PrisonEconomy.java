/*
 * Adds to and takes from a profile's balance, refusing non-positive amounts and debits larger than
 * the balance.
 */
package com.talrafen.economy;

import com.talrafen.player.PrisonProfile;

public final class PrisonEconomy {
    public long credit(PrisonProfile profile, long amount) {
        if (amount <= 0) {
            return profile.balance();
        }
        // addExact throws on overflow before setBalance runs, so the balance stays unchanged.
        long next = Math.addExact(profile.balance(), amount);
        profile.setBalance(next);
        return next;
    }

    public boolean debit(PrisonProfile profile, long amount) {
        if (amount <= 0 || profile.balance() < amount) {
            return false;
        }
        profile.setBalance(profile.balance() - amount);
        return true;
    }
}
