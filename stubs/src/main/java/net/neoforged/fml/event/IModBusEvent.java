// Stand-in for NeoForge's IModBusEvent: events fired on each mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
