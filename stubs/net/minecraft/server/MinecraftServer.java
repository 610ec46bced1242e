// Stand-in for the Minecraft/Forge type net.minecraft.server.MinecraftServer, written from StageBox's calls.
package net.minecraft.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    // host: the registry lookup its levels hand out.
    public HolderLookup.Provider hostRegistries = HolderLookup.Provider.EMPTY;

    // host: an empty server; ServerLevel's constructor adds each level.
    public MinecraftServer() {
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    // host: called by ServerLevel's constructor.
    public void hostAddLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        ServerLevel overworld = levels.get(Level.OVERWORLD);
        return overworld != null ? overworld : levels.values().iterator().next();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public HolderLookup.Provider registryAccess() {
        return hostRegistries;
    }
}
