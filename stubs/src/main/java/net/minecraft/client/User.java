// Stand-in for Minecraft's User: the signed-in account's name and profile id.
package net.minecraft.client;

import java.util.UUID;

public class User {
	private final String name;
	private final UUID profileId;

	public User(String name, UUID profileId) {
		this.name = name;
		this.profileId = profileId;
	}

	public String getName() {
		return name;
	}

	public UUID getProfileId() {
		return profileId;
	}
}
