// Stand-in for the Minecraft/Forge type net.minecraft.server.players.PlayerList, written from StageBox's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    // host: a player joins: a ServerPlayer in the server level and, if clientLevel is not null, its LocalPlayer twin
    // in the client level (same profile and UUID), linked both ways.
    public ServerPlayer hostPlaceNewPlayer(ServerLevel level, @Nullable ClientLevel clientLevel, GameProfile profile) {
        ServerPlayer player = new ServerPlayer(server, level, profile);
        players.add(player);
        level.hostAddPlayer(player);
        if (clientLevel != null) {
            LocalPlayer localPlayer = new LocalPlayer(clientLevel, profile);
            localPlayer.hostServerPlayer = player;
            player.hostClientPlayer = localPlayer;
            clientLevel.hostAddPlayer(localPlayer);
        }
        return player;
    }

    // host: a player leaves (its menu closes).
    public void hostRemove(ServerPlayer player) {
        player.doCloseContainer();
        players.remove(player);
        player.serverLevel().hostRemovePlayer(player);
        if (player.hostClientPlayer != null) {
            player.hostClientPlayer.clientLevel().hostRemovePlayer(player.hostClientPlayer);
        }
    }
}
