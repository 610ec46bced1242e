/*
 * Models, once per rendered frame, the beam of each loaded tracking spotlight on the client: its
 * lens position, direction, length after marching into blocks, cone radii, colour and aim.
 * prepareFrame runs at the after-sky stage, collects loaded spotlights, refreshes each one's entry
 * in a position-keyed cache stamped with the current frame generation, and evicts entries that
 * were not refreshed. getRenderData hands a renderer the beam for one spotlight, recomputing it if
 * the entry is stale. adjustPackedLight raises an entity's block light while it stands in an
 * active beam. All state is static and tied to one cached level, and changing level or calling
 * clear resets it.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Never instantiated; every method works on the static fields below.
 */
public final class TrackingSpotlightClientLighting {

    /**
     * The beam pivots about the block centre, and the lens sits LENS_OFFSET along the beam from
     * it, so a level beam pointing north starts at z + 0.5 - 0.385 = z + 0.115.
     */
    static final double PIVOT_X = 0.5D;

    static final double PIVOT_Y = 0.5D;

    static final double PIVOT_Z = 0.5D;

    static final double LENS_OFFSET = 0.385D;

    /**
     * Cone radius at the lens; radiusAt widens it linearly to outerEndRadius at the beam's end.
     */
    static final double START_RADIUS = 0.075D;

    /**
     * Spacing of samples in traceBeam, so a 20-block range is probed at 40 points.
     */
    private static final double RAY_STEP = 0.5D;

    /**
     * Caps only the growth term, so an end radius never exceeds 0.16 + 10.
     */
    private static final double MAX_BEAM_END_RADIUS = 10.0D;

    /**
     * Keyed by BlockPos.asLong; entries persist across frames so BeamData objects are reused
     * rather than reallocated.
     */
    private static final Long2ObjectOpenHashMap<BeamData> BEAMS_BY_POSITION = new Long2ObjectOpenHashMap<>();

    /**
     * Beams whose update succeeded this frame; adjustPackedLight scans only these.
     */
    private static final List<BeamData> ACTIVE_BEAMS = new ArrayList<>();

    /**
     * Reused for collectLoadedSpotlights and emptied after use so it holds no block entities
     * between frames.
     */
    private static final List<TrackingSpotlightBlockEntity> SPOTLIGHT_SCRATCH = new ArrayList<>();

    @Nullable
    private static Level cachedLevel;

    /**
     * A BeamData whose generation equals this value was refreshed in the current frame.
     */
    private static long frameGeneration;

    private TrackingSpotlightClientLighting() {
    }

    public static void prepareFrame(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; doing the work at one stage keeps it to
        // one refresh per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }

        Level level = Minecraft.getInstance().level;
        if (level == null) {
            clearInternal();
            return;
        }

        // Cached positions belong to the previous world and must not survive the switch.
        if (cachedLevel != level) {
            clearInternal();
            cachedLevel = level;
        }

        // Bumping the counter marks every cached entry stale until updateBeam restamps it.
        frameGeneration++;
        ACTIVE_BEAMS.clear();
        SPOTLIGHT_SCRATCH.clear();

        TrackingSpotlightBlockEntity.collectLoadedSpotlights(level, SPOTLIGHT_SCRATCH);
        for (TrackingSpotlightBlockEntity spotlight : SPOTLIGHT_SCRATCH) {
            // The partial tick lets pan, tilt and aim interpolate between game ticks.
            updateBeam(level, spotlight, event.getPartialTick());
        }
        SPOTLIGHT_SCRATCH.clear();

        // Drop beams whose spotlight was not seen this frame.
        ObjectIterator<BeamData> iterator = BEAMS_BY_POSITION.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().generation != frameGeneration) {
                iterator.remove();
            }
        }
    }

    @Nullable
    static BeamData getRenderData(TrackingSpotlightBlockEntity spotlight, float partialTick) {
        Level level = spotlight.getLevel();
        if (level == null) {
            return null;
        }

        if (cachedLevel != level) {
            clearInternal();
            cachedLevel = level;
            // After clearInternal the counter is 0, the same as an unstamped field, so it is moved
            // on to 1.
            frameGeneration++;
        }

        BeamData data = BEAMS_BY_POSITION.get(spotlight.getBlockPos().asLong());
        if (data == null || data.generation != frameGeneration) {
            data = updateBeam(level, spotlight, partialTick);
        }
        return data != null && data.length > 0.02D ? data : null;
    }

    /**
     * Packed light carries block and sky light; only block light is raised, to the brightest beam
     * reaching the entity, and sky light is kept.
     */
    public static int adjustPackedLight(Entity entity, float partialTick, int originalPackedLight) {
        if (entity.level() != cachedLevel || ACTIVE_BEAMS.isEmpty()) {
            return originalPackedLight;
        }

        // Interpolating with the partial tick keeps lighting smooth for moving entities.
        double entityX = Mth.lerp(partialTick, entity.xo, entity.getX());
        double entityFeetY = Mth.lerp(partialTick, entity.yo, entity.getY());
        double entityZ = Mth.lerp(partialTick, entity.zo, entity.getZ());
        // A floor of 0.2 lets very thin entities still catch a beam.
        double entityRadius = Math.max(0.2D, entity.getBbWidth() * 0.5D);
        int enhancedBlockLight = LightTexture.block(originalPackedLight);

        for (BeamData beam : ACTIVE_BEAMS) {
            enhancedBlockLight = Math.max(
                    enhancedBlockLight,
                    beam.getEntityBlockLight(entityX, entityFeetY, entityZ, entity.getBbHeight(), entityRadius)
            );
            // 15 is the top block light level, so no later beam can raise it.
            if (enhancedBlockLight >= 15) {
                break;
            }
        }

        if (enhancedBlockLight == LightTexture.block(originalPackedLight)) {
            return originalPackedLight;
        }

        return LightTexture.pack(enhancedBlockLight, LightTexture.sky(originalPackedLight));
    }

    /**
     * Only clears when the given level is the cached one, so unloading another level leaves
     * current beams alone.
     */
    public static void clear(Level level) {
        if (cachedLevel == level) {
            clearInternal();
        }
    }

    @Nullable
    private static BeamData updateBeam(Level level, TrackingSpotlightBlockEntity spotlight, float partialTick) {
        TrackingSpotlightSettings settings = spotlight.getSettings();
        long positionKey = spotlight.getBlockPos().asLong();
        BeamData data = BEAMS_BY_POSITION.get(positionKey);
        if (data == null) {
            data = new BeamData(positionKey);
            BEAMS_BY_POSITION.put(positionKey, data);
        }
        data.generation = frameGeneration;

        if (!data.update(level, spotlight, partialTick, settings)) {
            return null;
        }
        ACTIVE_BEAMS.add(data);
        return data;
    }

    private static void clearInternal() {
        cachedLevel = null;
        frameGeneration = 0L;
        BEAMS_BY_POSITION.clear();
        ACTIVE_BEAMS.clear();
        SPOTLIGHT_SCRATCH.clear();
    }

    /**
     * Mutable per-spotlight beam record, rewritten in place each frame; fields are package-visible
     * for the renderer.
     */
    static final class BeamData {

        final long sourcePosition;
        /**
         * Reused for every sample so traceBeam allocates no positions.
         */
        final BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        long generation;
        double startX;
        double startY;
        double startZ;
        double directionX;
        double directionY;
        double directionZ;
        double length;
        double outerEndRadius;
        /**
         * When true, surface coordinates hold the hit point and the normal fields hold an
         * axis-aligned unit face normal.
         */
        boolean hasSurfaceHit;
        double surfaceX;
        double surfaceY;
        double surfaceZ;
        int surfaceNormalX;
        int surfaceNormalY;
        int surfaceNormalZ;
        int brightnessPercent;
        int colorRgb;
        boolean hasTrackingAim;
        double aimX;
        double aimY;
        double aimZ;
        @Nullable
        UUID targetUuid;

        private BeamData(long sourcePosition) {
            this.sourcePosition = sourcePosition;
        }

        private boolean update(
                Level level,
                TrackingSpotlightBlockEntity spotlight,
                float partialTick,
                TrackingSpotlightSettings settings
        ) {
            // Zero length makes getRenderData reject the beam.
            if (!settings.active() || settings.brightnessPercent() <= 0) {
                length = 0.0D;
                hasSurfaceHit = false;
                return false;
            }

            BlockState state = spotlight.getBlockState();
            // Falls back to NORTH if the state lacks the FACING property.
            Direction facing = state.hasProperty(TrackingSpotlightBlock.FACING)
                    ? state.getValue(TrackingSpotlightBlock.FACING)
                    : Direction.NORTH;
            // Facing south (yaw 0) with no pan or tilt gives direction (0, 0, 1); positive tilt
            // points downward, and 90 degrees points straight down.
            double worldYaw = Math.toRadians(facing.toYRot() + spotlight.getRenderPan(partialTick));
            double tilt = Math.toRadians(spotlight.getRenderTilt(partialTick));
            double horizontal = Math.cos(tilt);

            // horizontal² + directionY² = 1, so the direction is a unit vector and distances along
            // it are in blocks.
            directionX = -Math.sin(worldYaw) * horizontal;
            directionY = -Math.sin(tilt);
            directionZ = Math.cos(worldYaw) * horizontal;
            startX = spotlight.getBlockPos().getX() + PIVOT_X + directionX * LENS_OFFSET;
            startY = spotlight.getBlockPos().getY() + PIVOT_Y + directionY * LENS_OFFSET;
            startZ = spotlight.getBlockPos().getZ() + PIVOT_Z + directionZ * LENS_OFFSET;
            brightnessPercent = settings.brightnessPercent();
            colorRgb = settings.colorRgb();
            hasTrackingAim = spotlight.hasClientTrackingAim();
            // The target UUID is kept only while tracking aim is present.
            targetUuid = hasTrackingAim ? spotlight.getResolvedTargetUuid() : null;
            if (hasTrackingAim) {
                aimX = spotlight.getRenderAimX(partialTick);
                aimY = spotlight.getRenderAimY(partialTick);
                aimZ = spotlight.getRenderAimZ(partialTick);
            }

            // A size of 100 percent and a range of 20 give an end radius of 0.16 + 20 × (0.008 +
            // 0.015) = 0.62.
            double sizeScale = Mth.clamp(settings.beamSizePercent(), TrackingSpotlightSettings.MIN_BEAM_SIZE, TrackingSpotlightSettings.MAX_BEAM_SIZE) / 100.0D;
            double requestedLength = settings.beamRangeBlocks();
            outerEndRadius = 0.16D
                    + Math.min(MAX_BEAM_END_RADIUS, requestedLength * (0.008D + sizeScale * 0.015D));
            traceBeam(level, spotlight.getBlockPos(), requestedLength);
            // A beam blocked or cut off almost at the lens is not worth drawing.
            if (this.length <= 0.02D) {
                return false;
            }
            // A blocked beam gets a cone sized for its shortened length.
            if (this.length < requestedLength) {
                outerEndRadius = 0.16D
                        + Math.min(MAX_BEAM_END_RADIUS, this.length * (0.008D + sizeScale * 0.015D));
            }
            return true;
        }

        /**
         * Marches from the lens in RAY_STEP increments; if nothing is hit, the length stays the
         * full requested range.
         */
        private void traceBeam(Level level, BlockPos sourcePos, double requestedLength) {
            hasSurfaceHit = false;
            length = requestedLength;

            double previousDistance = 0.0D;
            // With a range under RAY_STEP the loop never runs and the full range is kept.
            for (double distance = RAY_STEP; distance <= requestedLength; distance += RAY_STEP) {
                double sampleX = startX + directionX * distance;
                double sampleY = startY + directionY * distance;
                double sampleZ = startZ + directionZ * distance;
                samplePos.set(Mth.floor(sampleX), Mth.floor(sampleY), Mth.floor(sampleZ));

                // Stops at the last loaded sample, with no surface hit.
                if (!level.hasChunkAt(samplePos)) {
                    length = previousDistance;
                    return;
                }
                // The spotlight's own block is skipped so its collision shape does not stop the
                // beam at the lens.
                if (samplePos.equals(sourcePos)) {
                    previousDistance = distance;
                    continue;
                }

                VoxelShape collisionShape = level.getBlockState(samplePos).getCollisionShape(level, samplePos);
                if (!collisionShape.isEmpty()) {
                    // The ray runs to full range so clip finds where the beam enters this block's
                    // shape.
                    Vec3 rayStart = new Vec3(startX, startY, startZ);
                    Vec3 rayEnd = new Vec3(
                            startX + directionX * requestedLength,
                            startY + directionY * requestedLength,
                            startZ + directionZ * requestedLength
                    );
                    BlockHitResult hit = collisionShape.clip(rayStart, rayEnd, samplePos);
                    if (hit != null) {
                        Vec3 hitLocation = hit.getLocation();
                        surfaceX = hitLocation.x;
                        surfaceY = hitLocation.y;
                        surfaceZ = hitLocation.z;
                        Direction normal = hit.getDirection();
                        surfaceNormalX = normal.getStepX();
                        surfaceNormalY = normal.getStepY();
                        surfaceNormalZ = normal.getStepZ();
                        // Pulling back 0.012 ends the beam just short of the face.
                        length = Math.max(0.0D, hitLocation.distanceTo(rayStart) - 0.012D);
                    } else {
                        // The exact clip missed; approximate the hit just before this sample.
                        setFallbackSurface(Math.max(previousDistance, distance - RAY_STEP * 0.55D));
                    }
                    hasSurfaceHit = true;
                    return;
                }
                previousDistance = distance;
            }
        }

        /**
         * The normal is the axis nearest the reverse of the beam, so a beam heading mostly along
         * +x gets the west face, (-1, 0, 0).
         */
        private void setFallbackSurface(double hitDistance) {
            length = Math.max(0.0D, hitDistance - 0.012D);
            surfaceX = startX + directionX * hitDistance;
            surfaceY = startY + directionY * hitDistance;
            surfaceZ = startZ + directionZ * hitDistance;
            Direction normal = Direction.getNearest((float) -directionX, (float) -directionY, (float) -directionZ);
            surfaceNormalX = normal.getStepX();
            surfaceNormalY = normal.getStepY();
            surfaceNormalZ = normal.getStepZ();
        }

        /**
         * With length 10, START_RADIUS 0.075 and end radius 0.62, the radius at 5 blocks is
         * 0.3475; distances past either end are clamped.
         */
        double radiusAt(double axialDistance) {
            if (length <= 0.00001D) {
                return START_RADIUS;
            }
            double progress = Mth.clamp(axialDistance / length, 0.0D, 1.0D);
            return Mth.lerp(progress, START_RADIUS, outerEndRadius);
        }

        /**
         * Returns a fade multiplier: near the lens it rises from 0 at 0.18 blocks to 1 at 1.35;
         * inside the cone it is 0.055 at the axis up to 0.18 at the edge, and it climbs back to 1
         * within 0.35 outside the edge.
         */
        float getCameraFade(double cameraX, double cameraY, double cameraZ) {
            double relativeX = cameraX - startX;
            double relativeY = cameraY - startY;
            double relativeZ = cameraZ - startZ;
            double distanceSqr = relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
            float lensFade = smoothStep(0.18D, 1.35D, Math.sqrt(distanceSqr));
            double axial = relativeX * directionX + relativeY * directionY + relativeZ * directionZ;
            // Beyond 0.35 past either end of the beam only the lens fade applies.
            if (axial < -0.35D || axial > length + 0.35D) {
                return lensFade;
            }

            double clampedAxial = Mth.clamp(axial, 0.0D, length);
            // Perpendicular distance from the axis, by Pythagoras on the unclamped projection.
            double radialSqr = Math.max(0.0D, distanceSqr - axial * axial);
            double radial = Math.sqrt(radialSqr);
            double radius = radiusAt(clampedAxial);
            float coneFade = 1.0F;
            if (radial <= radius) {
                float centerToEdge = radius <= 0.00001D ? 0.0F : (float) (radial / radius);
                coneFade = Mth.lerp(smoothStep(0.15D, 1.0D, centerToEdge), 0.055F, 0.18F);
            } else if (radial < radius + 0.35D) {
                coneFade = Mth.lerp(smoothStep(0.0D, 0.35D, radial - radius), 0.18F, 1.0F);
            }
            return Math.min(lensFade, coneFade);
        }

        /**
         * Feet, mid-body and head are sampled, and the brightest wins, so a beam crossing only
         * part of the entity still lights it.
         */
        private int getEntityBlockLight(double entityX, double entityFeetY, double entityZ, double entityHeight, double entityRadius) {
            int feetLight = getPointBlockLight(entityX, entityFeetY + 0.08D, entityZ, entityRadius);
            int centerLight = getPointBlockLight(entityX, entityFeetY + entityHeight * 0.52D, entityZ, entityRadius);
            int headLight = getPointBlockLight(entityX, entityFeetY + Math.max(0.1D, entityHeight - 0.1D), entityZ, entityRadius);
            return Math.max(feetLight, Math.max(centerLight, headLight));
        }

        private int getPointBlockLight(double entityX, double entityY, double entityZ, double entityRadius) {
            double relativeX = entityX - startX;
            double relativeY = entityY - startY;
            double relativeZ = entityZ - startZ;
            double axial = relativeX * directionX + relativeY * directionY + relativeZ * directionZ;
            // Points behind the lens or past the end (plus the entity's radius) get nothing.
            if (axial <= 0.0D || axial >= length + entityRadius) {
                return 0;
            }

            double distanceSqr = relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
            double radial = Math.sqrt(Math.max(0.0D, distanceSqr - axial * axial));
            // Widening the cone by the entity's radius lights an entity whose edge, not just its
            // centre, is in the beam.
            double effectiveRadius = radiusAt(axial) + entityRadius;
            if (radial >= effectiveRadius) {
                return 0;
            }

            double centerStrength = 1.0D - radial / effectiveRadius;
            double smoothStrength = centerStrength * centerStrength * (3.0D - 2.0D * centerStrength);
            double brightness = Mth.clamp(brightnessPercent / 100.0D, 0.0D, 2.0D);
            // At 100 percent brightness a point on the axis gets 15 and one at half the effective
            // radius gets round(7.5) = 8; at 200 percent, 15 × √2 ≈ 21.2 is clamped to 15.
            return Mth.clamp((int) Math.round(15.0D * Math.sqrt(brightness) * smoothStrength), 0, 15);
        }

        /**
         * Hermite easing: 0 at or below edge0, 1 at or above edge1, smooth between; the edges must
         * differ.
         */
        private static float smoothStep(double edge0, double edge1, double value) {
            double normalized = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
            return (float) (normalized * normalized * (3.0D - 2.0D * normalized));
        }
    }
}
