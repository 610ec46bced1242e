/*
 * Holds a smoke machine's settings and its speaker-controller link. It saves every setting each
 * time and sends clients the full saved tag. Server-side instances are tracked in a weak
 * synchronized set, and loading also marks the speaker wire network as loaded. Server-side methods
 * change the active state, mirror it into the block's ACTIVE property and send updates.
 * Client-only fields pace particle output through a fractional accumulator and a stall watch used
 * by SmokeMachineClientManager. handleNetworkChanged reconnects speaker-synced machines to their
 * controller within each wire network and turns off those it cannot reach.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SmokeMachineBlock;
import com.example.stagebox.client.particle.SmokeMachineClientManager;
import com.example.stagebox.smoke.SmokeMachineSettings;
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

public class SmokeMachineBlockEntity extends BlockEntity {
    private static final Set<SmokeMachineBlockEntity> LOADED_MACHINES =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private SmokeMachineSettings settings = SmokeMachineSettings.defaults();
    @Nullable
    private BlockPos syncControllerPos;
    /**
     * Holds the fractional particles still owed; accumulateClientEmission carries them over to
     * later ticks.
     */
    private double clientEmissionAccumulator;
    /**
     * Long.MIN_VALUE means the stall watch is not armed.
     */
    private long clientEmissionWatchStartTick = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no emission has been recorded since the last reset.
     */
    private long clientLastSuccessfulEmissionTick = Long.MIN_VALUE;

    public SmokeMachineBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.SMOKE_MACHINE_BLOCK_ENTITY.get(), pos, state);
        // The initial active flag comes from the block state, so a new entity matches its block
        // before any tag loads. A block without the ACTIVE property starts inactive.
        boolean active = state.hasProperty(SmokeMachineBlock.ACTIVE) && state.getValue(SmokeMachineBlock.ACTIVE);
        this.settings = SmokeMachineSettings.defaults().withActive(active);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server instances are registered, so getLoadedMachines and handleNetworkChanged
        // never see client copies.
        if (level != null && !level.isClientSide) {
            LOADED_MACHINES.add(this);
            StageBoxSpeakerWireNetwork.markNetworkLoaded(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Removing an instance that was never added leaves the set unchanged, so client entities
        // pass through this safely. Client emission state is cleared as well.
        LOADED_MACHINES.remove(this);
        resetClientEmissionState();
        super.setRemoved();
    }

    /**
     * All client-side particle work is delegated to SmokeMachineClientManager; on the server this
     * does nothing.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, SmokeMachineBlockEntity machine) {
        if (level.isClientSide) {
            SmokeMachineClientManager.processMachine(level, pos, state, machine);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Every field is written on each save, so a reload restores the exact settings.
        tag.putBoolean("Active", settings.active());
        tag.putBoolean("SyncWithSpeaker", settings.syncWithSpeaker());
        tag.putInt("SmokeMode", settings.mode());
        tag.putInt("DensityPercent", settings.densityPercent());
        tag.putInt("OutputSpeedPercent", settings.outputSpeedPercent());
        tag.putInt("SpreadPercent", settings.spreadPercent());
        tag.putInt("RisePercent", settings.risePercent());
        tag.putInt("LifetimeTicks", settings.lifetimeTicks());
        tag.putInt("FrequencyPercent", settings.frequencyPercent());
        if (syncControllerPos != null) {
            tag.putLong("SyncControllerPos", syncControllerPos.asLong());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        SmokeMachineSettings defaults = SmokeMachineSettings.defaults();
        // Missing booleans load as false, and missing ints take the value from defaults.
        this.settings = new SmokeMachineSettings(
                tag.contains("Active") && tag.getBoolean("Active"),
                tag.contains("SyncWithSpeaker") && tag.getBoolean("SyncWithSpeaker"),
                tag.contains("SmokeMode") ? tag.getInt("SmokeMode") : defaults.mode(),
                tag.contains("DensityPercent") ? tag.getInt("DensityPercent") : defaults.densityPercent(),
                tag.contains("OutputSpeedPercent") ? tag.getInt("OutputSpeedPercent") : defaults.outputSpeedPercent(),
                tag.contains("SpreadPercent") ? tag.getInt("SpreadPercent") : defaults.spreadPercent(),
                tag.contains("RisePercent") ? tag.getInt("RisePercent") : defaults.risePercent(),
                tag.contains("LifetimeTicks") ? tag.getInt("LifetimeTicks") : defaults.lifetimeTicks(),
                tag.contains("FrequencyPercent") ? tag.getInt("FrequencyPercent") : defaults.frequencyPercent()
        );
        this.syncControllerPos = tag.contains("SyncControllerPos") ? BlockPos.of(tag.getLong("SyncControllerPos")) : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            // Goes through handleUpdateTag, which reloads the whole tag via loadWithComponents.
            handleUpdateTag(tag, registries);
        }
    }

    public SmokeMachineSettings getSettings() {
        return settings;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return syncControllerPos;
    }

    /**
     * Returns how many particles to emit this tick, never more than perTickLimit. For example,
     * with limit 3, an accumulator of 0.4 and an amount of 0.8 give a sum of 1.2, so 1 is emitted
     * and 0.2 is kept. An amount of 10 is capped at 3.999, so 3 are emitted and 0.999 is kept. A
     * non-positive amount or limit returns 0 and leaves the accumulator untouched.
     */
    public int accumulateClientEmission(double amount, int perTickLimit) {
        if (amount <= 0.0 || perTickLimit <= 0) {
            return 0;
        }
        // Carry fractional emission over to later ticks, capped just below one tick's overflow
        clientEmissionAccumulator = Math.min(clientEmissionAccumulator + amount, perTickLimit + 0.999);
        int count = Math.min(perTickLimit, (int) clientEmissionAccumulator);
        clientEmissionAccumulator -= count;
        return count;
    }

    public double getClientEmissionAccumulator() {
        return clientEmissionAccumulator;
    }

    /**
     * Setting both fields means the next stall check measures from this emission.
     */
    public void recordClientEmission(long gameTime) {
        clientLastSuccessfulEmissionTick = gameTime;
        clientEmissionWatchStartTick = gameTime;
    }

    /**
     * After a reset, the first call only arms the watch and returns false. Later calls measure
     * from the last emission, or from the watch start if none was recorded. For example, with the
     * watch started at 100, no emission and a threshold of 40, tick 139 returns false and tick 140
     * returns true.
     */
    public boolean hasClientEmissionStalled(long gameTime, long thresholdTicks) {
        if (clientEmissionWatchStartTick == Long.MIN_VALUE) {
            clientEmissionWatchStartTick = gameTime;
            return false;
        }

        long lastReference = clientLastSuccessfulEmissionTick == Long.MIN_VALUE
                ? clientEmissionWatchStartTick : clientLastSuccessfulEmissionTick;
        return gameTime - lastReference >= thresholdTicks;
    }

    public void resetClientEmissionWatch() {
        clientEmissionWatchStartTick = Long.MIN_VALUE;
        clientLastSuccessfulEmissionTick = Long.MIN_VALUE;
    }

    public void resetClientEmissionState() {
        clientEmissionAccumulator = 0.0;
        resetClientEmissionWatch();
    }

    /**
     * When the settings sync with a speaker, the active flag comes from speakerActive rather than
     * the request. For example, a request with active true while the speaker is off is stored as
     * inactive. The block property is updated on every call, but a client update is sent only if
     * the settings or controller changed. controllerPos must be non-null.
     */
    public void applySettings(SmokeMachineSettings requested, BlockPos controllerPos, boolean speakerActive) {
        SmokeMachineSettings applied = requested.syncWithSpeaker() ? requested.withActive(speakerActive) : requested;
        BlockPos normalizedController = controllerPos.immutable();
        boolean changed = !settings.equals(applied) || !normalizedController.equals(syncControllerPos);
        settings = applied;
        syncControllerPos = normalizedController;
        updateActiveBlockState(applied.active());
        if (changed) {
            syncState();
        }
    }

    /**
     * Always rebinds to controllerPos. If the machine syncs with a speaker, its active state then
     * follows speakerActive, and an update is sent if either value changed.
     */
    public void refreshSpeakerConnection(BlockPos controllerPos, boolean speakerActive) {
        BlockPos normalizedController = controllerPos.immutable();
        boolean changed = !normalizedController.equals(syncControllerPos);
        syncControllerPos = normalizedController;

        if (settings.syncWithSpeaker() && settings.active() != speakerActive) {
            settings = settings.withActive(speakerActive);
            updateActiveBlockState(speakerActive);
            changed = true;
        }

        if (changed) {
            syncState();
        }
    }

    public void applySpeakerSync(BlockPos controllerPos, boolean speakerActive) {
        // Acts only for a synced machine whose stored controller equals controllerPos, and only
        // when the active state actually differs.
        if (!settings.syncWithSpeaker() || syncControllerPos == null || !syncControllerPos.equals(controllerPos)) {
            return;
        }
        if (settings.active() == speakerActive) {
            return;
        }

        settings = settings.withActive(speakerActive);
        updateActiveBlockState(speakerActive);
        syncState();
    }

    public void turnOffAfterLinkLost() {
        // Only a synced machine that is currently running is switched off. The controller position
        // is kept.
        if (!settings.syncWithSpeaker() || !settings.active()) {
            return;
        }

        settings = settings.withActive(false);
        updateActiveBlockState(false);
        syncState();
    }

    private void updateActiveBlockState(boolean active) {
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            // The block is rewritten only when its ACTIVE property differs, so calls that change
            // nothing cause no block update.
            if (state.hasProperty(SmokeMachineBlock.ACTIVE) && state.getValue(SmokeMachineBlock.ACTIVE) != active) {
                level.setBlock(worldPosition, state.setValue(SmokeMachineBlock.ACTIVE, active), Block.UPDATE_ALL);
            }
        }
    }

    private void syncState() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public static List<SmokeMachineBlockEntity> getLoadedMachines(@Nullable Level level) {
        List<SmokeMachineBlockEntity> machines = new ArrayList<>();
        collectLoadedMachines(level, machines);
        return machines;
    }

    /**
     * Appends to destination without clearing it, matching machines by level identity under the
     * set's lock.
     */
    public static void collectLoadedMachines(@Nullable Level level, List<SmokeMachineBlockEntity> destination) {
        synchronized (LOADED_MACHINES) {
            for (SmokeMachineBlockEntity machine : LOADED_MACHINES) {
                if (machine != null && !machine.isRemoved() && machine.getLevel() == level) {
                    destination.add(machine);
                }
            }
        }
    }

    public static void handleNetworkChanged(Level level) {
        if (level == null || level.isClientSide) {
            return;
        }

        Map<BlockPos, SmokeMachineBlockEntity> pending = new HashMap<>();
        for (SmokeMachineBlockEntity machine : getLoadedMachines(level)) {
            if (machine.settings.syncWithSpeaker() && machine.syncControllerPos != null) {
                pending.put(machine.getBlockPos().immutable(), machine);
            }
        }
        if (pending.isEmpty()) {
            return;
        }

        Set<BlockPos> processedSpeakers = new HashSet<>();
        // Each speaker visited marks every speaker in its wire network, so each network is walked
        // only once.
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
            for (SmokeMachineBlockEntity connected : network.smokeMachines()) {
                // The lookup works with the connected machine's position because BlockPos equality
                // compares coordinates.
                SmokeMachineBlockEntity pendingMachine = pending.get(connected.getBlockPos());
                if (pendingMachine == null) {
                    continue;
                }
                // The pending filter guarantees syncControllerPos is non-null. The controller must
                // be a speaker in this same network.
                StageBoxSpeakerBlockEntity controller = networkSpeakers.get(pendingMachine.syncControllerPos);
                if (controller != null) {
                    // The controller's position equals the stored controller, so
                    // applySpeakerSync's guard passes and only a differing active state is
                    // changed. The machine leaves pending even when nothing changes.
                    pendingMachine.applySpeakerSync(controller.getBlockPos(), controller.isActive());
                    pending.remove(connected.getBlockPos());
                }
            }
        }

        // Machines still pending are no longer wired to their controlling speaker
        for (SmokeMachineBlockEntity disconnected : pending.values()) {
            disconnected.turnOffAfterLinkLost();
        }
    }
}
