// Stand-in for the Minecraft/Forge type net.minecraftforge.eventbus.api.Event, written from StageBox's calls.
package net.minecraftforge.eventbus.api;

public class Event {
}
