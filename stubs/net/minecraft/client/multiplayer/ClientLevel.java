// Stand-in for the Minecraft/Forge type net.minecraft.client.multiplayer.ClientLevel, written from StageBox's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

// The client side: mirrors a ServerLevel (ServerLevel.hostPairClient), holds client players and client-only entities.
public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    // host: the connection handed to onDataPacket.
    public final Connection hostConnection = new Connection();
    // host: particles added with addParticle (vanilla particles; the mod's own go through the ParticleEngine).
    public final List<AddedParticle> hostAddedParticles = new ArrayList<>();

    // host: a client level of the given dimension.
    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return Collections.unmodifiableList(players);
    }

    public void hostAddPlayer(AbstractClientPlayer player) {
        players.add(player);
    }

    public void hostRemovePlayer(AbstractClientPlayer player) {
        players.remove(player);
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    @Override
    public List<Entity> hostEntities() {
        List<Entity> all = new ArrayList<>(players);
        all.addAll(entities);
        return all;
    }

    // host: one client tick: entities remember their previous position, game time + 1, client tickers run.
    @Override
    public void tick() {
        for (Entity entity : hostEntities()) {
            entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
        super.tick();
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        if (hostAddedParticles.size() < 10_000) {
            hostAddedParticles.add(new AddedParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed));
        }
    }

    // host: a server block state arrives; a block entity the block makes here is loaded from the server's update tag.
    public void hostApplyServerState(BlockPos pos, BlockState state, @Nullable BlockEntity serverBlockEntity,
            HolderLookup.Provider registries) {
        BlockEntity before = getBlockEntity(pos);
        if (getBlockState(pos) != state) {
            setBlock(pos, state, Block.UPDATE_ALL);
        }
        BlockEntity after = getBlockEntity(pos);
        if (serverBlockEntity != null && after != null && after != before) {
            after.handleUpdateTag(serverBlockEntity.getUpdateTag(registries), registries);
        }
    }

    // host: a block entity data packet arrives.
    public void hostHandleBlockEntityData(ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        BlockEntity blockEntity = getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType()) {
            blockEntity.onDataPacket(hostConnection, packet, registries);
        }
    }

    // host: one addParticle call.
    public record AddedParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }
}
