/*
 * Keeps one spotlight fixture's settings and server-chosen target, sends both to clients, and
 * turns them on each client into eased pan, tilt and an aim point for rendering. On the server,
 * serverTick calls refreshServerTarget once every 10 ticks, at a tick offset set by the block
 * position. That call picks a player by mode and stores and broadcasts the pick only when it
 * changes. getUpdateTag adds the resolved target to the saved settings, and handleUpdateTag or
 * onDataPacket load both on the client. On the client, clientTick runs updateClientRotation, which
 * finds the local copy of that player, computes its aim point and steps toward the matching
 * angles; render getters interpolate previous and current values. Speaker methods and
 * handleNetworkChanged keep the active flag in step with a controller speaker, using a static weak
 * set of loaded spotlights to find them per level.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.example.stagebox.spotlight.TrackingSpotlightMode;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Single Tracking Spotlight fixture.
 *
 * The server owns target selection and settings. Every client independently
 * samples the local copy of the target player and smoothly eases toward it.
 */
public class TrackingSpotlightBlockEntity extends BlockEntity {
    /**
     * Server refresh period in ticks; it is also the modulus for each spotlight's stagger offset
     * in serverTick.
     */
    public static final int TARGET_REFRESH_INTERVAL_TICKS = 10;
    /**
     * In nearest-player mode another player must be more than this many blocks closer than the
     * current target before the spotlight switches to them.
     */
    private static final double TARGET_SWITCH_HYSTERESIS_BLOCKS = 2.0D;
    /**
     * Depth in blocks below the target's feet that the floor search scans, and the largest drop it
     * accepts.
     */
    private static final double MAX_CLIENT_FLOOR_ANCHOR_DROP = 4.0D;
    /**
     * Lift added above a found floor surface when computing the aim height.
     */
    private static final double FLOOR_AIM_OFFSET = 0.025D;

    /**
     * Weak keys let a spotlight leave the set once nothing else references it. The synchronized
     * wrapper needs manual locking while iterating, which collectLoadedSpotlights does.
     */
    private static final Set<TrackingSpotlightBlockEntity> LOADED_SPOTLIGHTS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Always replaced as a whole, through the constructor, withActive or a loaded copy, never
     * edited field by field here.
     */
    private TrackingSpotlightSettings settings = TrackingSpotlightSettings.defaults();
    /**
     * Position of the speaker whose on/off state this spotlight follows; null until applySettings
     * or refreshSpeakerConnection records one, and saved to disk.
     */
    @Nullable
    private BlockPos syncControllerPos;

    /**
     * Set by the server in setResolvedTarget and delivered to clients only through getUpdateTag;
     * saveAdditional does not write it.
     */
    private @Nullable UUID resolvedTargetUuid;
    private String resolvedTargetName = "";

    /**
     * Fields from here on are client render state, kept as previous/current pairs so renderers can
     * interpolate between ticks.
     */
    private boolean clientRotationInitialized;
    private float previousClientPan;
    private float clientPan;
    /**
     * Tilt starts at 45 degrees, but the first updateClientRotation snaps both pan and tilt to the
     * home angles.
     */
    private float previousClientTilt = 45.0F;
    private float clientTilt = 45.0F;
    /**
     * Cached local player instance, reused each tick while isValidClientTarget still accepts it.
     */
    private @Nullable Player clientTargetPlayer;
    /**
     * Reused by findNearbyFloorSurface so the per-tick downward scan does not allocate a position
     * per block.
     */
    private final BlockPos.MutableBlockPos clientFloorSamplePos = new BlockPos.MutableBlockPos();
    private boolean previousClientAimValid;
    private boolean clientAimValid;
    private double previousClientAimX;
    private double previousClientAimY;
    private double previousClientAimZ;
    private double clientAimX;
    private double clientAimY;
    private double clientAimZ;
    /**
     * Player the current aim belongs to; when it changes, the previous aim is marked invalid so
     * the beam does not interpolate from one player to another.
     */
    private @Nullable UUID clientAimTargetUuid;

    public TrackingSpotlightBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.TRACKING_SPOTLIGHT_BLOCK_ENTITY.get(), pos, state);
        // Seeds the active flag from the block state so a fresh entity matches its placed block;
        // loadAdditional later replaces the whole settings object.
        boolean active = state.hasProperty(TrackingSpotlightBlock.ACTIVE)
                && state.getValue(TrackingSpotlightBlock.ACTIVE);
        this.settings = TrackingSpotlightSettings.defaults().withActive(active);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // A box 384 blocks out in every direction keeps the long beam rendering while the fixture
        // block itself is off screen.
        double range = 384.0D;
        return new AABB(this.worldPosition).inflate(range);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration makes this spotlight visible to collectLoadedSpotlights; on the server the
        // wire network is also told this position is loaded.
        LOADED_SPOTLIGHTS.add(this);
        if (this.level != null && !this.level.isClientSide) {
            StageBoxSpeakerWireNetwork.markNetworkLoaded(this.level, this.worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        LOADED_SPOTLIGHTS.remove(this);
        // Clearing the client target and aim state makes hasClientTrackingAim report false after
        // removal.
        this.clientTargetPlayer = null;
        this.clientAimValid = false;
        this.previousClientAimValid = false;
        this.clientAimTargetUuid = null;
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Active", this.settings.active());
        tag.putBoolean("SyncWithSpeaker", this.settings.syncWithSpeaker());
        tag.putInt("TrackingMode", this.settings.mode());
        // The selected target's UUID and name are written only when present, and loadAdditional
        // treats their absence as no selection.
        if (this.settings.selectedTargetUuid() != null) {
            tag.putUUID("SelectedTargetUuid", this.settings.selectedTargetUuid());
        }
        if (!this.settings.selectedTargetName().isBlank()) {
            tag.putString("SelectedTargetName", this.settings.selectedTargetName());
        }
        tag.putInt("TrackingRangeBlocks", this.settings.trackingRangeBlocks());
        tag.putInt("RotationSpeedPercent", this.settings.rotationSpeedPercent());
        tag.putInt("ColorRgb", this.settings.colorRgb());
        tag.putInt("BrightnessPercent", this.settings.brightnessPercent());
        tag.putInt("BeamSizePercent", this.settings.beamSizePercent());
        tag.putInt("BeamRangeBlocks", this.settings.beamRangeBlocks());
        tag.putInt("HomePanDegrees", this.settings.homePanDegrees());
        tag.putInt("HomeTiltDegrees", this.settings.homeTiltDegrees());
        if (this.syncControllerPos != null) {
            tag.putLong("SyncControllerPos", this.syncControllerPos.asLong());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        TrackingSpotlightSettings defaults = TrackingSpotlightSettings.defaults();
        // Missing Active and SyncWithSpeaker keys read as false rather than the defaults, a
        // missing UUID becomes null and a missing name becomes empty; every other missing key
        // falls back to TrackingSpotlightSettings.defaults().
        this.settings = new TrackingSpotlightSettings(
                tag.contains("Active") && tag.getBoolean("Active"),
                tag.contains("SyncWithSpeaker") && tag.getBoolean("SyncWithSpeaker"),
                tag.contains("TrackingMode") ? tag.getInt("TrackingMode") : defaults.mode(),
                tag.hasUUID("SelectedTargetUuid") ? tag.getUUID("SelectedTargetUuid") : null,
                tag.contains("SelectedTargetName") ? tag.getString("SelectedTargetName") : "",
                tag.contains("TrackingRangeBlocks") ? tag.getInt("TrackingRangeBlocks") : defaults.trackingRangeBlocks(),
                tag.contains("RotationSpeedPercent") ? tag.getInt("RotationSpeedPercent") : defaults.rotationSpeedPercent(),
                tag.contains("ColorRgb") ? tag.getInt("ColorRgb") : defaults.colorRgb(),
                tag.contains("BrightnessPercent") ? tag.getInt("BrightnessPercent") : defaults.brightnessPercent(),
                tag.contains("BeamSizePercent") ? tag.getInt("BeamSizePercent") : defaults.beamSizePercent(),
                tag.contains("BeamRangeBlocks") ? tag.getInt("BeamRangeBlocks") : defaults.beamRangeBlocks(),
                tag.contains("HomePanDegrees") ? tag.getInt("HomePanDegrees") : defaults.homePanDegrees(),
                tag.contains("HomeTiltDegrees") ? tag.getInt("HomeTiltDegrees") : defaults.homeTiltDegrees());
        // Stored as a packed long; a missing key clears any earlier controller.
        this.syncControllerPos = tag.contains("SyncControllerPos")
                ? BlockPos.of(tag.getLong("SyncControllerPos"))
                : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        // The resolved target travels only in the client update tag, and its UUID and name are
        // sent together; no UUID means the client has no target.
        if (this.resolvedTargetUuid != null) {
            tag.putUUID("ResolvedTargetUuid", this.resolvedTargetUuid);
            tag.putString("ResolvedTargetName", this.resolvedTargetName);
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Runs loadAdditional first, which replaces the settings, and then reads the resolved
        // target, which only update tags carry.
        loadWithComponents(tag, registries);
        loadResolvedTarget(tag);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag and is sent when syncState calls sendBlockUpdated.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        // A packet without a tag leaves the client state unchanged.
        if (tag != null) {
            handleUpdateTag(tag, registries);
        }
    }

    private void loadResolvedTarget(CompoundTag tag) {
        UUID previousTarget = this.resolvedTargetUuid;
        this.resolvedTargetUuid = tag.hasUUID("ResolvedTargetUuid") ? tag.getUUID("ResolvedTargetUuid") : null;
        this.resolvedTargetName = tag.contains("ResolvedTargetName")
                ? TrackingSpotlightSettings.sanitizeTargetName(tag.getString("ResolvedTargetName"))
                : "";
        // On a new target the cached player and both aim flags are dropped, so the next client
        // tick looks the player up again and does not interpolate from the old player's position.
        if (!Objects.equals(previousTarget, this.resolvedTargetUuid)) {
            this.clientTargetPlayer = null;
            this.clientAimValid = false;
            this.previousClientAimValid = false;
            this.clientAimTargetUuid = null;
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TrackingSpotlightBlockEntity spotlight) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // floorMod keeps the offset in 0..9 even for negative packed positions. An offset of 3
        // refreshes at game times 3, 13, 23 and so on, spreading many spotlights across ticks.
        long staggerOffset = Math.floorMod(pos.asLong(), TARGET_REFRESH_INTERVAL_TICKS);
        if (Math.floorMod(level.getGameTime(), TARGET_REFRESH_INTERVAL_TICKS) == staggerOffset) {
            spotlight.refreshServerTarget(serverLevel);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, TrackingSpotlightBlockEntity spotlight) {
        if (!level.isClientSide) {
            return;
        }
        spotlight.updateClientRotation(level, state);
    }

    private void refreshServerTarget(ServerLevel level) {
        UUID nextTargetUuid = null;
        String nextTargetName = "";
        // Only SELECTED_PLAYER and NEAREST_PLAYER produce a target; an inactive spotlight or any
        // other mode resolves to no target.
        TrackingSpotlightMode mode = TrackingSpotlightMode.byId(this.settings.mode());
        if (this.settings.active() && mode == TrackingSpotlightMode.SELECTED_PLAYER) {
            // The selected player must be online, in this level, alive, not spectating and within
            // range; otherwise the target is cleared until a later refresh finds them valid.
            ServerPlayer selected = getValidSelectedPlayer(level);
            if (selected != null) {
                nextTargetUuid = selected.getUUID();
                nextTargetName = selected.getGameProfile().getName();
            }
        } else if (this.settings.active() && mode == TrackingSpotlightMode.NEAREST_PLAYER) {
            ServerPlayer nearest = chooseNearestPlayer(level);
            if (nearest != null) {
                nextTargetUuid = nearest.getUUID();
                nextTargetName = nearest.getGameProfile().getName();
            }
        }
        // Called on every refresh, but it syncs only when the UUID or name actually changed.
        setResolvedTarget(nextTargetUuid, nextTargetName);
    }

    private @Nullable ServerPlayer getValidSelectedPlayer(ServerLevel level) {
        UUID selectedUuid = this.settings.selectedTargetUuid();
        if (selectedUuid == null) {
            return null;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(selectedUuid);
        return isValidServerTarget(level, player) ? player : null;
    }

    private @Nullable ServerPlayer chooseNearestPlayer(ServerLevel level) {
        // The cast comes before the multiply so squaring a large range cannot overflow int.
        double rangeSqr = (double) this.settings.trackingRangeBlocks() * this.settings.trackingRangeBlocks();
        ServerPlayer nearest = null;
        double nearestDistanceSqr = Double.MAX_VALUE;
        ServerPlayer current = null;
        double currentDistanceSqr = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            if (!isValidServerTarget(level, player)) {
                continue;
            }
            // Distances are measured from the block's center.
            double distanceSqr = player.distanceToSqr(
                    this.worldPosition.getX() + 0.5D,
                    this.worldPosition.getY() + 0.5D,
                    this.worldPosition.getZ() + 0.5D);
            if (distanceSqr > rangeSqr) {
                continue;
            }
            // Records the present target's distance if it is still eligible this round, for the
            // hysteresis check below.
            if (player.getUUID().equals(this.resolvedTargetUuid)) {
                current = player;
                currentDistanceSqr = distanceSqr;
            }
            if (distanceSqr < nearestDistanceSqr) {
                nearest = player;
                nearestDistanceSqr = distanceSqr;
            }
        }
        // Compares real distances, not squares. With the current target at 10 blocks and the
        // nearest at 8.5, 8.5 + 2 = 10.5 >= 10 keeps the current one; with the nearest at 7, 9 <
        // 10 switches.
        if (current != null && nearest != null && nearest != current &&
                Math.sqrt(nearestDistanceSqr) + TARGET_SWITCH_HYSTERESIS_BLOCKS >= Math.sqrt(currentDistanceSqr)) {
            return current;
        }
        return nearest;
    }

    private boolean isValidServerTarget(ServerLevel level, @Nullable ServerPlayer player) {
        // Players in other dimensions, dead players and spectators are rejected before the range
        // test.
        if (player == null || player.serverLevel() != level || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        double range = this.settings.trackingRangeBlocks();
        return player.distanceToSqr(
                this.worldPosition.getX() + 0.5D,
                this.worldPosition.getY() + 0.5D,
                this.worldPosition.getZ() + 0.5D) <= range * range;
    }

    private void setResolvedTarget(@Nullable UUID uuid, String name) {
        // Comparing the sanitized name avoids a resync when the raw name differs only in ways
        // sanitizing removes.
        String normalizedName = TrackingSpotlightSettings.sanitizeTargetName(name);
        if (Objects.equals(this.resolvedTargetUuid, uuid) && this.resolvedTargetName.equals(normalizedName)) {
            return;
        }
        this.resolvedTargetUuid = uuid;
        this.resolvedTargetName = normalizedName;
        syncState();
    }

    private void updateClientRotation(Level level, BlockState state) {
        // Current values move to previous first, so render interpolation runs from last tick's
        // pose. The aim is marked invalid and becomes valid again only if updateClientAim runs
        // this tick.
        this.previousClientPan = this.clientPan;
        this.previousClientTilt = this.clientTilt;
        this.previousClientAimValid = this.clientAimValid;
        this.previousClientAimX = this.clientAimX;
        this.previousClientAimY = this.clientAimY;
        this.previousClientAimZ = this.clientAimZ;
        this.clientAimValid = false;

        // Home angles are the goal whenever the spotlight is inactive, FIXED or has no usable
        // local target, so it eases back home.
        float targetPan = this.settings.homePanDegrees();
        float targetTilt = this.settings.homeTiltDegrees();
        TrackingSpotlightMode mode = TrackingSpotlightMode.byId(this.settings.mode());
        this.clientTargetPlayer = resolveClientTarget(level);
        if (this.settings.active() && mode != TrackingSpotlightMode.FIXED && this.clientTargetPlayer != null) {
            double beamX = this.worldPosition.getX() + 0.5D;
            double beamY = this.worldPosition.getY() + 0.49D;
            double beamZ = this.worldPosition.getZ() + 0.5D;
            updateClientAim(level, this.clientTargetPlayer);
            double dx = this.clientAimX - beamX;
            double dy = this.clientAimY - beamY;
            double dz = this.clientAimZ - beamZ;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // atan2(-dx, dz) yields a yaw where 0 faces +Z and 90 faces -X. Subtracting the
            // facing's yaw, or 180 without a FACING property, makes pan relative to the block:
            // facing north (180) with the target due north gives pan 0.
            float worldYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float homeYaw = state.hasProperty(TrackingSpotlightBlock.FACING)
                    ? state.getValue(TrackingSpotlightBlock.FACING).toYRot()
                    : 180.0F;
            targetPan = Mth.wrapDegrees(worldYaw - homeYaw);
            // Positive tilt points downward: a target 3 blocks lower and 3 blocks away gives 45.
            // The result is clamped to -15..90, where 90 is straight down.
            targetTilt = Mth.clamp((float) Math.toDegrees(Math.atan2(-dy, horizontal)), -15.0F, 90.0F);
        } else {
            // Forgetting the aim owner means the next acquired target starts without
            // interpolation.
            this.clientAimTargetUuid = null;
        }

        if (!this.clientRotationInitialized) {
            // The first tick snaps current and previous to home, so the beam starts at rest there
            // instead of sweeping from 0 and 45.
            this.clientPan = this.previousClientPan = this.settings.homePanDegrees();
            this.clientTilt = this.previousClientTilt = this.settings.homeTiltDegrees();
            this.clientRotationInitialized = true;
        }

        // Maximum degrees moved per tick: 0.25 at 0% speed, and 0.25 + 100 × 0.055 = 5.75 at 100%.
        float maxStep = 0.25F + this.settings.rotationSpeedPercent() * 0.055F;
        // Pan moves along the wrapped difference so it takes the short way across ±180; tilt is
        // stepped linearly.
        this.clientPan = moveAngleTowards(this.clientPan, targetPan, maxStep);
        this.clientTilt = moveTowards(this.clientTilt, targetTilt, maxStep);
    }

    private void updateClientAim(Level level, Player target) {
        UUID targetUuid = target.getUUID();
        // Switching players invalidates the previous aim so the render getters use only the new
        // position this tick.
        if (!Objects.equals(this.clientAimTargetUuid, targetUuid)) {
            this.previousClientAimValid = false;
        }
        this.clientAimTargetUuid = targetUuid;
        this.clientAimX = target.getX();
        this.clientAimZ = target.getZ();

        double feetY = target.getY();
        // A riding target skips the floor search and aims just above its feet; the same fallback
        // applies when no floor is found.
        double floorSurfaceY = target.isPassenger()
                ? Double.NaN
                : findNearbyFloorSurface(level, this.clientAimX, feetY, this.clientAimZ);
        this.clientAimY = Double.isFinite(floorSurfaceY)
                ? floorSurfaceY + FLOOR_AIM_OFFSET
                : feetY + 0.08D;
        this.clientAimValid = true;
    }

    /**
     * Scans the target's block column downward from the block at feet + 0.25 to feet − 4 and
     * returns the top of the first collision shape lying between 0.35 above and 4 below the feet,
     * or NaN. For feet at 64.0 on a full block at 63, y 64 is empty, y 63 gives surface 64.0 with
     * drop 0, and the aim becomes 64.025.
     */
    private double findNearbyFloorSurface(Level level, double targetX, double feetY, double targetZ) {
        int blockX = Mth.floor(targetX);
        int blockZ = Mth.floor(targetZ);
        int startY = Mth.floor(feetY + 0.25D);
        int minimumY = Mth.floor(feetY - MAX_CLIENT_FLOOR_ANCHOR_DROP);
        for (int blockY = startY; blockY >= minimumY; blockY--) {
            this.clientFloorSamplePos.set(blockX, blockY, blockZ);
            // Stops at the first unloaded chunk and returns NaN, falling back to feet height.
            if (!level.hasChunkAt(this.clientFloorSamplePos)) {
                return Double.NaN;
            }
            VoxelShape collisionShape = level.getBlockState(this.clientFloorSamplePos)
                    .getCollisionShape(level, this.clientFloorSamplePos);
            if (collisionShape.isEmpty()) {
                continue;
            }
            double surfaceY = blockY + collisionShape.max(Direction.Axis.Y);
            double drop = feetY - surfaceY;
            // A surface too far above the feet is skipped and the scan keeps going lower.
            if (drop >= -0.35D && drop <= MAX_CLIENT_FLOOR_ANCHOR_DROP) {
                return surfaceY;
            }
        }
        return Double.NaN;
    }

    /**
     * Reuses the cached player while valid, otherwise scans local players for the resolved UUID.
     * Null when the player is absent, out of range or dead locally, even if the server still
     * tracks them.
     */
    private @Nullable Player resolveClientTarget(Level level) {
        if (this.resolvedTargetUuid == null) {
            return null;
        }
        if (isValidClientTarget(level, this.clientTargetPlayer)) {
            return this.clientTargetPlayer;
        }
        for (Player player : level.players()) {
            if (this.resolvedTargetUuid.equals(player.getUUID()) && isValidClientTarget(level, player)) {
                return player;
            }
        }
        return null;
    }

    private boolean isValidClientTarget(Level level, @Nullable Player player) {
        // The UUID check rejects a cached player left over from an earlier target; the other
        // checks repeat the server's, applied to the local copy.
        if (player == null || player.level() != level || !player.isAlive() || player.isSpectator()
                || !player.getUUID().equals(this.resolvedTargetUuid)) {
            return false;
        }
        double range = this.settings.trackingRangeBlocks();
        return player.distanceToSqr(
                this.worldPosition.getX() + 0.5D,
                this.worldPosition.getY() + 0.5D,
                this.worldPosition.getZ() + 0.5D) <= range * range;
    }

    /**
     * Only the difference is wrapped into [-180, 180), so the result itself may move past ±180:
     * from 170 toward -170 the difference is 20, and the pan grows past 180.
     */
    private static float moveAngleTowards(float current, float target, float maxStep) {
        return current + Mth.clamp(Mth.wrapDegrees(target - current), -maxStep, maxStep);
    }

    private static float moveTowards(float current, float target, float maxStep) {
        return current + Mth.clamp(target - current, -maxStep, maxStep);
    }

    public TrackingSpotlightSettings getSettings() {
        return this.settings;
    }

    public @Nullable UUID getResolvedTargetUuid() {
        return this.resolvedTargetUuid;
    }

    public String getResolvedTargetName() {
        return this.resolvedTargetName;
    }

    public @Nullable BlockPos getSyncControllerPos() {
        return this.syncControllerPos;
    }

    public @Nullable Player getClientTargetPlayer() {
        return this.clientTargetPlayer;
    }

    /**
     * Interpolating along the wrapped difference keeps a pan crossing ±180 from spinning the long
     * way round in one frame.
     */
    public float getRenderPan(float partialTick) {
        return this.previousClientPan + Mth.wrapDegrees(this.clientPan - this.previousClientPan) * partialTick;
    }

    public float getRenderTilt(float partialTick) {
        return Mth.lerp(partialTick, this.previousClientTilt, this.clientTilt);
    }

    /**
     * True only for a tick in which updateClientAim ran for a usable target.
     */
    public boolean hasClientTrackingAim() {
        return this.clientAimValid;
    }

    public double getRenderAimX(float partialTick) {
        // Without a valid previous aim the current point is returned, so the first frame on a new
        // target does not lerp from stale coordinates.
        return this.previousClientAimValid ? Mth.lerp(partialTick, this.previousClientAimX, this.clientAimX) : this.clientAimX;
    }

    public double getRenderAimY(float partialTick) {
        return this.previousClientAimValid ? Mth.lerp(partialTick, this.previousClientAimY, this.clientAimY) : this.clientAimY;
    }

    public double getRenderAimZ(float partialTick) {
        return this.previousClientAimValid ? Mth.lerp(partialTick, this.previousClientAimZ, this.clientAimZ) : this.clientAimZ;
    }

    /**
     * When the request syncs with a speaker, its active flag is overridden by the speaker's state.
     * The controller position is always recorded, the block state follows the applied active flag,
     * and FIXED mode clears the resolved target at once.
     */
    public void applySettings(TrackingSpotlightSettings requested, BlockPos controllerPos, boolean speakerActive) {
        TrackingSpotlightSettings applied = requested.syncWithSpeaker()
                ? requested.withActive(speakerActive)
                : requested;
        // An immutable copy stops a caller's mutable position from later changing the stored
        // controller.
        BlockPos normalizedController = controllerPos.immutable();
        // A sync is sent only when the settings or the controller differ from what was stored.
        boolean changed = !this.settings.equals(applied)
                || !normalizedController.equals(this.syncControllerPos);
        this.settings = applied;
        this.syncControllerPos = normalizedController;
        updateActiveBlockState(applied.active());
        if (TrackingSpotlightMode.byId(applied.mode()) == TrackingSpotlightMode.FIXED) {
            this.resolvedTargetUuid = null;
            this.resolvedTargetName = "";
        }
        if (changed) {
            syncState();
        }
    }

    /**
     * Records a possibly new controller; if the spotlight follows its speaker and the states
     * differ, it adopts the speaker's state, and it syncs only on a change.
     */
    public void refreshSpeakerConnection(BlockPos controllerPos, boolean speakerActive) {
        BlockPos normalizedController = controllerPos.immutable();
        boolean changed = !normalizedController.equals(this.syncControllerPos);
        this.syncControllerPos = normalizedController;
        if (this.settings.syncWithSpeaker() && this.settings.active() != speakerActive) {
            this.settings = this.settings.withActive(speakerActive);
            updateActiveBlockState(speakerActive);
            changed = true;
        }
        if (changed) {
            syncState();
        }
    }

    public void applySpeakerSync(BlockPos controllerPos, boolean speakerActive) {
        // Only the recorded controller can switch the spotlight, only while syncing is on, and
        // only when the state would actually change.
        if (!this.settings.syncWithSpeaker() || this.syncControllerPos == null
                || !this.syncControllerPos.equals(controllerPos) || this.settings.active() == speakerActive) {
            return;
        }
        this.settings = this.settings.withActive(speakerActive);
        updateActiveBlockState(speakerActive);
        syncState();
    }

    public void turnOffAfterLinkLost() {
        // Manually controlled or already-off spotlights are left alone.
        if (!this.settings.syncWithSpeaker() || !this.settings.active()) {
            return;
        }
        this.settings = this.settings.withActive(false);
        updateActiveBlockState(false);
        syncState();
    }

    private void updateActiveBlockState(boolean active) {
        // The block's ACTIVE property changes only on the server; clients receive it through the
        // block update.
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        BlockState state = getBlockState();
        // setBlock is called only when the property differs, avoiding redundant neighbour and
        // client updates.
        if (state.hasProperty(TrackingSpotlightBlock.ACTIVE)
                && state.getValue(TrackingSpotlightBlock.ACTIVE) != active) {
            this.level.setBlock(this.worldPosition, state.setValue(TrackingSpotlightBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    private void syncState() {
        // setChanged marks the entity for saving; resending the unchanged block state triggers
        // getUpdatePacket for watching clients.
        setChanged();
        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public static List<TrackingSpotlightBlockEntity> getLoadedSpotlights(@Nullable Level level) {
        List<TrackingSpotlightBlockEntity> spotlights = new ArrayList<>();
        collectLoadedSpotlights(level, spotlights);
        return spotlights;
    }

    public static void collectLoadedSpotlights(@Nullable Level level, List<TrackingSpotlightBlockEntity> destination) {
        // Iterating a synchronized set requires holding its lock. Removed spotlights and those in
        // other levels are skipped, and a null level matches only spotlights that have no level.
        synchronized (LOADED_SPOTLIGHTS) {
            for (TrackingSpotlightBlockEntity spotlight : LOADED_SPOTLIGHTS) {
                if (spotlight != null && !spotlight.isRemoved() && spotlight.getLevel() == level) {
                    destination.add(spotlight);
                }
            }
        }
    }

    /**
     * Server-side pass after wiring changes. It gathers syncing spotlights that have a controller,
     * keyed by position, then walks each speaker network once. A spotlight is matched only in a
     * network holding both it and its controller, and takes that controller's state; unmatched
     * ones are turned off.
     */
    public static void handleNetworkChanged(Level level) {
        if (level == null || level.isClientSide) {
            return;
        }
        Map<BlockPos, TrackingSpotlightBlockEntity> pending = new HashMap<>();
        for (TrackingSpotlightBlockEntity spotlight : getLoadedSpotlights(level)) {
            if (spotlight.settings.syncWithSpeaker() && spotlight.syncControllerPos != null) {
                pending.put(spotlight.getBlockPos().immutable(), spotlight);
            }
        }
        if (pending.isEmpty()) {
            return;
        }

        Set<BlockPos> processedSpeakers = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            // Every speaker in a walked network is marked processed, so the same network is not
            // rebuilt for each of its members.
            if (!processedSpeakers.add(speaker.getBlockPos().immutable())) {
                continue;
            }
            StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot network =
                    StageBoxSpeakerWireNetwork.findConnectedNetwork(speaker);
            Map<BlockPos, StageBoxSpeakerBlockEntity> networkSpeakers = new HashMap<>();
            for (StageBoxSpeakerBlockEntity connectedSpeaker : network.speakers()) {
                processedSpeakers.add(connectedSpeaker.getBlockPos().immutable());
                networkSpeakers.put(connectedSpeaker.getBlockPos().immutable(), connectedSpeaker);
            }
            for (TrackingSpotlightBlockEntity connected : network.trackingSpotlights()) {
                // Matched by position, and the pending instance is the one updated.
                TrackingSpotlightBlockEntity pendingSpotlight = pending.get(connected.getBlockPos());
                if (pendingSpotlight == null) {
                    continue;
                }
                // Looked up by the spotlight's stored controller position among this network's
                // speakers only.
                StageBoxSpeakerBlockEntity controller = networkSpeakers.get(pendingSpotlight.syncControllerPos);
                if (controller != null) {
                    pendingSpotlight.applySpeakerSync(controller.getBlockPos(), controller.isActive());
                    // Matched spotlights leave the map so the final loop does not turn them off.
                    pending.remove(connected.getBlockPos());
                }
            }
        }

        // Anything left had no network containing both it and its controller, so it is switched
        // off if it was syncing and on.
        for (TrackingSpotlightBlockEntity disconnected : pending.values()) {
            disconnected.turnOffAfterLinkLost();
        }
    }
}
