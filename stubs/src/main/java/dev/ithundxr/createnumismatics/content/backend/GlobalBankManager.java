// Stand-in for Numismatics' GlobalBankManager: one account per owner, saved with the world (saved
// data "numismatics" of the overworld) and loaded from it when a server starts.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class GlobalBankManager {
	private final Map<UUID, BankAccount> accounts = new LinkedHashMap<>();
	private SavedData savedData;

	public synchronized BankAccount getOrCreateAccount(UUID id, BankAccount.Type type) {
		return accounts.computeIfAbsent(id, key -> new BankAccount(this, 0));
	}

	/** The accounts are written with the world at its next save. */
	public void markBankDirty() {
		if (savedData != null) {
			savedData.setDirty();
		}
	}

	/** The accounts become those saved in the server's world (none in a new world). */
	public synchronized void load(MinecraftServer server) {
		accounts.clear();
		savedData = server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, (tag, registries) -> {
			for (Tag entry : tag.getList("accounts", Tag.TAG_COMPOUND)) {
				CompoundTag account = (CompoundTag) entry;
				accounts.put(account.getUUID("id"), new BankAccount(this, account.getInt("balance")));
			}
			return new Data();
		}), "numismatics");
	}

	private final class Data extends SavedData {
		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			ListTag list = new ListTag();
			synchronized (GlobalBankManager.this) {
				accounts.forEach((id, account) -> {
					CompoundTag entry = new CompoundTag();
					entry.putUUID("id", id);
					entry.putInt("balance", account.getBalance());
					list.add(entry);
				});
			}
			tag.put("accounts", list);
			return tag;
		}
	}
}
