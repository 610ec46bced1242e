/*
 * Draws coloured, full-bright panels on the outer faces of connected pixel-light blocks once per
 * frame, at the after-block-entities render stage. A static cache for the current level turns each
 * connected component into one group and sorts its exposed members into chunk-section buckets of
 * flat parallel arrays. The cache is rebuilt only when the network manager's topology revision
 * changes. Each frame, every group's frame state is first prepared from its settings and the
 * animation time. Visible sections are then walked, each member's colour is computed from its
 * index in the component, and up to six camera-relative quads are written into one translucent
 * emissive buffer that is flushed at the end.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.pixel.PixelLightSettings;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Static-only renderer; the private constructor prevents instances and all state lives in the
 * single static cache.
 */
public final class PixelLightBatchRenderer {
    /**
     * The panels sample this block-atlas sprite only for UVs; the per-vertex colour written in
     * putVertex tints it to the computed pixel colour.
     */
    private static final ResourceLocation PANEL_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "block/white_concrete");
    /**
     * One render type for every quad, using the same block atlas the sprite comes from, so a
     * single endBatch call at the end of render flushes everything.
     */
    private static final RenderType RENDER_TYPE = RenderType.entityTranslucentEmissive(
            InventoryMenu.BLOCK_ATLAS);

    /**
     * Identity matrices are enough because vertex positions are already made camera-relative by
     * subtracting the camera position in render.
     */
    private static final Matrix4f IDENTITY_POSE_MATRIX = new Matrix4f();
    private static final Matrix3f IDENTITY_NORMAL_MATRIX = new Matrix3f();

    /**
     * Bit flags for the face mask; all six fit in the low bits of the byte stored per member in
     * SectionBuilder.
     */
    private static final int FACE_NORTH = 1;
    private static final int FACE_SOUTH = 1 << 1;
    private static final int FACE_WEST = 1 << 2;
    private static final int FACE_EAST = 1 << 3;
    private static final int FACE_UP = 1 << 4;
    private static final int FACE_DOWN = 1 << 5;

    /**
     * Panels span 0.075 to 0.925 across each face, leaving a border, and sit 0.002 outside the
     * block (PANEL_LOW and PANEL_HIGH) so the quad is not coplanar with the block's own surface.
     */
    private static final float PANEL_MIN = 0.075F;
    private static final float PANEL_MAX = 0.925F;
    private static final float PANEL_LOW = -0.002F;
    private static final float PANEL_HIGH = 1.002F;

    /**
     * Holds data for one level at a time; getCache replaces it when a different level is passed.
     */
    private static ClientCache currentCache;

    private PixelLightBatchRenderer() {
    }

    /**
     * Expects to be called for every level render stage event and filters the stages itself.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        // With no client level, any cached groups refer to a level that is gone, so the cache is
        // dropped.
        if (level == null) {
            clearAll();
            return;
        }

        // The cache's lists are replaced only by rebuildIfNeeded, so the lists read below stay
        // fixed for the whole frame.
        ClientCache cache = getCache(level);
        cache.rebuildIfNeeded();
        if (cache.groups.isEmpty() || cache.sections.isEmpty()) {
            return;
        }

        // Game ticks plus the partial tick fraction, e.g. tick 1000 with partial 0.25 gives
        // 1000.25, so animations move smoothly between ticks.
        double animationTime = (double) level.getGameTime() + event.getPartialTick();
        int activeGroups = 0;
        // Every group is prepared before any drawing because colorForIndex reads the per-frame
        // fields that prepare sets, and members of one group can be spread over many sections.
        for (int i = 0; i < cache.groups.size(); i++) {
            GroupBatch group = cache.groups.get(i);
            PixelLightSettings settings = group.component.settings(level);
            group.frame.prepare(settings, animationTime, group.size);
            if (group.frame.active) {
                activeGroups++;
            }
        }
        // When every group is inactive, this returns before fetching the sprite or buffer, so no
        // empty batch is flushed.
        if (activeGroups == 0) {
            return;
        }

        TextureAtlasSprite sprite = minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(PANEL_TEXTURE);
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RENDER_TYPE);
        Matrix4f poseMatrix = IDENTITY_POSE_MATRIX;
        Matrix3f normalMatrix = IDENTITY_NORMAL_MATRIX;
        Vec3 camera = event.getCamera().getPosition();

        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // Profiler section around the per-member loop; it is popped before endBatch.
        minecraft.getProfiler().push("stagebox_pixel_batch");
        for (int sectionIndex = 0; sectionIndex < cache.sections.size(); sectionIndex++) {
            SectionBatch section = cache.sections.get(sectionIndex);
            // Culling happens per section, using the padded 16-block box built in SectionBatch.
            if (!event.getFrustum().isVisible(section.bounds)) {
                continue;
            }

            for (int memberIndex = 0; memberIndex < section.count; memberIndex++) {
                // groupIds index into cache.groups, which is built in the same rebuild as the
                // sections, so ids and list positions match.
                GroupBatch group = cache.groups.get(section.groupIds[memberIndex]);
                GroupFrameState frame = group.frame;
                if (!frame.active) {
                    continue;
                }

                // Index of this block within its component's positions list; this, not the section
                // slot, drives the animation pattern.
                int orderedIndex = section.memberIndexes[memberIndex];
                int color = frame.colorForIndex(orderedIndex);
                // Subtracting in double before casting to float keeps precision far from the
                // origin, e.g. block x 100000 with camera x 100000.3 gives -0.3.
                float baseX = (float) (section.xs[memberIndex] - camera.x);
                float baseY = (float) (section.ys[memberIndex] - camera.y);
                float baseZ = (float) (section.zs[memberIndex] - camera.z);
                // Masks use at most six bits, so the stored byte is never negative; the & 0xFF
                // still reads it as an unsigned value.
                renderExposedFaces(consumer, poseMatrix, normalMatrix,
                        section.faceMasks[memberIndex] & 0xFF,
                        baseX, baseY, baseZ, color, u0, u1, v0, v1);
            }
        }
        minecraft.getProfiler().pop();

        // Flushes only this render type, drawing all quads written this frame in one batch.
        bufferSource.endBatch(RENDER_TYPE);
    }

    /**
     * Clears only when the cache belongs to the given level, so unloading some other level leaves
     * it alone.
     */
    public static void clear(Level level) {
        if (currentCache != null && currentCache.level == level) {
            currentCache = null;
        }
    }

    public static void clearAll() {
        currentCache = null;
    }

    /**
     * Levels are compared by reference; a fresh cache starts at revision Long.MIN_VALUE, so its
     * first rebuildIfNeeded rebuilds unless the manager reports that same value.
     */
    private static ClientCache getCache(Level level) {
        if (currentCache == null || currentCache.level != level) {
            currentCache = new ClientCache(level);
        }
        return currentCache;
    }

    // A face is exposed when the neighbouring block on that side is not part of the same component.
    private static int createFaceMask(PixelLightNetworkManager.PixelLightComponent component,
                                      BlockPos pos) {
        // For example, the middle block of a three-block east-west line has members on both its
        // east and west sides, giving NORTH|SOUTH|UP|DOWN = 1+2+16+32 = 51. A block with members
        // on all six sides gives 0 and is never stored.
        int mask = 0;
        if (!component.contains(pos.relative(Direction.NORTH))) mask |= FACE_NORTH;
        if (!component.contains(pos.relative(Direction.SOUTH))) mask |= FACE_SOUTH;
        if (!component.contains(pos.relative(Direction.WEST))) mask |= FACE_WEST;
        if (!component.contains(pos.relative(Direction.EAST))) mask |= FACE_EAST;
        if (!component.contains(pos.relative(Direction.UP))) mask |= FACE_UP;
        if (!component.contains(pos.relative(Direction.DOWN))) mask |= FACE_DOWN;
        return mask;
    }

    /**
     * Unpacks the 0xRRGGBB colour and emits one quad for each set bit of faceMask. On each face
     * the four corners run counter-clockwise as seen from outside the block along the given
     * normal.
     */
    private static void renderExposedFaces(VertexConsumer consumer,
                                           Matrix4f poseMatrix,
                                           Matrix3f normalMatrix,
                                           int faceMask,
                                           float baseX,
                                           float baseY,
                                           float baseZ,
                                           int color,
                                           float u0,
                                           float u1,
                                           float v0,
                                           float v1) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        // The sprite's v1 is passed in putQuad's v0 slot and v0 in its v1 slot, so the first two
        // corners, the lower edge on side faces, take the sprite's bottom row.
        if ((faceMask & FACE_NORTH) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_MAX, baseY + PANEL_MIN, baseZ + PANEL_LOW,
                    baseX + PANEL_MIN, baseY + PANEL_MIN, baseZ + PANEL_LOW,
                    baseX + PANEL_MIN, baseY + PANEL_MAX, baseZ + PANEL_LOW,
                    baseX + PANEL_MAX, baseY + PANEL_MAX, baseZ + PANEL_LOW,
                    u0, v1, u1, v0, 0.0F, 0.0F, -1.0F);
        }
        if ((faceMask & FACE_SOUTH) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_MIN, baseY + PANEL_MIN, baseZ + PANEL_HIGH,
                    baseX + PANEL_MAX, baseY + PANEL_MIN, baseZ + PANEL_HIGH,
                    baseX + PANEL_MAX, baseY + PANEL_MAX, baseZ + PANEL_HIGH,
                    baseX + PANEL_MIN, baseY + PANEL_MAX, baseZ + PANEL_HIGH,
                    u0, v1, u1, v0, 0.0F, 0.0F, 1.0F);
        }
        if ((faceMask & FACE_WEST) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_LOW, baseY + PANEL_MIN, baseZ + PANEL_MIN,
                    baseX + PANEL_LOW, baseY + PANEL_MIN, baseZ + PANEL_MAX,
                    baseX + PANEL_LOW, baseY + PANEL_MAX, baseZ + PANEL_MAX,
                    baseX + PANEL_LOW, baseY + PANEL_MAX, baseZ + PANEL_MIN,
                    u0, v1, u1, v0, -1.0F, 0.0F, 0.0F);
        }
        if ((faceMask & FACE_EAST) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_HIGH, baseY + PANEL_MIN, baseZ + PANEL_MAX,
                    baseX + PANEL_HIGH, baseY + PANEL_MIN, baseZ + PANEL_MIN,
                    baseX + PANEL_HIGH, baseY + PANEL_MAX, baseZ + PANEL_MIN,
                    baseX + PANEL_HIGH, baseY + PANEL_MAX, baseZ + PANEL_MAX,
                    u0, v1, u1, v0, 1.0F, 0.0F, 0.0F);
        }
        if ((faceMask & FACE_UP) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_MIN, baseY + PANEL_HIGH, baseZ + PANEL_MAX,
                    baseX + PANEL_MAX, baseY + PANEL_HIGH, baseZ + PANEL_MAX,
                    baseX + PANEL_MAX, baseY + PANEL_HIGH, baseZ + PANEL_MIN,
                    baseX + PANEL_MIN, baseY + PANEL_HIGH, baseZ + PANEL_MIN,
                    u0, v1, u1, v0, 0.0F, 1.0F, 0.0F);
        }
        if ((faceMask & FACE_DOWN) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_MIN, baseY + PANEL_LOW, baseZ + PANEL_MIN,
                    baseX + PANEL_MAX, baseY + PANEL_LOW, baseZ + PANEL_MIN,
                    baseX + PANEL_MAX, baseY + PANEL_LOW, baseZ + PANEL_MAX,
                    baseX + PANEL_MIN, baseY + PANEL_LOW, baseZ + PANEL_MAX,
                    u0, v1, u1, v0, 0.0F, -1.0F, 0.0F);
        }
    }

    /**
     * Writes the four corners in order with UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1), so the UV
     * rectangle follows the corner order the caller chose.
     */
    private static void putQuad(VertexConsumer consumer,
                                Matrix4f poseMatrix,
                                Matrix3f normalMatrix,
                                int red,
                                int green,
                                int blue,
                                float x1, float y1, float z1,
                                float x2, float y2, float z2,
                                float x3, float y3, float z3,
                                float x4, float y4, float z4,
                                float u0,
                                float v0,
                                float u1,
                                float v1,
                                float normalX,
                                float normalY,
                                float normalZ) {
        putVertex(consumer, poseMatrix, normalMatrix, x1, y1, z1,
                u0, v0, red, green, blue, normalX, normalY, normalZ);
        putVertex(consumer, poseMatrix, normalMatrix, x2, y2, z2,
                u1, v0, red, green, blue, normalX, normalY, normalZ);
        putVertex(consumer, poseMatrix, normalMatrix, x3, y3, z3,
                u1, v1, red, green, blue, normalX, normalY, normalZ);
        putVertex(consumer, poseMatrix, normalMatrix, x4, y4, z4,
                u0, v1, red, green, blue, normalX, normalY, normalZ);
    }

    /**
     * Every vertex is fully opaque, uses no overlay and has maximum packed light, so panels look
     * the same regardless of world lighting. The setter chain follows the vertex consumer's
     * builder style, one call per element.
     */
    private static void putVertex(VertexConsumer consumer,
                                  Matrix4f poseMatrix,
                                  Matrix3f normalMatrix,
                                  float x,
                                  float y,
                                  float z,
                                  float u,
                                  float v,
                                  int red,
                                  int green,
                                  int blue,
                                  float normalX,
                                  float normalY,
                                  float normalZ) {
        consumer.addVertex(poseMatrix, x, y, z)
                .setColor(red, green, blue, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normalX, normalY, normalZ);
    }

    /**
     * Built and rebuilt for one level. groups and sections are replaced together at the end of a
     * rebuild, and sections refer to groups by list position.
     */
    private static final class ClientCache {
        private final Level level;
        /**
         * Sentinel meaning "never built"; any other reported revision triggers the first rebuild.
         */
        private long topologyRevision = Long.MIN_VALUE;
        private List<GroupBatch> groups = List.of();
        private List<SectionBatch> sections = List.of();

        private ClientCache(Level level) {
            this.level = level;
        }

        /**
         * Does nothing while the manager's revision matches the one stored at the last successful
         * rebuild.
         */
        private void rebuildIfNeeded() {
            long currentRevision = PixelLightNetworkManager.getTopologyRevision(level);
            if (topologyRevision == currentRevision) {
                return;
            }

            List<PixelLightBlockEntity> loadedPixels = PixelLightBlockEntity.getLoadedPixels(level);
            // An identity-based set, because several loaded pixels usually resolve to the same
            // component object and each component must yield exactly one group.
            Set<PixelLightNetworkManager.PixelLightComponent> uniqueComponents =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            List<GroupBatch> rebuiltGroups = new ArrayList<>();
            Map<Long, SectionBuilder> sectionBuilders = new HashMap<>();

            for (int pixelIndex = 0; pixelIndex < loadedPixels.size(); pixelIndex++) {
                PixelLightNetworkManager.PixelLightComponent component =
                        PixelLightNetworkManager.findComponent(level,
                                loadedPixels.get(pixelIndex).getBlockPos());
                // Pixels without a component are skipped, as are pixels whose component was
                // already added through an earlier member.
                if (component == null || !uniqueComponents.add(component)) {
                    continue;
                }

                // The group id is its position in rebuiltGroups; List.copyOf keeps that order, so
                // the id stays valid in groups.
                int groupId = rebuiltGroups.size();
                rebuiltGroups.add(new GroupBatch(component));

                // memberIndex is the position in this positions list, and colorForIndex later uses
                // it as the pixel's place in the animation.
                List<BlockPos> positions = component.positions();
                for (int memberIndex = 0; memberIndex < positions.size(); memberIndex++) {
                    BlockPos pos = positions.get(memberIndex);
                    int faceMask = createFaceMask(component, pos);
                    // Fully enclosed members have no visible face and take no space in any
                    // section.
                    if (faceMask == 0) {
                        continue;
                    }
                    // Members are bucketed by their chunk section so render can cull whole
                    // sections with one frustum test.
                    long sectionKey = SectionPos.asLong(pos);
                    sectionBuilders.computeIfAbsent(sectionKey, SectionBuilder::new)
                            .add(pos, memberIndex, faceMask, groupId);
                }
            }

            // Sorting by section key gives a draw order that does not depend on HashMap iteration
            // order.
            List<SectionBatch> rebuiltSections = new ArrayList<>(sectionBuilders.size());
            for (SectionBuilder builder : sectionBuilders.values()) {
                rebuiltSections.add(builder.build());
            }
            rebuiltSections.sort(Comparator.comparingLong(section -> section.sectionKey));

            // Fields are assigned only after everything is built, with the revision last; if an
            // exception escapes earlier, the old data and revision stay and the next frame tries
            // again.
            this.groups = List.copyOf(rebuiltGroups);
            this.sections = List.copyOf(rebuiltSections);
            this.topologyRevision = currentRevision;
        }
    }

    /**
     * Pairs a component with its reusable per-frame animation state.
     */
    private static final class GroupBatch {
        private final PixelLightNetworkManager.PixelLightComponent component;
        private final int size;
        private final GroupFrameState frame;

        private GroupBatch(PixelLightNetworkManager.PixelLightComponent component) {
            this.component = component;
            // Clamped to at least 1 so later divisions and modulos by size never use zero.
            this.size = Math.max(1, component.size());
            this.frame = new GroupFrameState(size);
        }
    }

    /**
     * Growable parallel arrays; slot i of every array describes the same member.
     */
    private static final class SectionBuilder {
        private final long sectionKey;
        private int[] xs = new int[64];
        private int[] ys = new int[64];
        private int[] zs = new int[64];
        private int[] memberIndexes = new int[64];
        private int[] groupIds = new int[64];
        private byte[] faceMasks = new byte[64];
        private int size;

        private SectionBuilder(long sectionKey) {
            this.sectionKey = sectionKey;
        }

        private void add(BlockPos pos, int memberIndex, int faceMask, int groupId) {
            ensureCapacity(size + 1);
            xs[size] = pos.getX();
            ys[size] = pos.getY();
            zs[size] = pos.getZ();
            memberIndexes[size] = memberIndex;
            groupIds[size] = groupId;
            faceMasks[size] = (byte) faceMask;
            size++;
        }

        /**
         * Grows all six arrays together so they keep the same length, e.g. adding the 65th entry
         * raises the capacity from 64 to max(65, 128) = 128.
         */
        private void ensureCapacity(int required) {
            if (required <= xs.length) {
                return;
            }
            int nextCapacity = Math.max(required, xs.length * 2);
            xs = Arrays.copyOf(xs, nextCapacity);
            ys = Arrays.copyOf(ys, nextCapacity);
            zs = Arrays.copyOf(zs, nextCapacity);
            memberIndexes = Arrays.copyOf(memberIndexes, nextCapacity);
            groupIds = Arrays.copyOf(groupIds, nextCapacity);
            faceMasks = Arrays.copyOf(faceMasks, nextCapacity);
        }

        /**
         * Trims each array to the used length, which SectionBatch then takes as its member count.
         */
        private SectionBatch build() {
            return new SectionBatch(sectionKey,
                    Arrays.copyOf(xs, size),
                    Arrays.copyOf(ys, size),
                    Arrays.copyOf(zs, size),
                    Arrays.copyOf(memberIndexes, size),
                    Arrays.copyOf(groupIds, size),
                    Arrays.copyOf(faceMasks, size));
        }
    }

    /**
     * Immutable per rebuild: the member arrays plus a culling box covering the whole section.
     */
    private static final class SectionBatch {
        private final long sectionKey;
        private final int[] xs;
        private final int[] ys;
        private final int[] zs;
        private final int[] memberIndexes;
        private final int[] groupIds;
        private final byte[] faceMasks;
        private final int count;
        private final AABB bounds;

        private SectionBatch(long sectionKey,
                             int[] xs,
                             int[] ys,
                             int[] zs,
                             int[] memberIndexes,
                             int[] groupIds,
                             byte[] faceMasks) {
            this.sectionKey = sectionKey;
            this.xs = xs;
            this.ys = ys;
            this.zs = zs;
            this.memberIndexes = memberIndexes;
            this.groupIds = groupIds;
            this.faceMasks = faceMasks;
            this.count = xs.length;

            // Turns the section coordinates back into the section's minimum block coordinate, e.g.
            // section x -2 gives block x -32.
            int minX = SectionPos.sectionToBlockCoord(SectionPos.x(sectionKey));
            int minY = SectionPos.sectionToBlockCoord(SectionPos.y(sectionKey));
            int minZ = SectionPos.sectionToBlockCoord(SectionPos.z(sectionKey));
            // The box covers the 16-block section padded by 0.01, which also takes in panels drawn
            // 0.002 outside blocks on the section's border.
            this.bounds = new AABB(
                    minX - 0.01D,
                    minY - 0.01D,
                    minZ - 0.01D,
                    minX + 16.01D,
                    minY + 16.01D,
                    minZ + 16.01D
            );
        }
    }

    /**
     * Scalars computed once per group per frame by prepare and read by colorForIndex for each
     * member. Only the fields used by the current mode are refreshed; fields of other modes keep
     * old values, and colorForIndex does not read them in that mode.
     */
    private static final class GroupFrameState {
        /**
         * Sized once from the group size; indices written by prepareRandomChase and read by
         * colorForIndex are in [0, size).
         */
        private final double[] randomChaseStrengths;
        private boolean active;
        private boolean reverse;
        private boolean mainRainbow;
        private boolean secondaryRainbow;
        private int size;
        private int tailLength;
        private int mainColor;
        private int secondaryColor;
        private int colorCycleColor;
        private PixelLightMode mode = PixelLightMode.SOLID;
        private double inverseSize;
        private double brightness;
        private double travel;
        private double paletteTravel;
        private double chaseHead;
        private double cometPhase;
        private double bounceMax;
        private double bouncePeriod;
        private double bounceHead;
        private double scannerHead;
        private double pulseIntensity;
        private double wipeEdge;
        private double fillAmount;
        private double waveTravel;
        private double twinkleTransition;
        private double strobeIntensity;
        private long alternatePhase;
        private long twinkleStep;
        private boolean wipeFilling;

        private GroupFrameState(int size) {
            this.randomChaseStrengths = new double[Math.max(1, size)];
        }

        /**
         * An inactive group returns at once, leaving the other fields as they were; render then
         * skips every member of that group.
         */
        private void prepare(PixelLightSettings settings, double time, int groupSize) {
            active = settings.active() && settings.brightnessPercent() > 0;
            if (!active) {
                return;
            }

            size = Math.max(1, groupSize);
            inverseSize = 1.0D / size;
            reverse = settings.reverse();
            mode = PixelLightMode.byId(settings.mode());
            // Tail length is clamped to 1..size, e.g. 25 in a 10-pixel group becomes 10 and 0
            // becomes 1.
            tailLength = Math.max(1, Math.min(size, settings.tailLength()));
            // Keeps only the 24 RGB bits so colours compare and mix as plain 0xRRGGBB values.
            mainColor = settings.mainColorRgb() & 0x00FFFFFF;
            secondaryColor = settings.secondaryColorRgb() & 0x00FFFFFF;
            mainRainbow = PixelLightColor.isRainbow(mainColor);
            secondaryRainbow = PixelLightColor.isRainbow(secondaryColor);
            brightness = settings.brightnessPercent() / 100.0D;

            // Speed per tick runs from 0.0125 at 0% to 0.0125 + 100 * 0.00155 = 0.1675 at 100%. At
            // full speed a chase head moves about one pixel every six ticks.
            double speed = 0.0125D + settings.speedPercent() * 0.00155D;
            travel = time * speed;
            // The rainbow palette moves one full hue cycle per max(12, 2*size) units of travel,
            // e.g. 12 for a 4-pixel group and 60 for a 30-pixel group.
            paletteTravel = travel / Math.max(12.0D, size * 2.0D);

            switch (mode) {
                case CHASE -> chaseHead = positiveModulo(travel, size);
                // The comet goes up and back down the strip: size 5 gives bounceMax 4 and a period
                // of 8.
                case COMET -> {
                    bounceMax = Math.max(1.0D, size - 1.0D);
                    bouncePeriod = bounceMax * 2.0D;
                    cometPhase = positiveModulo(travel, bouncePeriod);
                }
                // The sine is mapped from [-1, 1] to [0, 1] and then to an intensity in [0.12,
                // 1.0].
                case PULSE -> pulseIntensity = 0.12D + 0.88D * (Math.sin(travel * 0.85D) + 1.0D) * 0.5D;
                // The phase rises by one every 1/0.55 ≈ 1.82 travel units, and each step swaps
                // which parity shows the main colour.
                case ALTERNATE -> alternatePhase = (long) Math.floor(travel * 0.55D);
                // A cycle of 2*size: the first half fills from index 0 and the second half drains.
                // For example, size 8 at travel 11 is draining with edge 3, so only indices above
                // 3 are lit.
                case WIPE -> {
                    double cycle = positiveModulo(travel, size * 2.0D);
                    wipeFilling = cycle < size;
                    wipeEdge = wipeFilling ? cycle : cycle - size;
                }
                case BOUNCE -> {
                    bounceMax = Math.max(1.0D, size - 1.0D);
                    bounceHead = bouncePosition(travel, bounceMax);
                }
                case COLOR_CYCLE -> colorCycleColor = rainbow(travel * 0.035D);
                case SCANNER -> {
                    bounceMax = Math.max(1.0D, size - 1.0D);
                    scannerHead = bouncePosition(travel, bounceMax);
                }
                // The integer step fixes which random values are used, and the smoothed fraction
                // blends toward the next step's values.
                case TWINKLE -> {
                    double sparkleTime = travel * 0.65D;
                    twinkleStep = (long) Math.floor(sparkleTime);
                    twinkleTransition = smoothStep(sparkleTime - Math.floor(sparkleTime));
                }
                // The cycle is 2*size+2 long. fillAmount rises to size, stays at size up to
                // size+1, then equals 2*size+2-cycle down to 0; e.g. size 4 at cycle 7 gives 3.
                case FILL -> {
                    double cycle = positiveModulo(travel, size * 2.0D + 2.0D);
                    if (cycle <= size) {
                        fillAmount = cycle;
                    } else if (cycle <= size + 1.0D) {
                        fillAmount = size;
                    } else {
                        fillAmount = Math.max(0.0D, size * 2.0D + 2.0D - cycle);
                    }
                }
                case WAVE -> waveTravel = travel * 1.2D;
                case RANDOM_CHASE -> prepareRandomChase();
                // Cycles last 1/0.9 travel units and are bright only during their first 20%,
                // otherwise almost dark.
                case STROBE -> strobeIntensity = positiveModulo(travel * 0.9D, 1.0D) < 0.20D
                        ? 1.0D : 0.015D;
                default -> {
                }
            }
        }

        /**
         * Clears every strength, then gives the last tailLength random targets falling strengths;
         * Math.max keeps the highest when one target repeats. With tailLength 3 the offsets get
         * about 1.0 (shrinking by up to 20% as the step progresses), 0.714 and 0.429.
         */
        private void prepareRandomChase() {
            Arrays.fill(randomChaseStrengths, 0.0D);
            double chaseTime = travel * 0.75D;
            long step = (long) Math.floor(chaseTime);
            double progress = chaseTime - Math.floor(chaseTime);
            for (int offset = 0; offset < tailLength; offset++) {
                int target = pseudoRandomIndex(step - offset, size);
                double strength = 1.0D - offset / (tailLength + 0.5D);
                if (offset == 0) {
                    strength *= (1.0D - progress * 0.20D);
                }
                randomChaseStrengths[target] = Math.max(randomChaseStrengths[target], strength);
            }
            // The next target fades in as the current step progresses.
            int nextTarget = pseudoRandomIndex(step + 1L, size);
            randomChaseStrengths[nextTarget] = Math.max(randomChaseStrengths[nextTarget], progress);
        }

        /**
         * Reverse mirrors the index, e.g. size 10 turns raw index 2 into 7. The normalised index
         * lies in [0, 1) and positions rainbow hues across the group.
         */
        private int colorForIndex(int rawIndex) {
            int index = reverse ? size - 1 - rawIndex : rawIndex;
            double normalizedIndex = index * inverseSize;
            int main = mainColor(normalizedIndex);

            return switch (mode) {
                case SOLID -> finish(main, 1.0D);
                case PULSE -> finish(main, pulseIntensity);
                case CHASE -> {
                    // Distance behind the head, wrapping around the strip. For example, size 10,
                    // head 2.5 and index 9 give 3.5; with tail 4 the intensity is 0.35 + 0.65 * (1
                    // - 3.5/4.5) ≈ 0.494. Pixels outside the tail stay at 0.035.
                    double behind = positiveModulo(chaseHead - index, size);
                    double intensity = behind <= tailLength
                            ? 0.35D + 0.65D * (1.0D - behind / (tailLength + 0.5D))
                            : 0.035D;
                    yield finish(main, intensity);
                }
                case ALTERNATE -> finish((index + alternatePhase) % 2L == 0L
                        ? main : secondaryColor(normalizedIndex), 1.0D);
                case WIPE -> {
                    // While filling, indices up to the edge are lit; while draining, only indices
                    // past the edge stay lit. Unlit pixels show the secondary colour at 8%.
                    boolean lit = wipeFilling ? index <= wipeEdge : index > wipeEdge;
                    yield finish(lit ? main : secondaryColor(normalizedIndex), lit ? 1.0D : 0.08D);
                }
                case BOUNCE -> {
                    // Strength falls linearly with distance from the head and shifts the colour
                    // from secondary toward main; pixels outside the tail fall to 3%.
                    double distance = Math.abs(index - bounceHead);
                    double strength = distance <= tailLength
                            ? clamp01(1.0D - distance / (tailLength + 0.4D)) : 0.0D;
                    double intensity = strength > 0.0D ? 0.08D + strength * 0.92D : 0.03D;
                    yield finish(mixColor(secondaryColor(normalizedIndex), main, strength), intensity);
                }
                case COLOR_CYCLE -> finish(colorCycleColor, 1.0D);
                case TWINKLE -> {
                    // Raising the hash to the ninth power keeps most pixels near dark and lets a
                    // few sparkle, e.g. 0.9 becomes about 0.387 while 0.5 becomes about 0.002. The
                    // +37 offset gives a separate hash that picks each pixel's colour.
                    double current = pow9(hash01(index, twinkleStep));
                    double next = pow9(hash01(index, twinkleStep + 1L));
                    double sparkle = current + (next - current) * twinkleTransition;
                    int color = hash01(index + 37, twinkleStep) < 0.5D ? main : secondaryColor(normalizedIndex);
                    yield finish(color, 0.04D + 0.96D * sparkle);
                }
                case COMET -> {
                    // Distance behind the comet, counting both the upward and the return pass.
                    double behind = bounceTrailDistance(cometPhase, index, bouncePeriod);
                    int secondary = secondaryColor(normalizedIndex);
                    yield behind <= tailLength + 0.35D
                            ? finish(mixColor(secondary, main,
                            Math.pow(clamp01(1.0D - behind / (tailLength + 0.65D)), 0.65D)),
                            0.08D + 0.92D * Math.pow(clamp01(1.0D - behind / (tailLength + 0.65D)), 1.35D))
                            : finish(secondary, 0.025D);
                }
                case WAVE -> {
                    // A sine across the strip with 0.85 radians per pixel, shifted over time by
                    // waveTravel; it sets both the colour mix and the brightness.
                    double wave = (Math.sin(index * 0.85D - waveTravel) + 1.0D) * 0.5D;
                    yield finish(mixColor(secondaryColor(normalizedIndex), main, wave), 0.10D + 0.90D * wave);
                }
                case FILL -> {
                    // Gives the edge pixel partial coverage, e.g. fillAmount 2.4 makes index 2
                    // cover 0.4 and index 3 cover 0.
                    double coverage = clamp01(fillAmount - index);
                    yield finish(mixColor(secondaryColor(normalizedIndex), main, coverage),
                            0.045D + 0.955D * coverage);
                }
                case SCANNER -> {
                    double distance = Math.abs(index - scannerHead);
                    double strength = distance <= tailLength
                            ? clamp01(1.0D - distance / (tailLength + 0.35D)) : 0.0D;
                    // Squaring the strength makes the scanner's falloff steeper than bounce's
                    // linear one.
                    double intensity = strength > 0.0D ? 0.12D + 0.88D * strength * strength : 0.025D;
                    yield finish(mixColor(secondaryColor(normalizedIndex), main, strength), intensity);
                }
                case RANDOM_CHASE -> {
                    // Uses the index after reversal, so reverse also mirrors the random pattern.
                    double strength = clamp01(randomChaseStrengths[index]);
                    yield finish(mixColor(secondaryColor(normalizedIndex), main, strength),
                            0.035D + 0.965D * strength);
                }
                case STROBE -> finish(main, strobeIntensity);
                case RAINBOW -> finish(rainbow(normalizedIndex), 1.0D);
                // Hues are spread over the strip and shift by travel/size, so one full hue cycle
                // passes every size units of travel.
                case RAINBOW_CHASE -> finish(rainbow(normalizedIndex - travel / Math.max(1.0D, size)), 1.0D);
            };
        }

        private int mainColor(double normalizedIndex) {
            // When the main colour is the rainbow marker, each pixel takes a hue from its
            // position, moving over time with paletteTravel.
            return mainRainbow ? rainbow(normalizedIndex - paletteTravel) : mainColor;
        }

        private int secondaryColor(double normalizedIndex) {
            // A rainbow secondary is offset by half a hue cycle from the main rainbow.
            return secondaryRainbow ? rainbow(normalizedIndex - paletteTravel + 0.5D) : secondaryColor;
        }

        /**
         * Scales by brightness times intensity. Near full scale it returns the colour unchanged,
         * with no rounding; e.g. 0xFF8000 at 0.5 becomes red 128, green 64, blue 0.
         */
        private int finish(int color, double intensity) {
            double scale = clamp01(brightness * intensity);
            if (scale >= 0.9999D) {
                return color & 0x00FFFFFF;
            }
            int red = Mth.clamp((int) Math.round(((color >> 16) & 0xFF) * scale), 0, 255);
            int green = Mth.clamp((int) Math.round(((color >> 8) & 0xFF) * scale), 0, 255);
            int blue = Mth.clamp((int) Math.round((color & 0xFF) * scale), 0, 255);
            return (red << 16) | (green << 8) | blue;
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives are shifted up, e.g. -1.5 mod 4 gives
     * 2.5. A zero or negative modulus returns 0.
     */
    private static double positiveModulo(double value, double modulus) {
        if (modulus <= 0.0D) {
            return 0.0D;
        }
        double result = value % modulus;
        return result < 0.0D ? result + modulus : result;
    }

    /**
     * A triangle wave from 0 up to max and back, e.g. max 4 at travel 5 gives phase 5 and position
     * 8 - 5 = 3.
     */
    private static double bouncePosition(double travel, double max) {
        double phase = positiveModulo(travel, max * 2.0D);
        return phase <= max ? phase : max * 2.0D - phase;
    }

    /**
     * An index is passed at phase index on the way up and at phase period-index on the way down.
     * Taking the smaller distance behind either gives the trail length, e.g. period 8, phase 6 and
     * index 3 give min(3, 1) = 1.
     */
    private static double bounceTrailDistance(double phase, int index, double period) {
        double forwardPass = positiveModulo(phase - index, period);
        double reversePass = positiveModulo(phase - (period - index), period);
        return Math.min(forwardPass, reversePass);
    }

    /**
     * Wraps any phase into [0, 1), e.g. -0.25 becomes 0.75, before converting the hue at
     * saturation 0.88 and full value.
     */
    private static int rainbow(double phase) {
        double normalized = phase - Math.floor(phase);
        return Mth.hsvToRgb((float) normalized, 0.88F, 1.0F) & 0x00FFFFFF;
    }

    /**
     * Interpolates each channel linearly from first (amount 0) to second (amount 1), e.g. black to
     * 0xFF0000 at 0.5 gives red 128.
     */
    private static int mixColor(int first, int second, double amount) {
        double clamped = clamp01(amount);
        int firstRed = (first >> 16) & 0xFF;
        int firstGreen = (first >> 8) & 0xFF;
        int firstBlue = first & 0xFF;
        int red = (int) Math.round(firstRed + (((second >> 16) & 0xFF) - firstRed) * clamped);
        int green = (int) Math.round(firstGreen + (((second >> 8) & 0xFF) - firstGreen) * clamped);
        int blue = (int) Math.round(firstBlue + ((second & 0xFF) - firstBlue) * clamped);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Depends only on the step, so every frame within a step picks the same index; floorMod keeps
     * the result in [0, size) even for negative hashes.
     */
    private static int pseudoRandomIndex(long step, int size) {
        if (size <= 1) {
            return 0;
        }
        return (int) Math.floorMod(mix64(step + 7146057691288625177L), (long) size);
    }

    // Deterministic value in [0, 1) derived from the index and step.
    private static double hash01(int index, long step) {
        // Shifting out 11 bits keeps 53, which a double represents exactly, and scaling by 2^-53
        // puts the value below 1.
        long mixed = mix64(step * -7046029254386353131L + index * 7146057691288625177L);
        return (mixed >>> 11) * 0x1.0p-53;
    }

    // Bit-mixing finalizer used for the deterministic hashes above.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * x^9 computed with four multiplications as (x^2)^2 squared, times x.
     */
    private static double pow9(double value) {
        double square = value * value;
        double fourth = square * square;
        return fourth * fourth * value;
    }

    /**
     * The cubic 3t² - 2t³ eases in and out, e.g. 0.25 becomes 0.15625.
     */
    private static double smoothStep(double value) {
        double clamped = clamp01(value);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
