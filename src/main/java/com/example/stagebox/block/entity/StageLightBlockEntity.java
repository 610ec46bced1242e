/*
 * Holds the settings of one stage light: on/off, speed, brightness, beam size and range, color,
 * effect mode and spread. These settings are saved to NBT and copied to clients. Controller-facing
 * setters clamp each value and record the calling controller's position, then call syncState only
 * when something changed; syncState marks the entity dirty, notifies the wire network and sends a
 * block update. The effective active flag comes either from the manual flag or, in speaker-sync
 * mode, from speaker playback, and on the server it is mirrored into the block's ACTIVE property.
 * A static weak set of loaded instances lets handleNetworkChanged find speaker-synced lights per
 * level, re-point them at their network's controller, and switch off those no network reaches.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.light.StageLightType;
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
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class StageLightBlockEntity extends BlockEntity {
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 100;
    public static final int DEFAULT_SPEED = 50;
    public static final int DEFAULT_BRIGHTNESS = 100;
    public static final int DEFAULT_BEAM_SIZE = 65;
    public static final int MIN_BEAM_RANGE_BLOCKS = 32;
    public static final int DEFAULT_BEAM_RANGE_BLOCKS = 128;
    public static final int MAX_BEAM_RANGE_BLOCKS = 256;
    public static final int DEFAULT_LASER_COLOR = 0x32F6FF;
    public static final int DEFAULT_DISCO_COLOR = 0xFFFFFF;
    /**
     * Both sentinels lie just past the 24-bit RGB range (0xFFFFFF), so they cannot collide with a
     * real color; clampColor passes them through unchanged and masks every other value.
     */
    public static final int RAINBOW_COLOR = 0x1000000;
    public static final int CYCLE_COLOR = 0x1000001;

    /**
     * Valid effect modes are 0 to EFFECT_MODE_COUNT - 1, which is 0 to 2; clampEffectMode enforces
     * this range.
     */
    public static final int EFFECT_MODE_COUNT = 3;
    /**
     * Weak keys let garbage collection drop entries for entities that never reached setRemoved.
     * The set is a synchronized wrapper, so iteration must hold its lock, as getLoadedLights does.
     */
    private static final Set<StageLightBlockEntity> LOADED_LIGHTS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * active is the effective state that is rendered and mirrored into the block state;
     * manualActive is the user's own on/off choice and decides active only while syncWithSpeaker
     * is false.
     */
    private boolean active;
    private boolean manualActive;
    private boolean syncWithSpeaker;
    private int speedPercent = DEFAULT_SPEED;
    private int brightnessPercent = DEFAULT_BRIGHTNESS;
    private int beamSizePercent = DEFAULT_BEAM_SIZE;
    private int beamRangeBlocks = DEFAULT_BEAM_RANGE_BLOCKS;
    private int colorRgb;
    private int effectMode;
    private boolean discoWideSpread;
    /**
     * Last controller that addressed this light. It stays null until a controller call or a saved
     * tag sets it, and handleNetworkChanged skips lights whose value is null.
     */
    @Nullable
    private BlockPos syncControllerPos;

    /**
     * Takes the initial state from the block's ACTIVE property when the state has it, and picks
     * the default color from the light type, so a fresh disco ball and a fresh laser start with
     * different colors.
     */
    public StageLightBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.STAGE_LIGHT_BLOCK_ENTITY.get(), pos, state);
        this.active = state.hasProperty(StageLightBlock.ACTIVE) && state.getValue(StageLightBlock.ACTIVE);
        this.manualActive = this.active;
        this.colorRgb = getDefaultColor(getLightTypeFromState(state));
    }

    public AABB getRenderBoundingBox() {
        // The box reaches 384 blocks from the block in every direction, which is beyond
        // MAX_BEAM_RANGE_BLOCKS of 256.
        return new AABB(worldPosition).inflate(384.0);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration happens on both client and server; getLoadedLights later separates the
        // sides by comparing level instances.
        LOADED_LIGHTS.add(this);

        if (level != null && !level.isClientSide) {
            StageBoxSpeakerWireNetwork.markNetworkLoaded(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Removal from the registry comes first, so the entity drops out of getLoadedLights before
        // the base class marks it removed.
        LOADED_LIGHTS.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Active", this.active);
        tag.putBoolean("ManualActive", this.manualActive);
        tag.putBoolean("SyncWithSpeaker", this.syncWithSpeaker);
        tag.putInt("SpeedPercent", this.speedPercent);
        tag.putInt("BrightnessPercent", this.brightnessPercent);
        tag.putInt("BeamSizePercent", this.beamSizePercent);
        tag.putInt("BeamRangeBlocks", this.beamRangeBlocks);
        tag.putInt("ColorRgb", this.colorRgb);
        tag.putInt("EffectMode", this.effectMode);
        tag.putBoolean("DiscoWideSpread", this.discoWideSpread);
        // The position is stored as a packed long only when it is set; a tag without the key loads
        // back as null.
        if (this.syncControllerPos != null) {
            tag.putLong("SyncControllerPos", this.syncControllerPos.asLong());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.active = tag.getBoolean("Active");
        // Tags that lack ManualActive fall back to Active, so a light that was on stays manually
        // on after loading.
        this.manualActive = tag.contains("ManualActive") ? tag.getBoolean("ManualActive") : this.active;
        this.syncWithSpeaker = tag.getBoolean("SyncWithSpeaker");
        // Each numeric field is clamped on load to the same ranges the setters use, so an
        // out-of-range tag cannot break the invariants; for example, SpeedPercent 0 loads as 1.
        this.speedPercent = tag.contains("SpeedPercent") ? clampSpeed(tag.getInt("SpeedPercent")) : DEFAULT_SPEED;
        this.brightnessPercent = tag.contains("BrightnessPercent")
                ? clampBrightness(tag.getInt("BrightnessPercent"))
                : DEFAULT_BRIGHTNESS;
        this.beamSizePercent = tag.contains("BeamSizePercent")
                ? clampBeamSize(tag.getInt("BeamSizePercent"))
                : DEFAULT_BEAM_SIZE;
        this.beamRangeBlocks = tag.contains("BeamRangeBlocks")
                ? clampBeamRange(tag.getInt("BeamRangeBlocks"))
                : DEFAULT_BEAM_RANGE_BLOCKS;
        // A missing color falls back to the default for the light type, which getLightType reads
        // from the current block state.
        this.colorRgb = tag.contains("ColorRgb")
                ? clampColor(tag.getInt("ColorRgb"))
                : getDefaultColor(getLightType());
        this.effectMode = tag.contains("EffectMode") ? clampEffectMode(tag.getInt("EffectMode")) : 0;
        this.discoWideSpread = tag.contains("DiscoWideSpread") && tag.getBoolean("DiscoWideSpread");
        this.syncControllerPos = tag.contains("SyncControllerPos")
                ? BlockPos.of(tag.getLong("SyncControllerPos"))
                : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full save is sent to clients in chunk data, so they receive every field, including
        // the controller position.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public StageLightType getLightType() {
        return getLightTypeFromState(getBlockState());
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isManualActive() {
        return this.manualActive;
    }

    public boolean isSyncWithSpeaker() {
        return this.syncWithSpeaker;
    }

    public int getSpeedPercent() {
        return this.speedPercent;
    }

    public int getBrightnessPercent() {
        return this.brightnessPercent;
    }

    public int getBeamSizePercent() {
        return this.beamSizePercent;
    }

    public int getBeamRangeBlocks() {
        return this.beamRangeBlocks;
    }

    public int getColorRgb() {
        return this.colorRgb;
    }

    public int getEffectMode() {
        return this.effectMode;
    }

    public boolean isDiscoWideSpread() {
        return this.discoWideSpread;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return this.syncControllerPos;
    }

    /**
     * The controller and manual flag are always recorded. The lamp itself follows the new manual
     * value only when it is not speaker-synced; while synced, the value is stored and takes effect
     * once sync is turned off.
     */
    public void setManualActive(boolean active, BlockPos controllerPos) {
        // BlockPos.immutable() guards against callers passing a mutable position that they later
        // reuse.
        BlockPos targetControllerPos = controllerPos.immutable();
        boolean changed = this.manualActive != active
                || !targetControllerPos.equals(this.syncControllerPos);
        this.manualActive = active;
        this.syncControllerPos = targetControllerPos;

        if (!this.syncWithSpeaker) {
            changed |= updateEffectiveActive(active);
        }

        if (changed) {
            syncState();
        }
    }

    /**
     * Switching mode immediately re-derives the lamp state: speakerActive when sync is on,
     * otherwise the stored manualActive.
     */
    public void setSyncWithSpeaker(boolean syncWithSpeaker, BlockPos controllerPos, boolean speakerActive) {
        BlockPos targetControllerPos = controllerPos.immutable();
        boolean changed = this.syncWithSpeaker != syncWithSpeaker
                || !targetControllerPos.equals(this.syncControllerPos);
        this.syncControllerPos = targetControllerPos;
        this.syncWithSpeaker = syncWithSpeaker;
        changed |= updateEffectiveActive(syncWithSpeaker ? speakerActive : this.manualActive);
        if (changed) {
            syncState();
        }
    }

    /**
     * All single-value setters share this pattern. The controller position is overwritten on every
     * call, but syncState runs only when the clamped value differs, so a controller change alone
     * is not saved or sent from these setters.
     */
    public void setSpeedPercent(int speedPercent, BlockPos controllerPos) {
        int clampedSpeed = clampSpeed(speedPercent);
        this.syncControllerPos = controllerPos.immutable();
        if (this.speedPercent != clampedSpeed) {
            this.speedPercent = clampedSpeed;
            syncState();
        }
    }

    public void setBrightnessPercent(int brightnessPercent, BlockPos controllerPos) {
        int clampedBrightness = clampBrightness(brightnessPercent);
        this.syncControllerPos = controllerPos.immutable();
        if (this.brightnessPercent != clampedBrightness) {
            this.brightnessPercent = clampedBrightness;
            syncState();
        }
    }

    public void setBeamSizePercent(int beamSizePercent, BlockPos controllerPos) {
        int clampedBeamSize = clampBeamSize(beamSizePercent);
        this.syncControllerPos = controllerPos.immutable();
        if (this.beamSizePercent != clampedBeamSize) {
            this.beamSizePercent = clampedBeamSize;
            syncState();
        }
    }

    public void setBeamRangeBlocks(int beamRangeBlocks, BlockPos controllerPos) {
        int clampedBeamRange = clampBeamRange(beamRangeBlocks);
        this.syncControllerPos = controllerPos.immutable();
        if (this.beamRangeBlocks != clampedBeamRange) {
            this.beamRangeBlocks = clampedBeamRange;
            syncState();
        }
    }

    public void setColorRgb(int colorRgb, BlockPos controllerPos) {
        int clampedColor = clampColor(colorRgb);
        this.syncControllerPos = controllerPos.immutable();
        if (this.colorRgb != clampedColor) {
            this.colorRgb = clampedColor;
            syncState();
        }
    }

    public void setEffectMode(int effectMode, BlockPos controllerPos) {
        int clampedMode = clampEffectMode(effectMode);
        this.syncControllerPos = controllerPos.immutable();
        if (this.effectMode != clampedMode) {
            this.effectMode = clampedMode;
            syncState();
        }
    }

    public void setDiscoWideSpread(boolean discoWideSpread, BlockPos controllerPos) {
        this.syncControllerPos = controllerPos.immutable();
        if (this.discoWideSpread != discoWideSpread) {
            this.discoWideSpread = discoWideSpread;
            syncState();
        }
    }

    /**
     * Applies a whole control snapshot at once. Every field is compared before anything is
     * assigned, so one syncState covers all changes. The lamp state follows speakerActive or
     * state.active() depending on the snapshot's sync flag.
     */
    public void applyNetworkControlState(StageBoxSpeakerWireNetwork.StageLightControlState state,
                                         BlockPos controllerPos,
                                         boolean speakerActive) {
        BlockPos targetControllerPos = controllerPos.immutable();
        boolean targetManualActive = state.active();
        boolean targetActive = state.syncWithSpeaker() ? speakerActive : targetManualActive;
        int targetSpeed = clampSpeed(state.speedPercent());
        int targetBrightness = clampBrightness(state.brightnessPercent());
        int targetBeamSize = clampBeamSize(state.beamSizePercent());
        int targetBeamRange = clampBeamRange(state.beamRangeBlocks());
        int targetColor = clampColor(state.colorRgb());
        int targetEffect = clampEffectMode(state.effectMode());

        boolean changed = this.active != targetActive
                || this.manualActive != targetManualActive
                || this.syncWithSpeaker != state.syncWithSpeaker()
                || this.speedPercent != targetSpeed
                || this.brightnessPercent != targetBrightness
                || this.beamSizePercent != targetBeamSize
                || this.beamRangeBlocks != targetBeamRange
                || this.colorRgb != targetColor
                || this.effectMode != targetEffect
                || this.discoWideSpread != state.discoWideSpread()
                || !targetControllerPos.equals(this.syncControllerPos);

        this.manualActive = targetManualActive;
        this.syncWithSpeaker = state.syncWithSpeaker();
        this.speedPercent = targetSpeed;
        this.brightnessPercent = targetBrightness;
        this.beamSizePercent = targetBeamSize;
        this.beamRangeBlocks = targetBeamRange;
        this.colorRgb = targetColor;
        this.effectMode = targetEffect;
        this.discoWideSpread = state.discoWideSpread();
        this.syncControllerPos = targetControllerPos;
        // The return value is not needed here because an active change is already part of changed
        // above.
        updateEffectiveActive(targetActive);
        if (changed) {
            syncState();
        }
    }

    /**
     * Re-points the light at a controller. A synced light also takes its on/off state from
     * speakerActive, while an unsynced light keeps its state and only syncs when the controller
     * moved.
     */
    public void refreshSpeakerConnection(BlockPos controllerPos, boolean speakerActive) {
        BlockPos targetControllerPos = controllerPos.immutable();
        boolean controllerChanged = !targetControllerPos.equals(this.syncControllerPos);
        this.syncControllerPos = targetControllerPos;

        if (this.syncWithSpeaker) {
            boolean activeChanged = updateEffectiveActive(speakerActive);
            if (controllerChanged || activeChanged) {
                syncState();
            }
        } else if (controllerChanged) {
            syncState();
        }
    }

    public void applySpeakerSync(BlockPos controllerPos, boolean speakerActive) {
        // Makes the call a no-op for lights in manual mode, so speaker playback never overrides a
        // manual on/off choice.
        if (!this.syncWithSpeaker) {
            return;
        }

        refreshSpeakerConnection(controllerPos, speakerActive);
    }

    /**
     * Only speaker-synced lights go dark when their link is lost; manual lights keep their state.
     */
    public void turnOffAfterLinkLost() {
        if (this.syncWithSpeaker) {
            setActiveInternal(false);
        }
    }

    /**
     * Copies matching entries while holding the set's lock so callers can iterate without it.
     * Levels are compared by identity, and a null level matches lights that have no level yet.
     */
    public static List<StageLightBlockEntity> getLoadedLights(@Nullable Level level) {
        List<StageLightBlockEntity> lights = new ArrayList<>();
        synchronized (LOADED_LIGHTS) {
            for (StageLightBlockEntity light : LOADED_LIGHTS) {
                if (light == null || light.isRemoved()) {
                    continue;
                }
                if (light.getLevel() != level) {
                    continue;
                }
                lights.add(light);
            }
        }
        return lights;
    }

    public static void handleNetworkChanged(Level level) {
        if (level.isClientSide) {
            return;
        }

        // Keyed by position so the light objects reported by a network can be matched to
        // registered lights; only speaker-synced lights with a controller take part.
        Map<BlockPos, StageLightBlockEntity> pendingLights = new HashMap<>();
        for (StageLightBlockEntity light : getLoadedLights(level)) {
            BlockPos controllerPos = light.getSyncControllerPos();
            if (!light.isSyncWithSpeaker() || controllerPos == null) {
                continue;
            }
            pendingLights.put(light.getBlockPos().immutable(), light);
        }
        if (pendingLights.isEmpty()) {
            return;
        }

        // Every speaker of an evaluated network is added below, so each network is walked once
        // even though the loop visits all of its speakers.
        Set<BlockPos> processedSpeakers = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            if (!processedSpeakers.add(speaker.getBlockPos().immutable())) {
                continue;
            }

            var network = StageBoxSpeakerWireNetwork.findConnectedNetwork(speaker);
            StageBoxSpeakerBlockEntity canonicalController = null;
            boolean playbackPlaying = false;
            for (StageBoxSpeakerBlockEntity connectedSpeaker : network.speakers()) {
                BlockPos speakerPos = connectedSpeaker.getBlockPos().immutable();
                processedSpeakers.add(speakerPos);

                // The lowest position, ordered by Y, then X, then Z, becomes the controller, so
                // the choice does not depend on iteration order.
                if (canonicalController == null
                        || isControllerBefore(speakerPos, canonicalController.getBlockPos())) {
                    canonicalController = connectedSpeaker;
                }

                // The network counts as playing if any speaker is playing and has a non-empty song
                // path.
                playbackPlaying |= connectedSpeaker.getPlaybackState().isPlaying()
                        && !connectedSpeaker.getPlayingSongPath().isEmpty();
            }
            // A network with no speakers gives no controller, so its lights stay pending and are
            // switched off at the end.
            if (canonicalController == null) {
                continue;
            }

            for (StageLightBlockEntity connectedLight : network.stageLights()) {
                BlockPos lightPos = connectedLight.getBlockPos().immutable();
                StageLightBlockEntity pendingLight = pendingLights.get(lightPos);
                if (pendingLight == null) {
                    continue;
                }

                pendingLight.applySpeakerSync(canonicalController.getBlockPos(), playbackPlaying);
                // Removing the entry means the map ends up holding only synced lights that no
                // speaker network reached.
                pendingLights.remove(lightPos);
            }
        }

        for (StageLightBlockEntity disconnectedLight : pendingLights.values()) {
            disconnectedLight.turnOffAfterLinkLost();
        }
    }

    /**
     * Orders positions by Y, then X, then Z. Example: candidate (5,64,0) against current (0,70,0)
     * returns true because 64 < 70, and X is never compared.
     */
    private static boolean isControllerBefore(BlockPos candidate, BlockPos current) {
        if (candidate.getY() != current.getY()) {
            return candidate.getY() < current.getY();
        }
        if (candidate.getX() != current.getX()) {
            return candidate.getX() < current.getX();
        }
        return candidate.getZ() < current.getZ();
    }

    private void setActiveInternal(boolean active) {
        if (updateEffectiveActive(active)) {
            syncState();
        }
    }

    /**
     * Always writes the field and asks for a block-state update, then reports only whether the
     * field itself changed, so callers decide whether syncState is needed.
     */
    private boolean updateEffectiveActive(boolean active) {
        boolean changed = this.active != active;
        this.active = active;
        updateActiveBlockState(active);
        return changed;
    }

    private void updateActiveBlockState(boolean active) {
        // Only the server writes the ACTIVE property; clients receive it through normal block
        // updates.
        if (level == null || level.isClientSide) {
            return;
        }

        BlockState state = getBlockState();
        if (state.hasProperty(StageLightBlock.ACTIVE)
                && state.getValue(StageLightBlock.ACTIVE) != active) {
            // Writes only when the property exists and differs, which avoids needless block
            // updates when the state already matches.
            level.setBlock(worldPosition, state.setValue(StageLightBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    private void syncState() {
        // Marks the chunk dirty, tells the wire network that light state changed, then sends the
        // block update that makes clients fetch getUpdatePacket.
        setChanged();
        StageBoxSpeakerWireNetwork.markStageLightStateChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private static StageLightType getLightTypeFromState(BlockState state) {
        if (state.getBlock() instanceof StageLightBlock stageLightBlock) {
            return stageLightBlock.getLightType();
        }
        // Any block that is not a StageLightBlock is treated as a laser.
        return StageLightType.LASER;
    }

    private static int getDefaultColor(StageLightType type) {
        return type == StageLightType.DISCO_BALL ? DEFAULT_DISCO_COLOR : DEFAULT_LASER_COLOR;
    }

    private static int clampSpeed(int speedPercent) {
        return Mth.clamp(speedPercent, MIN_SPEED, MAX_SPEED);
    }

    private static int clampBrightness(int brightnessPercent) {
        return Mth.clamp(brightnessPercent, 0, 100);
    }

    private static int clampBeamSize(int beamSizePercent) {
        return Mth.clamp(beamSizePercent, 0, 100);
    }

    private static int clampBeamRange(int beamRangeBlocks) {
        return Mth.clamp(beamRangeBlocks, MIN_BEAM_RANGE_BLOCKS, MAX_BEAM_RANGE_BLOCKS);
    }

    /**
     * Masks off the bits above 24, so 0xFF123456 becomes 0x123456; the rainbow and cycle sentinels
     * are kept as they are.
     */
    private static int clampColor(int colorRgb) {
        if (colorRgb == RAINBOW_COLOR || colorRgb == CYCLE_COLOR) {
            return colorRgb;
        }
        return colorRgb & 0xFFFFFF;
    }

    private static int clampEffectMode(int effectMode) {
        // Out-of-range modes are pinned to the nearest end: 5 becomes 2 and -1 becomes 0.
        return Mth.clamp(effectMode, 0, EFFECT_MODE_COUNT - 1);
    }
}
