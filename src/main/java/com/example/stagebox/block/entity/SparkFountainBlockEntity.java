/*
 * Keeps a spark fountain's settings, the position of the speaker that controls it, and a
 * client-side count of particles still owed between ticks. Server-side instances are tracked in a
 * shared weak set, and handleNetworkChanged walks each loaded speaker's wire network. There it
 * finds every speaker-synced fountain's controller and copies that speaker's active state, or
 * switches the fountain off when no network links the two. Every state change goes through
 * updateActiveBlockState and syncState, which update the block's ACTIVE property, mark the entity
 * dirty and resend the full saved tag to clients.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SparkFountainBlock;
import com.example.stagebox.client.particle.SparkFountainClientManager;
import com.example.stagebox.spark.SparkFountainSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class SparkFountainBlockEntity extends BlockEntity {
    /**
     * Weak keys let an instance that is unloaded without setRemoved be collected. The synchronized
     * wrapper does not guard iteration, so getLoadedFountains locks the set by hand.
     */
    private static final Set<SparkFountainBlockEntity> LOADED_FOUNTAINS = Collections.synchronizedSet(
        Collections.newSetFromMap(new WeakHashMap<>()));

    private SparkFountainSettings settings = SparkFountainSettings.defaults();
    @Nullable
    private BlockPos syncControllerPos;
    /**
     * Client-only fractional particle count carried from one tick to the next; it is never saved
     * or synced.
     */
    private double clientEmissionAccumulator;

    public SparkFountainBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.SPARK_FOUNTAIN_BLOCK_ENTITY.get(), pos, state);
        // Takes the active flag from the initial block state so a freshly placed fountain matches
        // its block; loadAdditional replaces the whole settings object when saved data exists.
        boolean active = state.hasProperty(SparkFountainBlock.ACTIVE) && state.getValue(SparkFountainBlock.ACTIVE);
        this.settings = SparkFountainSettings.defaults().withActive(active);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server instances are registered, so getLoadedFountains called with a client level
        // finds nothing.
        if (this.level != null && !this.level.isClientSide) {
            LOADED_FOUNTAINS.add(this);
            StageBoxSpeakerWireNetwork.markNetworkLoaded(this.level, this.worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Runs on both sides; removing a client instance, which was never added, does nothing.
        LOADED_FOUNTAINS.remove(this);
        this.clientEmissionAccumulator = 0.0D;
        super.setRemoved();
    }

    public static void clientTick(
        final Level level,
        final BlockPos pos,
        final BlockState state,
        final SparkFountainBlockEntity fountain
    ) {
        if (level.isClientSide) {
            SparkFountainClientManager.processFountain(level, pos, state, fountain);
        }
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Active", this.settings.active());
        tag.putBoolean("SyncWithSpeaker", this.settings.syncWithSpeaker());
        tag.putInt("SparkMode", this.settings.mode());
        tag.putInt("Height", this.settings.heightBlocks());
        tag.putInt("WidthPercent", this.settings.widthPercent());
        tag.putInt("IntensityPercent", this.settings.intensityPercent());
        tag.putInt("DensityPercent", this.settings.densityPercent());
        tag.putInt("DurationTicks", this.settings.durationTicks());
        tag.putInt("FrequencyPercent", this.settings.frequencyPercent());
        tag.putInt("SparklePercent", this.settings.sparklePercent());
        tag.putInt("Color", this.settings.color());
        // The key is written only when a controller is set, so on load its absence means there is
        // no controller.
        if (this.syncControllerPos != null) {
            tag.putLong("SyncControllerPos", this.syncControllerPos.asLong());
        }
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        SparkFountainSettings defaults = SparkFountainSettings.defaults();
        // A missing Active or SyncWithSpeaker key reads as false rather than the default; every
        // other missing key falls back to SparkFountainSettings.defaults().
        this.settings = new SparkFountainSettings(
            tag.contains("Active") && tag.getBoolean("Active"),
            tag.contains("SyncWithSpeaker") && tag.getBoolean("SyncWithSpeaker"),
            tag.contains("SparkMode") ? tag.getInt("SparkMode") : defaults.mode(),
            tag.contains("Height") ? tag.getInt("Height") : defaults.heightBlocks(),
            tag.contains("WidthPercent") ? tag.getInt("WidthPercent") : defaults.widthPercent(),
            tag.contains("IntensityPercent") ? tag.getInt("IntensityPercent") : defaults.intensityPercent(),
            tag.contains("DensityPercent") ? tag.getInt("DensityPercent") : defaults.densityPercent(),
            tag.contains("DurationTicks") ? tag.getInt("DurationTicks") : defaults.durationTicks(),
            tag.contains("FrequencyPercent") ? tag.getInt("FrequencyPercent") : defaults.frequencyPercent(),
            tag.contains("SparklePercent") ? tag.getInt("SparklePercent") : defaults.sparklePercent(),
            tag.contains("Color") ? tag.getInt("Color") : defaults.color()
        );
        this.syncControllerPos = tag.contains("SyncControllerPos") ? BlockPos.of(tag.getLong("SyncControllerPos")) : null;
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // The client gets the full saved data, settings and controller position included, and
        // handleUpdateTag reads it back through loadAdditional.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(final CompoundTag tag, final HolderLookup.Provider registries) {
        this.loadWithComponents(tag, registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag's contents; onDataPacket skips a packet whose tag is
        // null.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(
        final Connection connection,
        final ClientboundBlockEntityDataPacket packet,
        final HolderLookup.Provider registries
    ) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            this.handleUpdateTag(tag, registries);
        }
    }

    public SparkFountainSettings getSettings() {
        return this.settings;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return this.syncControllerPos;
    }

    /**
     * Turns a fractional per-tick amount into whole particles. With amount 0.4 and limit 3, the
     * ticks yield 0, 0 and then 1, leaving 0.2. With amount 10 and limit 3, the accumulator is
     * capped at 3.999, so 3 are emitted and 0.999 carries over. A non-positive amount or limit
     * returns 0 and leaves the accumulator unchanged.
     */
    public int accumulateClientEmission(final double amount, final int perTickLimit) {
        if (amount <= 0.0D || perTickLimit <= 0) {
            return 0;
        }

        // Cap the carried-over fraction so at most one tick's limit can build up.
        this.clientEmissionAccumulator = Math.min(this.clientEmissionAccumulator + amount, perTickLimit + 0.999D);
        int count = Math.min(perTickLimit, (int) this.clientEmissionAccumulator);
        this.clientEmissionAccumulator -= count;
        return count;
    }

    public void resetClientEmission() {
        this.clientEmissionAccumulator = 0.0D;
    }

    public void applySettings(
        final SparkFountainSettings requested,
        final BlockPos controllerPos,
        final boolean speakerActive
    ) {
        // When synced, the requested active flag is replaced by the speaker's, so a synced
        // fountain cannot be switched on or off on its own. controllerPos must not be null because
        // immutable() is called on it.
        SparkFountainSettings applied = requested.syncWithSpeaker()
            ? requested.withActive(speakerActive)
            : requested;
        BlockPos normalizedController = controllerPos.immutable();
        boolean changed = !this.settings.equals(applied) || !normalizedController.equals(this.syncControllerPos);
        this.settings = applied;
        this.syncControllerPos = normalizedController;
        // Runs even when nothing changed; it only writes the block when the ACTIVE property
        // differs.
        this.updateActiveBlockState(applied.active());
        if (changed) {
            this.syncState();
        }
    }

    /**
     * Always records the controller but changes the active flag only for synced fountains whose
     * state differs from the speaker's; a resend happens if either the controller or the flag
     * changed.
     */
    public void refreshSpeakerConnection(final BlockPos controllerPos, final boolean speakerActive) {
        BlockPos normalizedController = controllerPos.immutable();
        boolean changed = !normalizedController.equals(this.syncControllerPos);
        this.syncControllerPos = normalizedController;
        if (this.settings.syncWithSpeaker() && this.settings.active() != speakerActive) {
            this.settings = this.settings.withActive(speakerActive);
            this.updateActiveBlockState(speakerActive);
            changed = true;
        }
        if (changed) {
            this.syncState();
        }
    }

    public void applySpeakerSync(final BlockPos controllerPos, final boolean speakerActive) {
        // Ignores updates from any speaker other than the stored controller, so one network with
        // several speakers drives each fountain from its own controller only.
        if (!this.settings.syncWithSpeaker() || this.syncControllerPos == null || !this.syncControllerPos.equals(controllerPos)) {
            return;
        }

        if (this.settings.active() == speakerActive) {
            return;
        }

        this.settings = this.settings.withActive(speakerActive);
        this.updateActiveBlockState(speakerActive);
        this.syncState();
    }

    /**
     * Only synced fountains that are on are switched off; syncControllerPos is kept, so a later
     * network change can turn the fountain back on.
     */
    public void turnOffAfterLinkLost() {
        if (!this.settings.syncWithSpeaker() || !this.settings.active()) {
            return;
        }

        this.settings = this.settings.withActive(false);
        this.updateActiveBlockState(false);
        this.syncState();
    }

    private void updateActiveBlockState(final boolean active) {
        // Block state is changed only on the server; UPDATE_ALL notifies neighbours and sends the
        // new state to clients.
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        BlockState state = this.getBlockState();
        if (state.hasProperty(SparkFountainBlock.ACTIVE) && state.getValue(SparkFountainBlock.ACTIVE) != active) {
            this.level.setBlock(this.worldPosition, state.setValue(SparkFountainBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    private void syncState() {
        // Sending the same old and new state triggers no block change, but it makes the server
        // send getUpdatePacket to players tracking the chunk.
        this.setChanged();
        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    public static List<SparkFountainBlockEntity> getLoadedFountains(@Nullable final Level level) {
        // Copies the set under its lock so callers can iterate, and even remove fountains, without
        // holding it. The level check uses identity, and removed instances are skipped.
        List<SparkFountainBlockEntity> fountains = new ArrayList<>();
        synchronized (LOADED_FOUNTAINS) {
            for (SparkFountainBlockEntity fountain : LOADED_FOUNTAINS) {
                if (fountain != null && !fountain.isRemoved() && fountain.getLevel() == level) {
                    fountains.add(fountain);
                }
            }
        }
        return fountains;
    }

    public static void handleNetworkChanged(final Level level) {
        if (level == null || level.isClientSide) {
            return;
        }

        // Only synced fountains with a recorded controller are candidates; they are keyed by their
        // own position so fountains found in networks can be matched.
        Map<BlockPos, SparkFountainBlockEntity> pending = new HashMap<>();
        for (SparkFountainBlockEntity fountain : getLoadedFountains(level)) {
            if (fountain.settings.syncWithSpeaker() && fountain.syncControllerPos != null) {
                pending.put(fountain.getBlockPos().immutable(), fountain);
            }
        }

        if (pending.isEmpty()) {
            return;
        }

        Set<BlockPos> processedSpeakers = new HashSet<>();
        // Every speaker in a discovered network is marked as processed, so each network is walked
        // once, from whichever of its speakers is seen first.
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            if (!processedSpeakers.add(speaker.getBlockPos().immutable())) {
                continue;
            }

            StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot network = StageBoxSpeakerWireNetwork.findConnectedNetwork(speaker);
            Map<BlockPos, StageBoxSpeakerBlockEntity> networkSpeakers = new HashMap<>();
            for (StageBoxSpeakerBlockEntity connectedSpeaker : network.speakers()) {
                processedSpeakers.add(connectedSpeaker.getBlockPos().immutable());
                networkSpeakers.put(connectedSpeaker.getBlockPos().immutable(), connectedSpeaker);
            }

            for (SparkFountainBlockEntity connected : network.sparkFountains()) {
                SparkFountainBlockEntity pendingFountain = pending.get(connected.getBlockPos());
                if (pendingFountain == null) {
                    continue;
                }

                // The controller must be a speaker in the same network as the fountain. If it is
                // not, the fountain stays pending and may still be matched in a later network.
                StageBoxSpeakerBlockEntity controller = networkSpeakers.get(pendingFountain.syncControllerPos);
                if (controller != null) {
                    pendingFountain.applySpeakerSync(controller.getBlockPos(), controller.isActive());
                    // Removing the entry keeps the fountain out of the final switch-off pass.
                    pending.remove(connected.getBlockPos());
                }
            }
        }

        // Fountains still pending had no network that held both them and their controller; this
        // includes networks with no loaded speaker, which are never walked. Synced fountains among
        // them that are on get switched off.
        for (SparkFountainBlockEntity disconnected : pending.values()) {
            disconnected.turnOffAfterLinkLost();
        }
    }
}
