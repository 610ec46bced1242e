// Stand-in for the Minecraft/Forge type net.minecraft.client.multiplayer.ClientPacketListener, written from StageBox's calls.
package net.minecraft.client.multiplayer;

// Only its presence is read (Minecraft.getConnection() != null means connected to a server).
public class ClientPacketListener {
}
