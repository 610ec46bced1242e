// Stand-in for the Minecraft/Forge type net.minecraft.network.protocol.Packet, written from StageBox's calls.
package net.minecraft.network.protocol;

// A packet for a listener of type T; the stand-in delivers vanilla packets directly (see ServerLevel.sendChangesToClient).
public interface Packet<T> {
}
