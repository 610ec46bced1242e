/*
 * Draws a pan-and-tilt spotlight block entity on the client: a model built from tinted boxes and,
 * when the light is on, a translucent beam cone plus an elliptical light spot where the beam meets
 * a surface. render reads facing, interpolated pan and tilt, and settings from the block entity.
 * It draws the model first, then returns early unless the light is active, bright, near the camera
 * and beam data exists. Beam geometry comes from TrackingSpotlightClientLighting in world
 * coordinates and is shifted into block-local space, because the pose stack sits at the block's
 * origin. Two custom render types, built once in static fields, draw the additive beam and the
 * screen-blended spot.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds no per-instance state: all private helpers are static, and all per-frame data comes from
 * the block entity and its beam data.
 */
public class TrackingSpotlightBlockEntityRenderer implements BlockEntityRenderer<TrackingSpotlightBlockEntity> {
    /**
     * One sprite supplies the UVs for every model box; each box gets its look from the vertex
     * colour that tints this texture.
     */
    private static final ResourceLocation MODEL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "block/gray_concrete");
    /**
     * Created once at class load and shared by every spotlight, so all beams batch into one
     * buffer.
     */
    private static final RenderType BEAM_RENDER_TYPE = SpotlightBeamRenderState.create();
    private static final RenderType SURFACE_LIGHT_RENDER_TYPE = SpotlightBeamRenderState.createSurfaceLight();
    private static final int CONE_SEGMENTS = 12;
    private static final int SPOT_SEGMENTS = 16;
    /**
     * Radii of the spot's ring edges as fractions of the spot radius; consecutive pairs form the
     * three rings drawn by renderSurfaceLight.
     */
    private static final double[] SPOT_RADIUS_FACTORS = {0.0D, 0.30D, 0.66D, 1.0D};
    /**
     * Brightness at each ring edge, paired index by index with SPOT_RADIUS_FACTORS, so both arrays
     * must keep the same length. The last value of 0 fades the rim to black, which adds nothing
     * under the spot's blend.
     */
    private static final double[] SPOT_INTENSITY_FACTORS = {0.30D, 0.20D, 0.065D, 0.0D};
    /**
     * Serves both as the engine view distance and as the camera range for drawing the beam; its
     * square is precomputed for the distance check.
     */
    private static final double RENDER_DISTANCE = 320.0D;
    private static final double RENDER_DISTANCE_SQR = RENDER_DISTANCE * RENDER_DISTANCE;
    /**
     * The block centre, about which all yaw and tilt rotations turn.
     */
    private static final double PIVOT_X = 0.5D;
    private static final double PIVOT_Y = 0.5D;
    private static final double PIVOT_Z = 0.5D;

    public TrackingSpotlightBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(TrackingSpotlightBlockEntity spotlight, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Level level = spotlight.getLevel();
        // A block entity with no level has no place in the world to draw in.
        if (level == null) {
            return;
        }

        BlockState state = spotlight.getBlockState();
        // Falls back to NORTH so a state without the FACING property still renders.
        Direction facing = state.hasProperty(TrackingSpotlightBlock.FACING)
                ? state.getValue(TrackingSpotlightBlock.FACING)
                : Direction.NORTH;
        float pan = spotlight.getRenderPan(partialTick);
        float tilt = spotlight.getRenderTilt(partialTick);
        // Direction.toYRot gives SOUTH 0, WEST 90, NORTH 180, EAST 270, so facing NORTH with a pan
        // of 30 gives a yaw of 210 degrees.
        float worldYaw = facing.toYRot() + pan;

        TrackingSpotlightSettings settings = spotlight.getSettings();
        TextureAtlasSprite modelSprite = getSprite(MODEL_TEXTURE);
        VertexConsumer modelConsumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // The model is drawn before the early returns, so an inactive or distant spotlight still
        // shows its body.
        renderModel(modelConsumer, poseStack, modelSprite, packedLight, packedOverlay, worldYaw, tilt, facing,
                settings.active(), settings.colorRgb(), settings.brightnessPercent());

        // Beam and spot need the light switched on, a brightness above zero, and a camera within
        // RENDER_DISTANCE of the block centre.
        if (!settings.active() || settings.brightnessPercent() <= 0 || !isCameraNear(spotlight)) {
            return;
        }

        TrackingSpotlightClientLighting.BeamData beam =
                TrackingSpotlightClientLighting.getRenderData(spotlight, partialTick);
        // No beam data means there is nothing to draw beyond the model.
        if (beam == null) {
            return;
        }

        Vec3 cameraPosition = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The fade scales the cone's alpha; the surface spot does not use it.
        float cameraFade = beam.getCameraFade(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        BlockPos sourcePos = spotlight.getBlockPos();
        VertexConsumer beamConsumer = bufferSource.getBuffer(BEAM_RENDER_TYPE);
        renderBeamCone(beamConsumer, poseStack, beam, sourcePos, cameraFade);
        // The spot is drawn only when the beam reports that it hit a surface.
        if (beam.hasSurfaceHit) {
            VertexConsumer surfaceConsumer = bufferSource.getBuffer(SURFACE_LIGHT_RENDER_TYPE);
            renderSurfaceLight(surfaceConsumer, poseStack, beam, sourcePos);
        }
    }

    @Override
    public int getViewDistance() {
        // Lets the engine keep this renderer active up to 320 blocks away, matching the beam check
        // in isCameraNear.
        return (int) RENDER_DISTANCE;
    }

    @Override
    public boolean shouldRenderOffScreen(TrackingSpotlightBlockEntity blockEntity) {
        return blockEntity.getSettings().active();
    }

    /**
     * Builds the body in three stages that share one pose stack: a fixed base; a yoke rotated by
     * worldYaw about the block centre; and a head that is also tilted about the X axis. Because
     * the tilt is applied after the yaw inside the same push, the head tilts about the yoke's
     * turned axis. Box coordinates are block units from 0 to 1.
     */
    private static void renderModel(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite,
                                    int packedLight, int packedOverlay, float worldYaw, float tilt, Direction facing,
                                    boolean active, int colorRgb, int brightnessPercent) {
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x11151A, 0.17F, 0.86F, 0.17F, 0.83F, 1.00F, 0.83F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x3B434D, 0.25F, 0.80F, 0.25F, 0.75F, 0.88F, 0.75F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x697480, 0.43F, 0.68F, 0.43F, 0.57F, 0.82F, 0.57F);
        // The rear connector turns with facing only, not with pan, so it stays on the mounting
        // side while the head swivels.
        renderRearConnector(consumer, poseStack, sprite, packedLight, packedOverlay, facing);

        poseStack.pushPose();
        // The translate, rotate, translate-back pattern spins geometry about the block centre
        // instead of the block corner.
        poseStack.translate(PIVOT_X, PIVOT_Y, PIVOT_Z);
        poseStack.mulPose(Axis.YP.rotationDegrees(-worldYaw));
        poseStack.translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);

        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x303841, 0.18F, 0.63F, 0.43F, 0.82F, 0.72F, 0.57F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x242B33, 0.17F, 0.30F, 0.42F, 0.28F, 0.68F, 0.58F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x242B33, 0.72F, 0.30F, 0.42F, 0.83F, 0.68F, 0.58F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x7C8793, 0.19F, 0.44F, 0.40F, 0.30F, 0.56F, 0.60F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x7C8793, 0.70F, 0.44F, 0.40F, 0.81F, 0.56F, 0.60F);

        // No new push here: the tilt stacks on the yaw already applied, and the single popPose at
        // the end undoes both.
        poseStack.translate(PIVOT_X, PIVOT_Y, PIVOT_Z);
        poseStack.mulPose(Axis.XP.rotationDegrees(tilt));
        poseStack.translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);

        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x0B0D11, 0.29F, 0.31F, 0.22F, 0.71F, 0.69F, 0.80F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x333B45, 0.25F, 0.35F, 0.28F, 0.75F, 0.65F, 0.74F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x12161B, 0.31F, 0.37F, 0.74F, 0.69F, 0.63F, 0.83F);

        // A lit lens uses full-bright light so it glows in darkness; an unlit one takes the world
        // light like the rest of the body.
        int lensLight = active && brightnessPercent > 0 ? LightTexture.FULL_BRIGHT : packedLight;
        // Brightness percent maps to a 0–2 scale; anything above 1 is overdrive, e.g. 150% gives
        // scale 1.5 and overdrive 0.5.
        float brightnessScale = Mth.clamp(brightnessPercent / 100.0F, 0.0F, 2.0F);
        float overdrive = Math.max(0.0F, brightnessScale - 1.0F);
        // A floor of 0.20 keeps the colour visible at low settings: 10% brightness still tints the
        // lens at 20% strength.
        int lensColor = active ? brightenLensColor(colorRgb, Math.max(0.20F, brightnessScale), overdrive) : 0x26303A;
        renderBox(consumer, poseStack, sprite, lensLight, packedOverlay,
                lensColor, 0.34F, 0.40F, 0.82F, 0.66F, 0.60F, 0.875F);
        // The core grows with overdrive: at 200% brightness its half-width is 0.07 + 1 × 0.025 =
        // 0.095.
        float coreHalfWidth = 0.07F + overdrive * 0.025F;
        float coreHalfHeight = 0.05F + overdrive * 0.018F;
        // Its front face at z 0.890 sits past the lens face at 0.875, so the core shows in front
        // of the lens.
        renderBox(consumer, poseStack, sprite, lensLight, packedOverlay,
                active ? 0xFFFFFF : 0x35404A,
                0.50F - coreHalfWidth, 0.50F - coreHalfHeight, 0.873F,
                0.50F + coreHalfWidth, 0.50F + coreHalfHeight, 0.890F);

        poseStack.popPose();
    }

    /**
     * Draws the fixed mount pieces, turned by the block's facing about the block centre so they
     * match the side the block is placed on.
     */
    private static void renderRearConnector(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite,
                                            int packedLight, int packedOverlay, Direction facing) {
        poseStack.pushPose();
        poseStack.translate(PIVOT_X, PIVOT_Y, PIVOT_Z);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);

        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x171C22, 0.34F, 0.39F, 0.00F, 0.66F, 0.61F, 0.18F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x697480, 0.39F, 0.43F, 0.16F, 0.61F, 0.57F, 0.30F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x242B33, 0.44F, 0.46F, 0.28F, 0.56F, 0.54F, 0.47F);
        // This piece reaches up to y 1.05, a little above the top of the block space.
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x171C22, 0.34F, 0.98F, 0.34F, 0.66F, 1.05F, 0.66F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x697480, 0.39F, 0.90F, 0.31F, 0.61F, 1.00F, 0.57F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay,
                0x242B33, 0.44F, 0.77F, 0.14F, 0.56F, 0.94F, 0.39F);

        poseStack.popPose();
    }

    /**
     * Draws the beam as two nested open cones from the same start point: a wide faint outer layer
     * and a narrow brighter inner layer whose end radius is 38% of the outer one.
     */
    private static void renderBeamCone(VertexConsumer consumer, PoseStack poseStack,
                                       TrackingSpotlightClientLighting.BeamData beam, BlockPos sourcePos,
                                       float cameraFade) {
        // Subtracting the block position turns world coordinates into the block-local space that
        // the pose stack expects.
        double startX = beam.startX - sourcePos.getX();
        double startY = beam.startY - sourcePos.getY();
        double startZ = beam.startZ - sourcePos.getZ();
        double directionX = beam.directionX;
        double directionY = beam.directionY;
        double directionZ = beam.directionZ;

        double sideX;
        double sideY;
        double sideZ;
        // The side vector is the horizontal perpendicular of the direction, scaled to unit length.
        // For a beam pointing almost straight up or down that length is near zero, so the world X
        // axis stands in.
        double horizontal = Math.sqrt(directionX * directionX + directionZ * directionZ);
        if (horizontal > 0.00001D) {
            sideX = -directionZ / horizontal;
            sideY = 0.0D;
            sideZ = directionX / horizontal;
        } else {
            sideX = 1.0D;
            sideY = 0.0D;
            sideZ = 0.0D;
        }

        // The up vector is direction cross side, so it is perpendicular to both; when the
        // direction has unit length, up also has unit length and the cone's cross-section stays
        // circular.
        double upX = directionY * sideZ - directionZ * sideY;
        double upY = directionZ * sideX - directionX * sideZ;
        double upZ = directionX * sideY - directionY * sideX;

        double endX = startX + directionX * beam.length;
        double endY = startY + directionY * beam.length;
        double endZ = startZ + directionZ * beam.length;
        double innerEndRadius = beam.outerEndRadius * 0.38D;
        float brightnessScale = Mth.clamp(beam.brightnessPercent / 100.0F, 0.0F, 2.0F);
        // The square root softens brightness changes: 100% gives outer alpha round(5.5 × fade),
        // which is 6 at full fade, and inner alpha 10; 200% gives 7 and 13. The alphas stay low
        // because the beam blends additively.
        float visualBrightness = Mth.sqrt(brightnessScale);
        int outerAlpha = Math.round((1.0F + visualBrightness * 4.5F) * cameraFade);
        int innerAlpha = Math.round((2.0F + visualBrightness * 8.0F) * cameraFade);

        renderConeLayer(consumer, poseStack, startX, startY, startZ, endX, endY, endZ,
                sideX, sideY, sideZ, upX, upY, upZ, TrackingSpotlightClientLighting.START_RADIUS, beam.outerEndRadius, beam.colorRgb, outerAlpha);
        renderConeLayer(consumer, poseStack, startX, startY, startZ, endX, endY, endZ,
                sideX, sideY, sideZ, upX, upY, upZ, 0.028D, innerEndRadius, beam.colorRgb, innerAlpha);
    }

    /**
     * Builds one open cone side with no end caps from CONE_SEGMENTS quads, each joining an arc of
     * the start ring to the matching arc of the end ring.
     */
    private static void renderConeLayer(VertexConsumer consumer, PoseStack poseStack,
                                        double startX, double startY, double startZ,
                                        double endX, double endY, double endZ,
                                        double sideX, double sideY, double sideZ,
                                        double upX, double upY, double upZ,
                                        double startRadius, double endRadius,
                                        int colorRgb, int alpha) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix4f = pose.pose();
        // A zero alpha, for example when cameraFade is 0, would add nothing under the additive
        // blend, so the layer is skipped.
        if (alpha <= 0) {
            return;
        }

        for (int segment = 0; segment < CONE_SEGMENTS; segment++) {
            // Twelve segments make each quad span 30 degrees of the ring.
            double angle0 = ((float) Math.PI * 2.0F) * segment / CONE_SEGMENTS;
            double angle1 = ((float) Math.PI * 2.0F) * (segment + 1) / CONE_SEGMENTS;
            double cos0 = Math.cos(angle0);
            double sin0 = Math.sin(angle0);
            double cos1 = Math.cos(angle1);
            double sin1 = Math.sin(angle1);
            // Each ring point is side·cos + up·sin, a circle in the plane perpendicular to the
            // beam; the start ring uses startRadius and the end ring endRadius.
            double radial0X = sideX * cos0 + upX * sin0;
            double radial0Y = sideY * cos0 + upY * sin0;
            double radial0Z = sideZ * cos0 + upZ * sin0;
            double radial1X = sideX * cos1 + upX * sin1;
            double radial1Y = sideY * cos1 + upY * sin1;
            double radial1Z = sideZ * cos1 + upZ * sin1;

            putBeamQuad(consumer, matrix4f, colorRgb, alpha,
                    (float) (startX + radial0X * startRadius), (float) (startY + radial0Y * startRadius),
                    (float) (startZ + radial0Z * startRadius), (float) (startX + radial1X * startRadius),
                    (float) (startY + radial1Y * startRadius), (float) (startZ + radial1Z * startRadius),
                    (float) (endX + radial1X * endRadius), (float) (endY + radial1Y * endRadius),
                    (float) (endZ + radial1Z * endRadius), (float) (endX + radial0X * endRadius),
                    (float) (endY + radial0Y * endRadius), (float) (endZ + radial0Z * endRadius));
        }
    }

    /**
     * Splits the packed RGB into channels and writes one flat-coloured quad; putColorVertex clamps
     * alpha to 0–255.
     */
    private static void putBeamQuad(VertexConsumer consumer, Matrix4f matrix4f, int colorRgb, int alpha,
                                    float x1, float y1, float z1, float x2, float y2, float z2,
                                    float x3, float y3, float z3, float x4, float y4, float z4) {
        int red = (colorRgb >> 16) & 0xFF;
        int green = (colorRgb >> 8) & 0xFF;
        int blue = colorRgb & 0xFF;
        putColorVertex(consumer, matrix4f, x1, y1, z1, red, green, blue, alpha);
        putColorVertex(consumer, matrix4f, x2, y2, z2, red, green, blue, alpha);
        putColorVertex(consumer, matrix4f, x3, y3, z3, red, green, blue, alpha);
        putColorVertex(consumer, matrix4f, x4, y4, z4, red, green, blue, alpha);
    }

    /**
     * Draws an elliptical light spot on the hit surface, stretched along the beam's direction when
     * the beam strikes at a slant. Three concentric rings of SPOT_SEGMENTS quads each fade from
     * the centre to the rim.
     */
    private static void renderSurfaceLight(VertexConsumer consumer, PoseStack poseStack,
                                           TrackingSpotlightClientLighting.BeamData beam, BlockPos sourcePos) {
        // The 0.003 offset along the surface normal lifts the spot just off the block face, so
        // depth testing does not make it flicker against that face.
        double centerX = beam.surfaceX - sourcePos.getX() + beam.surfaceNormalX * 0.003D;
        double centerY = beam.surfaceY - sourcePos.getY() + beam.surfaceNormalY * 0.003D;
        double centerZ = beam.surfaceZ - sourcePos.getZ() + beam.surfaceNormalZ * 0.003D;
        double normalX = beam.surfaceNormalX;
        double normalY = beam.surfaceNormalY;
        double normalZ = beam.surfaceNormalZ;
        // The absolute cosine between beam and normal, assuming both have unit length: 1 for a
        // head-on hit, falling towards 0 as the beam grazes the surface.
        double incidence = Math.abs(beam.directionX * normalX + beam.directionY * normalY
                + beam.directionZ * normalZ);

        // Project the beam direction onto the surface to stretch the spot along it
        double directionDotNormal = beam.directionX * normalX + beam.directionY * normalY + beam.directionZ * normalZ;
        double tangentAX = beam.directionX - normalX * directionDotNormal;
        double tangentAY = beam.directionY - normalY * directionDotNormal;
        double tangentAZ = beam.directionZ - normalZ * directionDotNormal;
        double projectedLength = Math.sqrt(tangentAX * tangentAX + tangentAY * tangentAY + tangentAZ * tangentAZ);
        double tangentBX;
        double tangentBY;
        double tangentBZ;
        // A head-on beam has almost no projection onto the surface, so fixed axes lying in the hit
        // face are picked from the normal. Otherwise tangent B is normal cross A, the in-plane
        // axis across the beam.
        if (projectedLength > 0.00001D) {
            tangentAX /= projectedLength;
            tangentAY /= projectedLength;
            tangentAZ /= projectedLength;
            tangentBX = normalY * tangentAZ - normalZ * tangentAY;
            tangentBY = normalZ * tangentAX - normalX * tangentAZ;
            tangentBZ = normalX * tangentAY - normalY * tangentAX;
        } else {
            if (beam.surfaceNormalY != 0) {
                tangentAX = 1.0D;
                tangentAY = 0.0D;
                tangentAZ = 0.0D;
                tangentBX = 0.0D;
                tangentBY = 0.0D;
                tangentBZ = 1.0D;
            } else if (beam.surfaceNormalX != 0) {
                tangentAX = 0.0D;
                tangentAY = 0.0D;
                tangentAZ = 1.0D;
                tangentBX = 0.0D;
                tangentBY = 1.0D;
                tangentBZ = 0.0D;
            } else {
                tangentAX = 1.0D;
                tangentAY = 0.0D;
                tangentAZ = 0.0D;
                tangentBX = 0.0D;
                tangentBY = 1.0D;
                tangentBZ = 0.0D;
            }
        }

        // The spot is at least 0.42 blocks wide and otherwise 6% larger than the cone's end
        // radius.
        double spotRadius = Math.max(0.42D, beam.outerEndRadius * 1.06D);
        // The stretch is 1/incidence, bounded by the 0.36 floor and the 2.75 cap: a hit at
        // incidence 0.5 doubles the major radius, and a head-on hit keeps the spot circular.
        double majorRadius = spotRadius * Math.min(2.75D, 1.0D / Math.max(0.36D, incidence));
        double brightnessScale = Mth.clamp(beam.brightnessPercent / 100.0D, 0.0D, 2.0D);
        // Above 100% the extra brightness is damped by 0.65, so 200% gives 1.65 instead of 2.
        double brightness = brightnessScale <= 1.0D ? brightnessScale : 1.0D + (brightnessScale - 1.0D) * 0.65D;

        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix4f = pose.pose();
        // Three rings of sixteen segments each give 48 quads per spot.
        for (int ring = 0; ring < SPOT_RADIUS_FACTORS.length - 1; ring++) {
            for (int segment = 0; segment < SPOT_SEGMENTS; segment++) {
                double angle0 = ((float) Math.PI * 2.0F) * segment / SPOT_SEGMENTS;
                double angle1 = ((float) Math.PI * 2.0F) * (segment + 1) / SPOT_SEGMENTS;
                putSurfaceQuad(consumer, matrix4f, beam.colorRgb, centerX, centerY, centerZ,
                        tangentAX, tangentAY, tangentAZ, tangentBX, tangentBY, tangentBZ,
                        majorRadius * SPOT_RADIUS_FACTORS[ring], spotRadius * SPOT_RADIUS_FACTORS[ring],
                        majorRadius * SPOT_RADIUS_FACTORS[ring + 1], spotRadius * SPOT_RADIUS_FACTORS[ring + 1],
                        brightness * SPOT_INTENSITY_FACTORS[ring], brightness * SPOT_INTENSITY_FACTORS[ring + 1],
                        angle0, angle1);
            }
        }
    }

    /**
     * Writes one ring segment of the ellipse. Each point is centre + A·cos·radiusA +
     * B·sin·radiusB; the two inner corners carry innerIntensity and the two outer corners
     * outerIntensity, so the colour shades across the quad.
     */
    private static void putSurfaceQuad(VertexConsumer consumer, Matrix4f matrix4f, int colorRgb,
                                       double centerX, double centerY, double centerZ,
                                       double tangentAX, double tangentAY, double tangentAZ,
                                       double tangentBX, double tangentBY, double tangentBZ,
                                       double innerRadiusA, double innerRadiusB,
                                       double outerRadiusA, double outerRadiusB,
                                       double innerIntensity, double outerIntensity,
                                       double angle0, double angle1) {
        double cos0 = Math.cos(angle0);
        double sin0 = Math.sin(angle0);
        double cos1 = Math.cos(angle1);
        double sin1 = Math.sin(angle1);

        putSurfaceVertex(consumer, matrix4f, colorRgb, innerIntensity,
                centerX + tangentAX * cos0 * innerRadiusA + tangentBX * sin0 * innerRadiusB,
                centerY + tangentAY * cos0 * innerRadiusA + tangentBY * sin0 * innerRadiusB,
                centerZ + tangentAZ * cos0 * innerRadiusA + tangentBZ * sin0 * innerRadiusB);
        putSurfaceVertex(consumer, matrix4f, colorRgb, innerIntensity,
                centerX + tangentAX * cos1 * innerRadiusA + tangentBX * sin1 * innerRadiusB,
                centerY + tangentAY * cos1 * innerRadiusA + tangentBY * sin1 * innerRadiusB,
                centerZ + tangentAZ * cos1 * innerRadiusA + tangentBZ * sin1 * innerRadiusB);
        putSurfaceVertex(consumer, matrix4f, colorRgb, outerIntensity,
                centerX + tangentAX * cos1 * outerRadiusA + tangentBX * sin1 * outerRadiusB,
                centerY + tangentAY * cos1 * outerRadiusA + tangentBY * sin1 * outerRadiusB,
                centerZ + tangentAZ * cos1 * outerRadiusA + tangentBZ * sin1 * outerRadiusB);
        putSurfaceVertex(consumer, matrix4f, colorRgb, outerIntensity,
                centerX + tangentAX * cos0 * outerRadiusA + tangentBX * sin0 * outerRadiusB,
                centerY + tangentAY * cos0 * outerRadiusA + tangentBY * sin0 * outerRadiusB,
                centerZ + tangentAZ * cos0 * outerRadiusA + tangentBZ * sin0 * outerRadiusB);
    }

    private static void putSurfaceVertex(VertexConsumer consumer, Matrix4f matrix4f, int colorRgb, double intensity,
                                         double x, double y, double z) {
        // Each tint is 0.58 plus 0.42 of the channel, so a zero channel still keeps 58% and the
        // spot leans towards white. For 0xFF0000 at intensity 0.30, red is round(76.5) = 77 and
        // green is round(44.37) = 44.
        double redTint = 0.58D + 0.42D * ((colorRgb >> 16) & 0xFF) / 255.0D;
        double greenTint = 0.58D + 0.42D * ((colorRgb >> 8) & 0xFF) / 255.0D;
        double blueTint = 0.58D + 0.42D * (colorRgb & 0xFF) / 255.0D;
        int red = Mth.clamp((int) Math.round(255.0D * redTint * intensity), 0, 255);
        int green = Mth.clamp((int) Math.round(255.0D * greenTint * intensity), 0, 255);
        int blue = Mth.clamp((int) Math.round(255.0D * blueTint * intensity), 0, 255);
        // Alpha is fixed at 255; the spot's blend writes zero from the source alpha and keeps the
        // existing alpha, so only RGB matters.
        putColorVertex(consumer, matrix4f, (float) x, (float) y, (float) z, red, green, blue, 255);
    }

    /**
     * Emits the six faces of an axis-aligned box, each stretched over the whole sprite, in the
     * order −Z, +Z, −X, +X, +Y, −Y. The no-cull model render type shows each face from both sides
     * whatever its winding.
     */
    private static void renderBox(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite,
                                  int packedLight, int packedOverlay, int colorRgb,
                                  float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix4f = pose.pose();
        Matrix3f matrix3f = pose.normal();

        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        int red = (colorRgb >> 16) & 0xFF;
        int green = (colorRgb >> 8) & 0xFF;
        int blue = colorRgb & 0xFF;

        // The UVs are passed as (u0, v1, u1, v0), so the first two corners take the sprite's V1
        // edge and the last two its V0 edge.
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
                maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ,
                u0, v1, u1, v0, 0.0F, 0.0F, -1.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
                minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ,
                u0, v1, u1, v0, 0.0F, 0.0F, 1.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
                minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ,
                u0, v1, u1, v0, -1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
                maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ,
                u0, v1, u1, v0, 1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
                minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ,
                u0, v1, u1, v0, 0.0F, 1.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
                minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ,
                u0, v1, u1, v0, 0.0F, -1.0F, 0.0F);
    }

    /**
     * Gives the four corners UVs in the order (u0,v0), (u1,v0), (u1,v1), (u0,v1), all with the
     * same colour and normal.
     */
    private static void putBoxQuad(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f,
                                   int packedLight, int packedOverlay, int red, int green, int blue,
                                   float x1, float y1, float z1, float x2, float y2, float z2,
                                   float x3, float y3, float z3, float x4, float y4, float z4,
                                   float u0, float v0, float u1, float v1, float nx, float ny, float nz) {
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x1, y1, z1, u0, v0, red, green, blue, nx, ny, nz);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x2, y2, z2, u1, v0, red, green, blue, nx, ny, nz);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x3, y3, z3, u1, v1, red, green, blue, nx, ny, nz);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x4, y4, z4, u0, v1, red, green, blue, nx, ny, nz);
    }

    private static void putBoxVertex(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f,
                                     int packedLight, int packedOverlay, float x, float y, float z,
                                     float u, float v, int red, int green, int blue,
                                     float nx, float ny, float nz) {
        // Model vertices are always fully opaque; the colour only tints the sprite.
        consumer.addVertex(matrix4f, x, y, z)
                .setColor(red, green, blue, 255)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(nx, ny, nz);
    }

    private static void putColorVertex(VertexConsumer consumer, Matrix4f matrix4f, float x, float y, float z,
                                       int red, int green, int blue, int alpha) {
        // The clamp keeps callers' computed alphas, such as the cone's rounded values, inside the
        // valid 0–255 range.
        consumer.addVertex(matrix4f, x, y, z).setColor(red, green, blue, Mth.clamp(alpha, 0, 255));
    }

    /**
     * Only darkens, because the scale is clamped to 0–1: 0x80FF40 at 0.5 becomes 0x408020, since
     * 127.5 rounds up to 128.
     */
    private static int scaleColor(int colorRgb, float scale) {
        float clamped = Mth.clamp(scale, 0.0F, 1.0F);
        int red = Mth.clamp(Math.round(((colorRgb >> 16) & 0xFF) * clamped), 0, 255);
        int green = Mth.clamp(Math.round(((colorRgb >> 8) & 0xFF) * clamped), 0, 255);
        int blue = Mth.clamp(Math.round((colorRgb & 0xFF) * clamped), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Dims the colour for brightness up to 100%, then blends towards white by up to 22% under
     * overdrive. At 200% a scaled channel of 0 becomes lerp(0.22, 0, 255) = 56.1, which rounds to
     * 56.
     */
    private static int brightenLensColor(int colorRgb, float brightnessScale, float overdrive) {
        int scaled = scaleColor(colorRgb, Math.min(1.0F, brightnessScale));
        if (overdrive <= 0.0F) {
            return scaled;
        }

        // Above 100% brightness the lens is mixed towards white
        float whiteMix = Mth.clamp(overdrive * 0.22F, 0.0F, 0.22F);
        int red = (scaled >> 16) & 0xFF;
        int green = (scaled >> 8) & 0xFF;
        int blue = scaled & 0xFF;
        red = Mth.clamp(Math.round(Mth.lerp(whiteMix, red, 255.0F)), 0, 255);
        green = Mth.clamp(Math.round(Mth.lerp(whiteMix, green, 255.0F)), 0, 255);
        blue = Mth.clamp(Math.round(Mth.lerp(whiteMix, blue, 255.0F)), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    private static boolean isCameraNear(TrackingSpotlightBlockEntity spotlight) {
        // Without a camera entity there is no viewer to measure from, so the beam is skipped.
        if (Minecraft.getInstance().cameraEntity == null) {
            return false;
        }
        BlockPos pos = spotlight.getBlockPos();
        // Measures from the block centre against the squared range, 320² = 102400, which avoids a
        // square root.
        return Minecraft.getInstance().cameraEntity.distanceToSqr(pos.getX() + PIVOT_X, pos.getY() + PIVOT_Y, pos.getZ() + PIVOT_Z)
                <= RENDER_DISTANCE_SQR;
    }

    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Looks the texture up in the block atlas, the same atlas that the model's render type
        // binds.
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(texture);
    }

    /**
     * Extends RenderStateShard so the nested factory methods can refer to its built-in shard
     * constants by name; the constructor passes empty setup and clear actions.
     */
    private static final class SpotlightBeamRenderState extends RenderStateShard {
        private SpotlightBeamRenderState() {
            super("stagebox_tracking_spotlight_beam_state", () -> {
            }, () -> {
            });
        }

        private static RenderType create() {
            // The beam blends additively, passes the depth test with LEQUAL so solid blocks hide
            // it, and writes colour but not depth, so overlapping beams and other translucent
            // geometry behind it still draw.
            RenderType.CompositeState compositeState = RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.TRANSLUCENT_TARGET)
                    .createCompositeState(false);
            // The arguments give a 2048-byte buffer, no crumbling overlay, and sorting on upload
            // for this translucent quad geometry.
            return RenderType.create("stagebox_tracking_spotlight_beam", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 2048, false, true, compositeState);
        }

        private static RenderType createSurfaceLight() {
            // A screen-style blend: the new colour is src × (1 − dst) + dst, which brightens what
            // is already drawn without passing full white and darkens nothing. With source factor
            // ZERO and destination factor ONE, the alpha in the target is left unchanged.
            RenderStateShard.TransparencyStateShard surfaceLightBlend = new RenderStateShard.TransparencyStateShard(
                    "stagebox_tracking_spotlight_surface_light_blend",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(
                                GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                                GlStateManager.DestFactor.ONE,
                                GlStateManager.SourceFactor.ZERO,
                                GlStateManager.DestFactor.ONE
                        );
                    },
                    () -> {
                        // Restoring the default blend function on clear keeps this custom blend
                        // from leaking into later render types.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });
            RenderType.CompositeState compositeState = RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(surfaceLightBlend)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.TRANSLUCENT_TARGET)
                    .createCompositeState(false);
            // The spot gets a 4096-byte buffer, twice the beam's, and otherwise the same depth,
            // write-mask and output settings as the beam.
            return RenderType.create("stagebox_tracking_spotlight_surface_light", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 4096, false, true, compositeState);
        }
    }
}
