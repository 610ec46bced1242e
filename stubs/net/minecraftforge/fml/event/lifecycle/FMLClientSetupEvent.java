// Stand-in for the Minecraft/Forge type net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent, written from StageBox's calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Runs the work at once on the calling (main) thread; an exception fails the setup. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Forge queues this work instead and runs it after the event's parallel dispatch.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
