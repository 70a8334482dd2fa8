// Stand-in for NeoForge's IPayloadContext (host program, not rebuilt): the sending player and the server thread's queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /** Runs the task later on the server thread; the future completes when it has run. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
