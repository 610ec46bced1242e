// Stand-in for the Minecraft/Forge type net.minecraft.server.MinecraftServer, written from StageBox's calls.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    // host: the registry lookup its levels hand out.
    public HolderLookup.Provider hostRegistries = HolderLookup.Provider.EMPTY;

    // host: an empty server.
    public MinecraftServer() {
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public HolderLookup.Provider registryAccess() {
        return hostRegistries;
    }
}
