// Stand-in for Numismatics' GlobalBankManager: one account per owner, kept in memory.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GlobalBankManager {
	private final Map<UUID, BankAccount> accounts = new LinkedHashMap<>();

	public synchronized BankAccount getOrCreateAccount(UUID id, BankAccount.Type type) {
		return accounts.computeIfAbsent(id, key -> new BankAccount());
	}

	public void markBankDirty() {
	}
}
