/*
 * Keeps a DJ controller in step with the speaker wire network and animates it on the client. On
 * the server, the controller finds its connected speakers, picks one speaker's position and
 * playback state, and computes whether any speaker is actively playing. Changes are pushed to
 * clients through block update packets. On the client, the synced fields drive an animation clock
 * with three phases (off, power-on, loop) and a separate platter clock. Both clocks advance 0.05 s
 * per tick and are interpolated by partial tick for rendering. Loaded server instances sit in a
 * static weak set so that one network change can refresh every controller in a level.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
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
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class DjControllerBlockEntity extends BlockEntity {
    /**
     * A weak-keyed set, so a registration never keeps a block entity alive. It is wrapped
     * synchronized, and iterating it requires holding its lock, which getLoadedControllers does.
     */
    private static final Set<DjControllerBlockEntity> LOADED_CONTROLLERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Position of the speaker whose state is mirrored, or null when no speaker is connected. This
     * and the next three fields are set on the server and copied to clients by the update tag.
     */
    @Nullable
    private BlockPos controllerSpeakerPos;
    private boolean networkConnected;
    private boolean networkPlaying;
    private StageBoxPlaybackState networkPlaybackState = StageBoxPlaybackState.STOPPED;

    /**
     * Client-only animation clocks. The previous* copies are snapshots taken each tick so the
     * getters can interpolate between the last tick and this one.
     */
    private DjControllerAnimationPhase animationPhase = DjControllerAnimationPhase.OFF;
    private DjControllerAnimationPhase previousAnimationPhase = DjControllerAnimationPhase.OFF;
    /**
     * Starting OFF at its full duration (0.1 s) shows the final off frame rather than replaying
     * the clip.
     */
    private float animationTimeSeconds = DjControllerAnimationPhase.OFF.durationSeconds();
    private float previousAnimationTimeSeconds = DjControllerAnimationPhase.OFF.durationSeconds();
    private float platterPoseTimeSeconds;
    private float previousPlatterPoseTimeSeconds;

    /**
     * The observed* values hold the network state as of the last reconcile, so a change arriving
     * in an update packet shows up as a difference on the next client tick.
     */
    private boolean animationStateInitialized;
    private boolean observedNetworkConnected;
    private boolean observedNetworkPlaying;
    private StageBoxPlaybackState observedPlaybackState = StageBoxPlaybackState.STOPPED;

    public DjControllerBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.DJ_CONTROLLER_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // If the block has been replaced, a single-block box is used. Otherwise the
        // facing-specific model shape is moved into world space and widened by 0.02 on every side.
        BlockState state = this.getBlockState();
        if (!(state.getBlock() instanceof DjControllerBlock)) {
            return new AABB(this.worldPosition);
        }

        return DjControllerBlock.getModelShape(state.getValue(DjControllerBlock.FACING))
                .bounds()
                .move(this.worldPosition)
                .inflate(0.02D);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration and the network notification happen only on the server, after the extra
        // collision parts have been placed.
        if (this.level != null && !this.level.isClientSide) {
            DjControllerBlock.ensureCollisionParts(this.level, this.worldPosition, this.getBlockState());
            LOADED_CONTROLLERS.add(this);
            StageBoxSpeakerWireNetwork.markNetworkChanged(this.level, this.worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        LOADED_CONTROLLERS.remove(this);
        super.setRemoved();
    }

    /**
     * Order matters here: reconcile first, so a state change resets the clocks before the
     * previous* snapshot is taken. The clocks are then advanced in 0.05 s steps, one game tick at
     * 20 ticks per second.
     */
    public static void clientTick(DjControllerBlockEntity be) {
        be.reconcileClientAnimationState();
        be.previousAnimationPhase = be.animationPhase;
        be.previousAnimationTimeSeconds = be.animationTimeSeconds;
        be.previousPlatterPoseTimeSeconds = be.platterPoseTimeSeconds;

        // Disconnected, stopped, or neither playing nor paused: only the OFF clip runs on, and
        // advanceNonLoopingClip ignores any other phase.
        if (!be.networkConnected || be.networkPlaybackState.isStopped() || (!be.networkPlaying && !be.networkPlaybackState.isPaused())) {
            be.advanceNonLoopingClip(DjControllerAnimationPhase.OFF);
            return;
        }
        // Paused, or connected but with no active speaker: both clocks freeze, so the current loop
        // frame is held.
        if (be.networkPlaybackState.isPaused() || !be.networkPlaying) {
            return;
        }

        // Power-on runs for 0.3 s, about six ticks. Time past its end carries into the loop:
        // reaching 0.32 s starts ON_LOOP at 0.02 s, and the platter clock takes the same value.
        if (be.animationPhase == DjControllerAnimationPhase.POWER_ON) {
            be.animationTimeSeconds += 0.05F;
            if (be.animationTimeSeconds >= DjControllerAnimationPhase.POWER_ON.durationSeconds()) {
                float overflow = be.animationTimeSeconds - DjControllerAnimationPhase.POWER_ON.durationSeconds();
                be.animationPhase = DjControllerAnimationPhase.ON_LOOP;
                be.animationTimeSeconds = wrapLoopTime(overflow);
                be.platterPoseTimeSeconds = be.animationTimeSeconds;
            }
            return;
        }

        if (be.animationPhase == DjControllerAnimationPhase.ON_LOOP) {
            // In the loop, both clocks advance together and wrap at 4.0 s.
            be.animationTimeSeconds = wrapLoopTime(be.animationTimeSeconds + 0.05F);
            be.platterPoseTimeSeconds = wrapLoopTime(be.platterPoseTimeSeconds + 0.05F);
        }
    }

    public DjControllerAnimationPhase getAnimationPhase() {
        return this.animationPhase;
    }

    /**
     * When the phase changed this tick, the previous time belongs to a different clip, so the
     * current time is returned without interpolating. This happens on the power-on to loop switch
     * inside clientTick.
     */
    public float getAnimationTimeSeconds(float partialTick) {
        if (this.previousAnimationPhase != this.animationPhase) {
            return this.animationTimeSeconds;
        }
        return interpolateClock(
                this.previousAnimationTimeSeconds,
                this.animationTimeSeconds,
                partialTick,
                this.animationPhase.looping(),
                this.animationPhase.durationSeconds());
    }

    /**
     * Always treated as looping over the ON_LOOP duration, whatever the current phase.
     */
    public float getPlatterPoseTimeSeconds(float partialTick) {
        return interpolateClock(
                this.previousPlatterPoseTimeSeconds,
                this.platterPoseTimeSeconds,
                partialTick,
                true,
                DjControllerAnimationPhase.ON_LOOP.durationSeconds());
    }

    public boolean isNetworkConnected() {
        return this.networkConnected;
    }

    public boolean isNetworkPlaying() {
        return this.networkPlaying;
    }

    public StageBoxPlaybackState getNetworkPlaybackState() {
        return this.networkPlaybackState;
    }

    @Nullable
    public BlockPos getControllerSpeakerPos() {
        return this.controllerSpeakerPos;
    }

    /**
     * Server only. The first speaker returned is the canonical one, and its position and state are
     * reported. Playing is true if any speaker is both playing and active. With no speakers, the
     * controller becomes disconnected, STOPPED, not playing, with a null position.
     */
    public void refreshNetworkState() {
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        List<StageBoxSpeakerBlockEntity> speakers = StageBoxSpeakerWireNetwork.findConnectedSpeakersFromDj(this.level, this.worldPosition);
        StageBoxSpeakerBlockEntity canonical = speakers.isEmpty() ? null : speakers.get(0);
        StageBoxPlaybackState playbackState = canonical == null ? StageBoxPlaybackState.STOPPED : canonical.getPlaybackState();
        boolean playing = speakers.stream().anyMatch(speaker -> speaker.getPlaybackState().isPlaying() && speaker.isActive());
        this.setNetworkState(
                canonical == null ? null : canonical.getBlockPos(),
                canonical != null,
                playbackState,
                playing);
    }

    /**
     * Sets the state pushed by a speaker without rescanning the network, and always marks the
     * controller connected.
     */
    public void applyNetworkPlaybackState(BlockPos speakerPos, StageBoxPlaybackState playbackState, boolean playing) {
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        this.setNetworkState(
                speakerPos,
                true,
                playbackState,
                playing);
    }

    /**
     * The position is stored as an immutable copy. A disconnected controller or a null state is
     * forced to STOPPED, while playing is stored as passed. If nothing differs, the method returns
     * early, so no block update is sent.
     */
    private void setNetworkState(@Nullable BlockPos speakerPos, boolean connected, StageBoxPlaybackState playbackState, boolean playing) {
        BlockPos normalizedSpeakerPos = speakerPos == null ? null : speakerPos.immutable();
        StageBoxPlaybackState normalizedPlaybackState = connected && playbackState != null
                ? playbackState
                : StageBoxPlaybackState.STOPPED;
        if (this.networkConnected == connected
                && this.networkPlaying == playing
                && this.networkPlaybackState == normalizedPlaybackState
                && Objects.equals(this.controllerSpeakerPos, normalizedSpeakerPos)) {
            return;
        }

        this.controllerSpeakerPos = normalizedSpeakerPos;
        this.networkConnected = connected;
        this.networkPlaying = playing;
        this.networkPlaybackState = normalizedPlaybackState;
        this.syncTransientState();
    }

    public static void handleNetworkChanged(Level level) {
        // Iterates a snapshot list, so refreshing never runs while the synchronized set is locked.
        for (DjControllerBlockEntity controller : getLoadedControllers(level)) {
            controller.refreshNetworkState();
        }
    }

    /**
     * Skips removed controllers and those in other levels. A null level matches only controllers
     * whose level is also null.
     */
    public static List<DjControllerBlockEntity> getLoadedControllers(@Nullable Level level) {
        List<DjControllerBlockEntity> result = new ArrayList<>();
        synchronized (LOADED_CONTROLLERS) {
            for (DjControllerBlockEntity controller : LOADED_CONTROLLERS) {
                if (controller == null || controller.isRemoved() || controller.getLevel() != level) {
                    continue;
                }
                result.add(controller);
            }
        }
        return result;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Nothing extra is written: the network state is transient and is rebuilt from the wire
        // network, not from disk.
        super.saveAdditional(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Clears all network fields and resets the animation. Afterwards the state comes only from
        // a server refresh or a client update.
        super.loadAdditional(tag, registries);
        this.controllerSpeakerPos = null;
        this.networkConnected = false;
        this.networkPlaying = false;
        this.networkPlaybackState = StageBoxPlaybackState.STOPPED;
        this.resetClientAnimationState();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from an empty tag rather than saved data. The playback state is stored by enum
        // name and the speaker position as a packed long, omitted when null.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("NetworkConnected", this.networkConnected);
        tag.putBoolean("NetworkPlaying", this.networkPlaying);
        tag.putString("NetworkPlaybackState", this.networkPlaybackState.name());
        if (this.controllerSpeakerPos != null) {
            tag.putLong("ControllerSpeakerPos", this.controllerSpeakerPos.asLong());
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the fields are replaced and the animation clocks are left alone:
        // reconcileClientAnimationState notices the change on the next tick. Absent booleans read
        // as false.
        this.networkConnected = tag.getBoolean("NetworkConnected");
        this.networkPlaying = tag.getBoolean("NetworkPlaying");
        // Passed to byName as its fallback for the state string: PLAYING when the playing flag is
        // set, otherwise STOPPED.
        StageBoxPlaybackState legacyFallback = this.networkPlaying ? StageBoxPlaybackState.PLAYING : StageBoxPlaybackState.STOPPED;
        this.networkPlaybackState = StageBoxPlaybackState.byName(tag.getString("NetworkPlaybackState"), legacyFallback);
        this.controllerSpeakerPos = tag.contains("ControllerSpeakerPos")
                ? BlockPos.of(tag.getLong("ControllerSpeakerPos"))
                : null;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // Routing the packet to handleUpdateTag keeps loadAdditional's reset from running on every
        // update, which would restart the animation.
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            this.handleUpdateTag(tag, registries);
        }
    }

    private void syncTransientState() {
        // Passing the same state as old and new triggers a block entity update to watching clients
        // without changing the block itself.
        this.setChanged();
        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    private void reconcileClientAnimationState() {
        // The first call adopts the current state without treating it as a transition. Playing
        // starts power-on, paused shows the loop's first frame, and anything else stays at the end
        // of OFF.
        if (!this.animationStateInitialized) {
            this.animationStateInitialized = true;
            this.observedNetworkConnected = this.networkConnected;
            this.observedNetworkPlaying = this.networkPlaying;
            this.observedPlaybackState = this.networkPlaybackState;

            if (this.networkConnected && this.networkPlaybackState.isPlaying() && this.networkPlaying) {
                this.beginPowerOnAnimation();
            } else if (this.networkConnected && this.networkPlaybackState.isPaused()) {
                this.setAnimationClock(DjControllerAnimationPhase.ON_LOOP, 0.0F);
                this.setPlatterPoseClock(0.0F);
            }
            return;
        }

        // Later calls act only when the connection, the effective playing flag or the playback
        // state differs from what was last observed.
        boolean connectedChanged = this.observedNetworkConnected != this.networkConnected;
        boolean effectivePlayingChanged = this.observedNetworkPlaying != this.networkPlaying;
        boolean playbackStateChanged = this.observedPlaybackState != this.networkPlaybackState;
        if (!connectedChanged && !effectivePlayingChanged && !playbackStateChanged) {
            return;
        }

        // Whether the controller was paused as of the last observed state.
        boolean wasPaused = this.observedNetworkConnected && this.observedPlaybackState.isPaused();
        // Losing the connection or stopping always switches to the off clip.
        if (!this.networkConnected || this.networkPlaybackState.isStopped()) {
            this.beginOffAnimation();
        } else if (this.networkPlaybackState.isPaused()) {
            // Pausing from playback keeps the current loop frame; otherwise start from the loop's first frame.
            if (!wasPaused && !this.observedPlaybackState.isPlaying()) {
                this.setAnimationClock(DjControllerAnimationPhase.ON_LOOP, 0.0F);
                this.setPlatterPoseClock(0.0F);
            }
        } else if (this.networkPlaying) {
            // Resuming from a pause keeps the loop running from its held frame. For example,
            // paused to playing while in ON_LOOP with the connection unchanged does no reset. A
            // fresh start, a reconnect, or an OFF phase plays power-on from zero.
            if (!wasPaused || !this.observedNetworkConnected || this.animationPhase == DjControllerAnimationPhase.OFF) {
                this.beginPowerOnAnimation();
            }
        } else if (this.observedNetworkPlaying || connectedChanged || playbackStateChanged) {
            this.beginOffAnimation();
        }

        // Recorded last, so every branch above compares against the state from before this update.
        this.observedNetworkConnected = this.networkConnected;
        this.observedNetworkPlaying = this.networkPlaying;
        this.observedPlaybackState = this.networkPlaybackState;
    }

    private void beginPowerOnAnimation() {
        this.setAnimationClock(DjControllerAnimationPhase.POWER_ON, 0.0F);
        this.setPlatterPoseClock(0.0F);
    }

    private void beginOffAnimation() {
        // Returning early when already OFF keeps the off clip from replaying on repeated stop
        // signals.
        if (this.animationPhase == DjControllerAnimationPhase.OFF) {
            return;
        }
        this.setAnimationClock(DjControllerAnimationPhase.OFF, 0.0F);
    }

    /**
     * Clamped at the clip's end. OFF goes 0, 0.05, 0.1 and then stays at 0.1.
     */
    private void advanceNonLoopingClip(DjControllerAnimationPhase expectedPhase) {
        if (this.animationPhase != expectedPhase) {
            return;
        }

        this.animationTimeSeconds = Math.min(
                expectedPhase.durationSeconds(),
                this.animationTimeSeconds + 0.05F);
    }

    /**
     * Setting the previous values as well makes the next frame start exactly at the new time
     * instead of interpolating across the jump.
     */
    private void setAnimationClock(DjControllerAnimationPhase phase, float timeSeconds) {
        this.animationPhase = phase;
        this.previousAnimationPhase = phase;
        this.animationTimeSeconds = timeSeconds;
        this.previousAnimationTimeSeconds = timeSeconds;
    }

    private void setPlatterPoseClock(float timeSeconds) {
        // Wrapped into the loop range, with the previous value matched so there is no
        // interpolation across the jump.
        this.platterPoseTimeSeconds = wrapLoopTime(timeSeconds);
        this.previousPlatterPoseTimeSeconds = this.platterPoseTimeSeconds;
    }

    private void resetClientAnimationState() {
        this.animationPhase = DjControllerAnimationPhase.OFF;
        this.previousAnimationPhase = DjControllerAnimationPhase.OFF;
        this.animationTimeSeconds = DjControllerAnimationPhase.OFF.durationSeconds();
        this.previousAnimationTimeSeconds = this.animationTimeSeconds;
        this.platterPoseTimeSeconds = 0.0F;
        this.previousPlatterPoseTimeSeconds = 0.0F;
        // Cleared so that the next client tick re-adopts the synced state through the first-call
        // branch.
        this.animationStateInitialized = false;
        this.observedNetworkConnected = false;
        this.observedNetworkPlaying = false;
        this.observedPlaybackState = StageBoxPlaybackState.STOPPED;
    }

    private static float wrapLoopTime(float timeSeconds) {
        float duration = DjControllerAnimationPhase.ON_LOOP.durationSeconds();
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up by one
        // duration. For example, 4.03 gives 0.03 and -0.5 gives 3.5.
        float wrapped = timeSeconds % duration;
        return wrapped < 0.0F ? wrapped + duration : wrapped;
    }

    private static float interpolateClock(float previous, float current, float partialTick, boolean looping, float duration) {
        // A looping clock that went backwards has wrapped past its end.
        if (looping && !(current >= previous)) {
            // Interpolation treats the current time as one duration ahead. With previous 3.98,
            // current 0.03, duration 4 and partial tick 0.5, this gives 3.98 + 0.025 = 4.005,
            // which wraps to 0.005.
            float interpolated = previous + ((current + duration - previous) * partialTick);
            return interpolated >= duration ? interpolated - duration : interpolated;
        }
        // A clock that did not go backwards, or does not loop, is interpolated linearly.
        return previous + ((current - previous) * partialTick);
    }

    /**
     * The client animation phases, each holding its clip name, length in seconds, and whether it
     * wraps.
     */
    public enum DjControllerAnimationPhase {
        OFF("stagebox_off", 0.1F, false),
        POWER_ON("stagebox_power_on", 0.3F, false),
        ON_LOOP("stagebox_on_loop", 4.0F, true);

        private final String clipName;
        private final float durationSeconds;
        private final boolean looping;

        DjControllerAnimationPhase(String clipName, float durationSeconds, boolean looping) {
            this.clipName = clipName;
            this.durationSeconds = durationSeconds;
            this.looping = looping;
        }

        public String clipName() {
            return this.clipName;
        }

        public float durationSeconds() {
            return this.durationSeconds;
        }

        public boolean looping() {
            return this.looping;
        }
    }
}
