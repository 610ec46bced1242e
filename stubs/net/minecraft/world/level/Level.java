// Stand-in for the Minecraft/Forge type net.minecraft.world.level.Level, written from StageBox's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

// Block states (air where nothing is stored), block entities and their tickers, game time.
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, TickingBlockEntity> tickers = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    // host: positions with |x| and |z| up to this radius count as loaded chunks.
    public int hostLoadedRadius = 4096;
    // host: build height range [hostMinY, hostMaxY).
    public int hostMinY = -64;
    public int hostMaxY = 320;
    // host: the registry lookup handed to saving/loading (V's empty provider by default).
    public HolderLookup.Provider hostRegistries = HolderLookup.Provider.EMPTY;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public HolderLookup.Provider registryAccess() {
        return hostRegistries;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public abstract List<? extends Player> players();

    // host: every entity of the level (players and others), for collision tests.
    public List<Entity> hostEntities() {
        return new ArrayList<>(players());
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return Math.abs(pos.getX()) <= hostLoadedRadius && Math.abs(pos.getZ()) <= hostLoadedRadius;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < hostMinY || pos.getY() >= hostMaxY;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Positions outside the build height give plain air here, where Minecraft gives void air.
        BlockState state = blockStates.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    // Stores the state, then old onRemove, new onPlace, then a new block entity (onLoad) when the block changed.
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // recursionLeft is unused and no neighbour or shape updates follow a change, unlike
        // Minecraft. The flags only decide the piston flag and sendBlockUpdated.
        if (isOutsideBuildHeight(pos) || !hasChunkAt(pos)) {
            return false;
        }
        pos = pos.immutable();
        BlockState oldState = getBlockState(pos);
        if (oldState == state) {
            return false;
        }
        if (state.isAir()) {
            blockStates.remove(pos);
        } else {
            blockStates.put(pos, state);
        }
        boolean blockChanged = !oldState.is(state.getBlock());
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        // onRemove and onPlace run on client levels too here. Minecraft's chunk calls them only on
        // the server side.
        oldState.onRemove(this, pos, state, moving);
        if (blockChanged && blockEntities.containsKey(pos)) {
            removeBlockEntity(pos);
        }
        if (getBlockState(pos) != state) {
            return true; // onRemove replaced the block itself
        }
        state.onPlace(this, pos, oldState, moving);
        if (getBlockState(pos) == state && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    setBlockEntity(created);
                }
            } else {
                existing.setBlockState(state);
                updateTicker(existing);
            }
        }
        hostOnBlockChanged(pos, oldState, state);
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, oldState, state, flags);
        }
        return true;
    }

    // host: called after every stored state change (the server level remembers it for the client).
    protected void hostOnBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air, where Minecraft puts the block form of any fluid at the position.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    // No item drops in the stand-in.
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // dropBlock and entity are ignored and no break effect plays, unlike Minecraft, which
        // shows the break particles and sound.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos, blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
        blockEntity.setBlockState(getBlockState(pos));
        updateTicker(blockEntity);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        tickers.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    // host: a chunk unload and reload of one block entity: saveWithoutMetadata, onChunkUnloaded + setRemoved, then a
    // new block entity from the block, loadWithComponents (before it has a level, as on chunk load), added (onLoad).
    @Nullable
    public BlockEntity hostReloadBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.get(pos);
        BlockState state = getBlockState(pos);
        if (old == null || !(state.getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        var tag = old.saveWithoutMetadata(registryAccess());
        old.onChunkUnloaded();
        removeBlockEntity(pos);
        BlockEntity loaded = entityBlock.newBlockEntity(pos.immutable(), state);
        if (loaded != null) {
            loaded.loadWithComponents(tag, registryAccess());
            setBlockEntity(loaded);
        }
        return loaded;
    }

    // host: unloading the level: every block entity gets onChunkUnloaded and setRemoved; states and entities stay.
    public void hostUnloadBlockEntities() {
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            blockEntity.onChunkUnloaded();
            removeBlockEntity(blockEntity.getBlockPos());
        }
    }

    // host: the block entities of this level, in the order they were added.
    public Collection<BlockEntity> hostBlockEntities() {
        return Collections.unmodifiableCollection(blockEntities.values());
    }

    // host: the stored (non-air) block states.
    public Map<BlockPos, BlockState> hostBlockStates() {
        return Collections.unmodifiableMap(blockStates);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void updateTicker(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        BlockEntityType<T> type = (BlockEntityType<T>) blockEntity.getType();
        BlockEntityTicker<T> ticker = state.getBlock() instanceof EntityBlock entityBlock && type != null
                ? entityBlock.getTicker(this, state, type) : null;
        if (ticker == null) {
            tickers.remove(blockEntity.getBlockPos());
        } else {
            tickers.put(blockEntity.getBlockPos(), new TickingBlockEntity(blockEntity, (BlockEntityTicker<BlockEntity>) ticker));
        }
    }

    // host: runs each block entity's ticker (from getTicker on this side) once.
    public void tickBlockEntities() {
        for (TickingBlockEntity ticking : new ArrayList<>(tickers.values())) {
            BlockEntity blockEntity = ticking.blockEntity();
            BlockPos pos = blockEntity.getBlockPos();
            if (blockEntity.isRemoved() || blockEntities.get(pos) != blockEntity || tickers.get(pos) != ticking) {
                continue;
            }
            BlockState state = getBlockState(pos);
            if (blockEntity.getType() == null || blockEntity.getType().isValid(state)) {
                ticking.ticker().tick(this, pos, state, blockEntity);
            }
        }
    }

    // host: game time + 1, then the block entity tickers.
    public void tick() {
        gameTime++;
        tickBlockEntities();
    }

    // host: sets the game time (e.g. to keep a client in step).
    public void hostSetGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /**
     * Does nothing here. In Minecraft a server level sends the change to watching clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) {
            return true;
        }
        // Only hostEntities are checked (by default just the players), and spectators are skipped.
        // Minecraft tests every entity that blocks building.
        for (Entity entity : hostEntities()) {
            if (entity.isRemoved() || entity.isSpectator()) {
                continue;
            }
            AABB box = entity.getBoundingBox();
            for (AABB part : shape.toAabbs()) {
                if (part.move(pos.getX(), pos.getY(), pos.getZ()).intersects(box)) {
                    return false;
                }
            }
        }
        return true;
    }

    private record TickingBlockEntity(BlockEntity blockEntity, BlockEntityTicker<BlockEntity> ticker) {
    }
}
