// Stand-in for NeoForge's EventPriority: listener order, highest first.
package net.neoforged.bus.api;

public enum EventPriority {
	HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
