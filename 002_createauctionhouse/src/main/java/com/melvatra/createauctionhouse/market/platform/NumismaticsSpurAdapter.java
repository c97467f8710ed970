/*
 * Implements SpurAdapter on top of the Numismatics bank, creating a player account on first
 * access. Every call first checks that the numismatics mod is loaded; if not, it reports zero or
 * failure.
 */
package com.melvatra.createauctionhouse.market.platform;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

public final class NumismaticsSpurAdapter implements SpurAdapter {
    @Override
    public boolean available() {
        return ModList.get().isLoaded("numismatics");
    }

    @Override
    public long balance(MinecraftServer server, UUID playerId) {
        return !available() ? 0L : account(playerId).getBalance();
    }

    @Override
    public boolean withdraw(MinecraftServer server, UUID playerId, long amount, String reason) {
        // Amounts must fit in an int because the bank takes int values; the withdrawal succeeds
        // only if deduct does.
        return available()
                && amount >= 0
                && amount <= Integer.MAX_VALUE
                && account(playerId).deduct((int) amount);
    }

    @Override
    public boolean deposit(MinecraftServer server, UUID playerId, long amount, String reason) {
        if (!available() || amount < 0 || amount > Integer.MAX_VALUE) {
            return false;
        }
        // After the deposit, both the account and the bank are marked dirty so that the change is
        // saved.
        BankAccount account = account(playerId);
        account.deposit((int) amount);
        account.markDirty();
        Numismatics.BANK.markBankDirty();
        return true;
    }

    private static BankAccount account(UUID playerId) {
        return Numismatics.BANK.getOrCreateAccount(playerId, BankAccount.Type.PLAYER);
    }
}
