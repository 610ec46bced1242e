/*
 * Draws animated parts in front of a speaker block entity: two pumping cone boxes, and when the
 * block state is active, a full-bright glow strip plus expanding translucent rings. render reads
 * the block state and volume, derives pump offsets from a sine of game time, rotates the pose to
 * the block's facing, then passes the geometry to static helpers. All coordinates after the
 * rotation are in block-local units, with the cones centred at x 0.5 and 1.5 so the geometry spans
 * two block widths. Sprites are looked up from the block atlas on every frame.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class StageBoxSpeakerBlockEntityRenderer implements BlockEntityRenderer<StageBoxSpeakerBlockEntity> {
    private static final ResourceLocation ACTIVE_FRONT_TEXTURE = ResourceLocation.fromNamespaceAndPath("stagebox", "block/stagebox_speaker");
    /**
     * Used for the outer box of each cone; the core box uses the black concrete texture.
     */
    private static final ResourceLocation MEMBRANE_TEXTURE = ResourceLocation.fromNamespaceAndPath("stagebox", "block/stagebox_speaker_cone");
    private static final ResourceLocation CORE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "block/black_concrete");
    /**
     * The wave sprite is tinted light blue per vertex in putWaveVertex, so plain white gives the
     * ring its colour.
     */
    private static final ResourceLocation WAVE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");
    /**
     * Quads per ring; 20 segments make each one span 18 degrees.
     */
    private static final int WAVE_SEGMENTS = 20;

    /**
     * The context is not kept; nothing is cached between frames.
     */
    public StageBoxSpeakerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(StageBoxSpeakerBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Level level = blockEntity.getLevel();
        // Game time comes from the level, so nothing can be animated without one.
        if (level == null) {
            return;
        }

        BlockState state = blockEntity.getBlockState();
        // The ACTIVE and FACING lookups below would throw for a state that lacks those properties,
        // so other blocks are skipped.
        if (!(state.getBlock() instanceof StageBoxSpeakerBlock)) {
            return;
        }

        boolean active = state.getValue(StageBoxSpeakerBlock.ACTIVE);
        boolean loud = blockEntity.getVolumePercent() > 80;
        // Loud speakers use a fixed boost; otherwise volume scale 0 gives 0.70, 0.5 gives 0.95 and
        // 1 gives 1.20.
        float pumpBoost = loud ? 1.75F : Mth.lerp(blockEntity.getVolumeScale(), 0.70F, 1.20F);
        // The modulo keeps the float small so partialTick is not lost to precision, and adding
        // partialTick smooths motion between ticks.
        float ageInTicks = (level.getGameTime() % 24000L) + partialTick;
        // An active speaker beats at 0.42 rad per tick, about a 15 tick period; an idle one drifts
        // at 0.08, about 78 ticks.
        float beat = Mth.sin(ageInTicks * (active ? 0.42F : 0.08F));
        // Example: active and loud with beat 1 gives (0.022 + 0.030) * 1.75 = 0.091, and beat -1
        // gives -0.014; idle stays within -0.001 to 0.007.
        float pump = active ? (0.022F + beat * 0.030F) * pumpBoost : 0.003F + beat * 0.004F;
        // The core swings wider than the membrane: active and loud ranges from -0.049 to 0.098.
        float innerPump = active ? (0.014F + beat * 0.042F) * pumpBoost : 0.001F + beat * 0.003F;

        TextureAtlasSprite membraneSprite = getSprite(MEMBRANE_TEXTURE);
        TextureAtlasSprite coreSprite = getSprite(CORE_TEXTURE);
        // Cutout with no culling, so box faces stay visible from either side.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        poseStack.pushPose();
        // Rotating about the block centre turns geometry built for one facing toward FACING;
        // popPose below restores the stack for the next renderer.
        poseStack.translate(0.5D, 0.0D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(-StageBoxSpeakerBlock.getYRotation(state.getValue(StageBoxSpeakerBlock.FACING))));
        poseStack.translate(-0.5D, 0.0D, -0.5D);

        // Both cones share the same pump values, so they move in step.
        renderMembrane(consumer, poseStack, membraneSprite, coreSprite, packedLight, packedOverlay, 0.5F, 0.735F, pump, innerPump);
        renderMembrane(consumer, poseStack, membraneSprite, coreSprite, packedLight, packedOverlay, 1.5F, 0.735F, pump, innerPump);
        if (active) {
            TextureAtlasSprite ledSprite = getSprite(ACTIVE_FRONT_TEXTURE);
            TextureAtlasSprite waveSprite = getSprite(WAVE_TEXTURE);
            // The translucent type is needed for the per-vertex alpha of the glow and the waves.
            VertexConsumer glowConsumer = bufferSource.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
            renderLedGlow(glowConsumer, poseStack, ledSprite, packedOverlay, loud);
            renderSoundWaves(glowConsumer, poseStack, waveSprite, packedOverlay, ageInTicks, blockEntity.getVolumeScale(), loud);
        }
        poseStack.popPose();
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    /**
     * The outer box is 0.42 wide and the core 0.236. The front Z follows pump fully but the back
     * only partly, so depth is 0.025 + 0.65 * pump for the outer box and 0.040 + 0.75 * innerPump
     * for the core. At the lowest active, loud innerPump of -0.049, the core depth is about 0.003,
     * which is still positive.
     */
    private static void renderMembrane(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite membraneSprite, TextureAtlasSprite coreSprite, int packedLight, int packedOverlay, float centerX, float centerY, float pump, float innerPump) {
        float outerHalf = 0.210F;
        float innerHalf = 0.118F;
        float baseZ = -0.035F;
        renderBox(consumer, poseStack, membraneSprite, packedLight, packedOverlay, centerX - outerHalf, centerY - outerHalf, baseZ - 0.025F + pump * 0.35F, centerX + outerHalf, centerY + outerHalf, baseZ + pump);
        renderBox(consumer, poseStack, coreSprite, packedLight, packedOverlay, centerX - innerHalf, centerY - innerHalf, baseZ - 0.040F + innerPump * 0.25F, centerX + innerHalf, centerY + innerHalf, baseZ + innerPump);
    }

    private static void renderLedGlow(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, boolean loud) {
        // The strip spans x 0.125 to 1.875 and y 1.75 to 2.0, across the top of the two block
        // width.
        final float minX = 0.125F;
        final float maxX = 1.875F;
        final float minY = 1.750F;
        final float maxY = 2.000F;
        final float z = -0.045F;
        final int alpha = loud ? 235 : 210;

        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix4f = pose.pose();
        Matrix3f matrix3f = pose.normal();
        // Samples u from 1/16 to 15/16 and v over the top quarter of the sprite.
        float u0 = sprite.getU(0.0625F);
        float u1 = sprite.getU(0.9375F);
        float v0 = sprite.getV(0.0F);
        float v1 = sprite.getV(0.25F);

        // u0 sits at maxX and u1 at minX, so the texture runs opposite to the X axis.
        putGlowVertex(consumer, matrix4f, matrix3f, packedOverlay, maxX, minY, z, u0, v1, alpha);
        putGlowVertex(consumer, matrix4f, matrix3f, packedOverlay, minX, minY, z, u1, v1, alpha);
        putGlowVertex(consumer, matrix4f, matrix3f, packedOverlay, minX, maxY, z, u1, v0, alpha);
        putGlowVertex(consumer, matrix4f, matrix3f, packedOverlay, maxX, maxY, z, u0, v0, alpha);
    }

    private static void renderSoundWaves(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, float ageInTicks, float volumeScale, boolean loud) {
        // The clamp keeps waves faintly visible at low volume.
        float strength = Mth.clamp(volumeScale, 0.35F, 1.0F);
        int waveCount = loud ? 4 : 3;
        float speed = loud ? 0.070F : 0.064F;

        for (int i = 0; i < waveCount; i++) {
            // The i / waveCount offset spaces the rings evenly. Example: three rings, ageInTicks
            // 10 and speed 0.064 give progress 0.64, 0.973 and 0.307.
            float progress = (ageInTicks * speed + i / (float) waveCount) % 1.0F;
            float alphaProgress = 1.0F - progress;
            // Alpha fades as a ring travels. Progress 0.64 at full strength, not loud, gives 0.36
            // * 96 = 34; the 140 cap is above the reachable maximum of 128.
            int alpha = Mth.clamp((int) (alphaProgress * strength * (loud ? 128.0F : 96.0F)), 0, 140);
            // Rings that are nearly invisible are dropped. At minimum strength, not loud, this
            // happens once alphaProgress is below about 0.24.
            if (alpha < 8) {
                continue;
            }

            // The radius grows from 0.18 to 0.60, or 0.68 when loud; the vertical radius is 82% of
            // it, which gives an ellipse.
            float radius = 0.180F + progress * (loud ? 0.500F : 0.420F);
            float verticalRadius = radius * 0.82F;
            float thickness = 0.010F + progress * 0.016F;
            // Rings drift toward more negative Z as they grow, up to 0.67 or 0.81 from the cone.
            float z = -0.090F - progress * (loud ? 0.720F : 0.580F);

            renderWaveRing(consumer, poseStack, sprite, packedOverlay, 0.5F, 0.735F, z, radius, verticalRadius, thickness, alpha);
            renderWaveRing(consumer, poseStack, sprite, packedOverlay, 1.5F, 0.735F, z, radius, verticalRadius, thickness, alpha);
        }
    }

    private static void renderWaveRing(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, float centerX, float centerY, float z, float radiusX, float radiusY, float thickness, int alpha) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix4f = pose.pose();
        Matrix3f matrix3f = pose.normal();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // The 0.01 floor keeps the inner edge from crossing the centre if the thickness ever
        // exceeds the radius.
        float innerRadiusX = Math.max(0.01F, radiusX - thickness);
        float innerRadiusY = Math.max(0.01F, radiusY - thickness);

        // Each segment is one quad between the outer and inner ellipse, and each quad maps the
        // whole sprite.
        for (int i = 0; i < WAVE_SEGMENTS; i++) {
            float startAngle = (float) (Math.PI * 2.0D * i / WAVE_SEGMENTS);
            float endAngle = (float) (Math.PI * 2.0D * (i + 1) / WAVE_SEGMENTS);
            float startSin = Mth.sin(startAngle);
            float startCos = Mth.cos(startAngle);
            float endSin = Mth.sin(endAngle);
            float endCos = Mth.cos(endAngle);

            // Corner order: outer end, outer start, inner start, inner end.
            putWaveVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + endCos * radiusX, centerY + endSin * radiusY, z, u0, v0, alpha);
            putWaveVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + startCos * radiusX, centerY + startSin * radiusY, z, u1, v0, alpha);
            putWaveVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + startCos * innerRadiusX, centerY + startSin * innerRadiusY, z, u1, v1, alpha);
            putWaveVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + endCos * innerRadiusX, centerY + endSin * innerRadiusY, z, u0, v1, alpha);
        }
    }

    /**
     * Emits six faces, each mapping the whole sprite, with axis-aligned normals that putVertex
     * transforms.
     */
    private static void renderBox(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix4f = pose.pose();
        Matrix3f matrix3f = pose.normal();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // Face order is -Z, +Z, -X, +X, +Y and -Y; v0 and v1 are passed swapped, so the corners at
        // minY get the sprite's bottom edge.
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, u0, v1, u1, v0, 0.0F, 0.0F, -1.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, u0, v1, u1, v0, 0.0F, 0.0F, 1.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, u0, v1, u1, v0, -1.0F, 0.0F, 0.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, u0, v1, u1, v0, 1.0F, 0.0F, 0.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, u0, v1, u1, v0, 0.0F, 1.0F, 0.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, u0, v1, u1, v0, 0.0F, -1.0F, 0.0F);
    }

    /**
     * The four corners take (u0,v0), (u1,v0), (u1,v1) and (u0,v1) in that order, so the caller's
     * corner order fixes how the texture is oriented.
     */
    private static void putQuad(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedLight, int packedOverlay, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float u0, float v0, float u1, float v1, float normalX, float normalY, float normalZ) {
        putVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x1, y1, z1, u0, v0, normalX, normalY, normalZ);
        putVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x2, y2, z2, u1, v0, normalX, normalY, normalZ);
        putVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x3, y3, z3, u1, v1, normalX, normalY, normalZ);
        putVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x4, y4, z4, u0, v1, normalX, normalY, normalZ);
    }

    private static void putVertex(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedLight, int packedOverlay, float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
        // The normal goes through the pose's normal matrix, so lighting follows the FACING
        // rotation, then it is renormalized.
        Vector3f normal = matrix3f.transform(new Vector3f(normalX, normalY, normalZ)).normalize();
        // The cone boxes use an untinted, opaque colour and the world light passed into render.
        consumer.addVertex(matrix4f, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(normal.x(), normal.y(), normal.z());
    }

    private static void putGlowVertex(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedOverlay, float x, float y, float z, float u, float v, int alpha) {
        // Glow and wave quads share a fixed -Z normal and ignore packedLight, using full
        // brightness so they appear lit in the dark.
        Vector3f normal = matrix3f.transform(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        consumer.addVertex(matrix4f, x, y, z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normal.x(), normal.y(), normal.z());
    }

    private static void putWaveVertex(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedOverlay, float x, float y, float z, float u, float v, int alpha) {
        Vector3f normal = matrix3f.transform(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        consumer.addVertex(matrix4f, x, y, z)
                .setColor(145, 220, 255, alpha)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normal.x(), normal.y(), normal.z());
    }

    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Every texture, including the vanilla concrete ones, is read from the block atlas, which
        // matches the atlas bound by both render types.
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(texture);
    }
}
