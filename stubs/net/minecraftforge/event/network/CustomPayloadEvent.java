// Stand-in for the Minecraft/Forge type net.minecraftforge.event.network.CustomPayloadEvent, written from StageBox's calls.
package net.minecraftforge.event.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class CustomPayloadEvent extends Event {
    /** The context a packet handler gets: who sent it (server side) and the main-thread work queue. */
    public static class Context {
        private final ServerPlayer sender;

        // host: sender is the server player for client -> server packets, null on the client
        public Context(ServerPlayer sender, boolean clientSide) {
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** Delivery already happens on the main thread, so the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {
        }
    }
}
