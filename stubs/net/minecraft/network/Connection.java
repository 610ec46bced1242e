// Stand-in for the Minecraft/Forge type net.minecraft.network.Connection, written from StageBox's calls.
package net.minecraft.network;

// The client's connection; the stand-in only hands it to onDataPacket.
public class Connection {
    // host: a local connection.
    public Connection() {
    }
}
