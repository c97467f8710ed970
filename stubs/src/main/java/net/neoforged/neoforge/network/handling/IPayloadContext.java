// Stand-in for NeoForge's IPayloadContext: the receiving side's player and its work queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
	/** The server player who sent it (on the server), or the client's own player (on the client). */
	Player player();

	/** Runs the work on the receiving side's main thread: here at once, there is only one thread. */
	default CompletableFuture<Void> enqueueWork(Runnable work) {
		work.run();
		return CompletableFuture.completedFuture(null);
	}

	void reply(CustomPacketPayload payload);
}
