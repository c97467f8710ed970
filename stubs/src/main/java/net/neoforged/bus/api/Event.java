// Stand-in for NeoForge's bus Event: the base of every event, holding the cancelled flag.
package net.neoforged.bus.api;

public abstract class Event {
	boolean canceled;
}
