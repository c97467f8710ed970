// Stand-in for NeoForge's FMLCommonSetupEvent, fired on each mod bus after construction.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
	public void enqueueWork(Runnable work) {
		// Runs the work at once on the calling thread; NeoForge queues it for the main thread
		// after the event and returns a future.
		work.run();
	}
}
