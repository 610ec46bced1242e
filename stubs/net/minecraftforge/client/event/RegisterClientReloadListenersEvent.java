// Stand-in for the Minecraft/Forge type net.minecraftforge.client.event.RegisterClientReloadListenersEvent, written from StageBox's calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus at client start; the host runs the listeners collected here. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    // host: the listeners in registration order
    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
