// Stand-in for the Minecraft/Forge type net.minecraftforge.event.server.ServerStartingEvent, written from StageBox's calls.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStartingEvent extends Event {
}
