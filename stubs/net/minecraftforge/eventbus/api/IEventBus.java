// Stand-in for the Minecraft/Forge type net.minecraftforge.eventbus.api.IEventBus, written from StageBox's calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Listener whose event type comes from its own parameter (method reference or lambda). */
    <T extends Event> void addListener(Consumer<T> listener);

    /** host: listener with an explicit event type. */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Object: its non-static @SubscribeEvent methods; Class: its static @SubscribeEvent methods. */
    void register(Object target);

    /** Calls every listener taking this event's type, in registration order. Returns false (nothing is cancelled). */
    boolean post(Event event);
}
