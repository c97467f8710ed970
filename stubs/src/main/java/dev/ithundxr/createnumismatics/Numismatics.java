// Stand-in for Create: Numismatics' mod class: only its global bank.
package dev.ithundxr.createnumismatics;

import dev.ithundxr.createnumismatics.content.backend.GlobalBankManager;

public final class Numismatics {
	public static final String MOD_ID = "numismatics";
	public static final GlobalBankManager BANK = new GlobalBankManager();

	private Numismatics() {
	}
}
