// Stand-in for the Minecraft/Forge type net.minecraft.server.level.ServerLevel, written from StageBox's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

// The server side. What changes here reaches the paired client level in sendChangesToClient().
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<BlockPos> changedStates = new LinkedHashSet<>();
    private final Set<BlockPos> blockUpdates = new LinkedHashSet<>();
    @Nullable
    private ClientLevel clientLevel;

    // host: a server level of the given dimension (Level.OVERWORLD for the usual one).
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        this.hostRegistries = server.registryAccess();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return Collections.unmodifiableList(players);
    }

    // host: used by PlayerList.hostPlaceNewPlayer / hostRemove.
    public void hostAddPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void hostRemovePlayer(ServerPlayer player) {
        players.remove(player);
    }

    // host: pairs this level with the client level that mirrors it; blocks already here are sent with the next changes.
    public void hostPairClient(ClientLevel clientLevel) {
        this.clientLevel = clientLevel;
        clientLevel.hostRegistries = registryAccess();
        clientLevel.hostSetGameTime(getGameTime());
        changedStates.addAll(hostBlockStates().keySet());
    }

    @Override
    protected void hostOnBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        changedStates.add(pos.immutable());
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos.immutable());
    }

    // host: the end of a server tick as the client sees it: changed block states (a new client block entity is
    // loaded with handleUpdateTag(getUpdateTag)), then for each sendBlockUpdated position the server block entity's
    // getUpdatePacket() -> the client block entity's onDataPacket, then each player's menu upkeep (stillValid,
    // data slots). The client level's own game time is kept by its tick().
    public void sendChangesToClient() {
        List<BlockPos> states = new ArrayList<>(changedStates);
        List<BlockPos> updates = new ArrayList<>(blockUpdates);
        changedStates.clear();
        blockUpdates.clear();
        if (clientLevel != null) {
            HolderLookup.Provider registries = registryAccess();
            for (BlockPos pos : states) {
                clientLevel.hostApplyServerState(pos, getBlockState(pos), getBlockEntity(pos), registries);
            }
            for (BlockPos pos : updates) {
                BlockEntity blockEntity = getBlockEntity(pos);
                if (blockEntity == null) {
                    continue;
                }
                Packet<?> packet = blockEntity.getUpdatePacket();
                if (packet instanceof ClientboundBlockEntityDataPacket dataPacket) {
                    clientLevel.hostHandleBlockEntityData(dataPacket, registries);
                }
            }
        }
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.hostTickMenu();
        }
    }
}
