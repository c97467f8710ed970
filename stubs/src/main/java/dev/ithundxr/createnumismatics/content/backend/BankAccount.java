// Stand-in for Numismatics' BankAccount: a whole-Spur balance that cannot go below zero; marking it
// dirty, or a deduction, marks its bank for saving.
package dev.ithundxr.createnumismatics.content.backend;

public class BankAccount {
	public enum Type {
		PLAYER
	}

	private final GlobalBankManager bank;
	private int balance;

	BankAccount(GlobalBankManager bank, int balance) {
		this.bank = bank;
		this.balance = balance;
	}

	public synchronized int getBalance() {
		return balance;
	}

	public synchronized void deposit(int amount) {
		if (amount > 0) {
			balance = (int) Math.min(Integer.MAX_VALUE, (long) balance + amount);
		}
	}

	/** Takes the amount only when the balance covers it. */
	public synchronized boolean deduct(int amount) {
		if (amount < 0 || amount > balance) {
			return false;
		}
		balance -= amount;
		bank.markBankDirty();
		return true;
	}

	public void markDirty() {
		bank.markBankDirty();
	}
}
