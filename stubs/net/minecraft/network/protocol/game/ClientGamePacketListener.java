// Stand-in for the Minecraft/Forge type net.minecraft.network.protocol.game.ClientGamePacketListener, written from StageBox's calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
