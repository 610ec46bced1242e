/*
 * Draws a stage light block entity on the client. The fixture is built from colored boxes, either
 * a moving head or a disco ball, and it may be followed by translucent additive beams. render
 * reads and clamps the block entity's settings and turns game time into an animated color and, for
 * lasers, a head yaw and pitch. It draws the model under applyStageLightTransform, which orients
 * it for the attachment side and facing. Only when the light is active, has brightness above zero
 * and the camera is within 320 blocks does it build beams in block-local coordinates. Each beam's
 * end is mapped to the world through localToWorld, ray-marched against blocks and shortened at the
 * first obstruction, then emitted as widening quads whose alpha fades toward the end.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.light.StageLightType;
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
import org.joml.Vector3f;

public class StageLightBlockEntityRenderer implements BlockEntityRenderer<StageLightBlockEntity> {
    /**
     * Both sprites name a white block texture, so the vertex colors passed to renderBox and the
     * beam quads alone decide the tint.
     */
    private static final ResourceLocation BEAM_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");
    private static final ResourceLocation MODEL_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");
    /**
     * Used both as the view distance reported to the game and as the camera cutoff for beams in
     * isCameraNear.
     */
    private static final double RENDER_DISTANCE = 320.0D;
    /**
     * Squared so isCameraNear can compare against distanceToSqr without a square root.
     */
    private static final double RENDER_DISTANCE_SQR = RENDER_DISTANCE * RENDER_DISTANCE;
    /**
     * Distance in world blocks between consecutive samples when clipLocalBeam marches a beam
     * through the level.
     */
    private static final float RAY_STEP = 1.0F;
    /**
     * Used by getBeamDirectionAlphaScale: a beam pointing straight up in world space keeps 82% of
     * its alpha, and one pointing straight down gets 130%.
     */
    private static final float MAX_UPWARD_ALPHA_REDUCTION = 0.18F;
    private static final float MAX_DOWNWARD_ALPHA_BOOST = 0.30F;
    // Special color values that select an animated palette instead of a fixed RGB color
    private static final int COLOR_RAINBOW = 0x1000000;
    /**
     * Both markers lie just above 0xFFFFFF, so no 24-bit color can equal them; resolveColor masks
     * ordinary values down to 24 bits.
     */
    private static final int COLOR_CHANGE = 0x1000001;
    /**
     * Eight-entry palette that resolveDiscoBeamColor cycles through, offset by beam index and
     * advanced every 9 ticks.
     */
    private static final int[] DISCO_BEAM_COLORS = {
        0xFF4141, 0xFF9A32, 0xFFE35C, 0x58FF6E, 0x42D9FF, 0xB077FF, 0xFF4FA3, 0xFFFFFF
    };
    /**
     * Built once at class load and shared by every beam of every stage light, so all beams land in
     * one translucent buffer.
     */
    private static final RenderType BEAM_RENDER_TYPE = StageLightBeamRenderState.create();

    public StageLightBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * The model is always drawn, even when the light is off; beams are added afterwards only if
     * the early return below is not taken.
     */
    @Override
    public void render(StageLightBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Level level = blockEntity.getLevel();
        if (level == null) {
            return;
        }

        // Wrapping at 24000 keeps the float small enough to hold sub-tick precision, and adding
        // partialTick makes animation advance smoothly between ticks.
        float ageInTicks = (level.getGameTime() % 24000L) + partialTick;
        BlockState state = blockEntity.getBlockState();
        // States without these properties fall back to facing north and attachment up, which
        // applyStageLightTransform treats as no rotation.
        Direction facing = state.hasProperty(StageLightBlock.FACING) ? state.getValue(StageLightBlock.FACING) : Direction.NORTH;
        Direction attachment = state.hasProperty(StageLightBlock.ATTACHMENT) ? state.getValue(StageLightBlock.ATTACHMENT) : Direction.UP;
        int colorRgb = resolveColor(blockEntity.getColorRgb(), ageInTicks, blockEntity.getLightType());
        int speed = Mth.clamp(blockEntity.getSpeedPercent(), StageLightBlockEntity.MIN_SPEED, StageLightBlockEntity.MAX_SPEED);
        // Effect modes are 0 (default sweep or spin), 1 (wobble or pulse) and 2 (fan or
        // counter-rotation); out-of-range stored values are clamped rather than rejected.
        int effectMode = Mth.clamp(blockEntity.getEffectMode(), 0, 2);
        int beamSize = Mth.clamp(blockEntity.getBeamSizePercent(), 0, 100);
        int beamRange = Mth.clamp(blockEntity.getBeamRangeBlocks(), StageLightBlockEntity.MIN_BEAM_RANGE_BLOCKS, StageLightBlockEntity.MAX_BEAM_RANGE_BLOCKS);
        // Motion is computed only for lasers and is null for other types; renderMovingHeadModel
        // and renderLaser both read it.
        LaserMotion laserMotion = blockEntity.getLightType() == StageLightType.LASER ? resolveLaserMotion(ageInTicks, speed, effectMode) : null;

        TextureAtlasSprite modelSprite = getSprite(MODEL_TEXTURE);
        VertexConsumer modelConsumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Push and pop confine the fixture transform to the model, because renderLaser and
        // renderDiscoBall each apply their own copy of it.
        poseStack.pushPose();
        applyStageLightTransform(poseStack, attachment, facing);
        if (blockEntity.getLightType() == StageLightType.DISCO_BALL) {
            renderDiscoModel(modelConsumer, poseStack, modelSprite, packedLight, packedOverlay, blockEntity.isActive(), ageInTicks, speed, effectMode);
        } else {
            renderMovingHeadModel(modelConsumer, poseStack, modelSprite, packedLight, packedOverlay, blockEntity.isActive(), laserMotion, colorRgb);
        }
        poseStack.popPose();

        int brightness = Mth.clamp(blockEntity.getBrightnessPercent(), 0, 100);
        // An inactive, zero-brightness or distant light draws no beams, which also skips the
        // per-beam block ray-marching in clipLocalBeam.
        if (!blockEntity.isActive() || brightness <= 0 || !isCameraNear(blockEntity)) {
            return;
        }

        TextureAtlasSprite sprite = getSprite(BEAM_TEXTURE);
        VertexConsumer consumer = bufferSource.getBuffer(BEAM_RENDER_TYPE);
        if (blockEntity.getLightType() == StageLightType.DISCO_BALL) {
            renderDiscoBall(
                    blockEntity,
                    consumer,
                    poseStack,
                    sprite,
                    packedOverlay,
                    attachment,
                    facing,
                    ageInTicks,
                    colorRgb,
                    speed,
                    effectMode,
                    brightness,
                    beamSize,
                    beamRange,
                    blockEntity.isDiscoWideSpread()
            );
        } else {
            renderLaser(blockEntity, consumer, poseStack, sprite, packedOverlay, attachment, facing, laserMotion, colorRgb, effectMode, brightness, beamSize, beamRange);
        }
    }

    @Override
    public int getViewDistance() {
        return (int) RENDER_DISTANCE;
    }

    /**
     * Returning true while active lets beams that reach far beyond the block keep rendering when
     * the block itself is outside the view frustum.
     */
    @Override
    public boolean shouldRenderOffScreen(StageLightBlockEntity blockEntity) {
        return blockEntity.isActive();
    }

    /**
     * Coordinates are in the block's local unit cube after applyStageLightTransform, and boxes may
     * stick slightly outside it. The base and yoke use world lighting. The head boxes are then
     * rotated about a pivot, and the two lens boxes use full-bright light so they glow in
     * darkness.
     */
    private static void renderMovingHeadModel(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, boolean active, LaserMotion motion, int colorRgb) {
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0B0D10, -0.10F, 0.0F, -0.04F, 1.10F, 0.08F, 1.04F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x303741, -0.04F, 0.08F, 0.02F, 1.04F, 0.14F, 0.98F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x20242A, 0.12F, 0.0F, 0.12F, 0.88F, 0.16F, 0.88F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111419, 0.18F, 0.16F, 0.18F, 0.82F, 0.28F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x55BEE8, 0.34F, 0.10F, -0.05F, 0.58F, 0.24F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0xD8DDE5, 0.70F, 0.11F, -0.05F, 0.82F, 0.23F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x08090B, 0.16F, 0.10F, -0.05F, 0.24F, 0.22F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, -0.08F, -0.04F, 0.06F, 0.10F, 0.03F, 0.22F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, 0.90F, -0.04F, 0.06F, 1.08F, 0.03F, 0.22F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, -0.08F, -0.04F, 0.78F, 0.10F, 0.03F, 0.94F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, 0.90F, -0.04F, 0.78F, 1.08F, 0.03F, 0.94F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x252B33, -0.02F, 0.24F, 0.20F, 0.18F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x252B33, 0.82F, 0.24F, 0.20F, 1.02F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B434D, 0.02F, 0.30F, 0.24F, 0.14F, 1.04F, 0.76F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B434D, 0.86F, 0.30F, 0.24F, 0.98F, 1.04F, 0.76F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x596370, 0.03F, 0.48F, 0.34F, 0.17F, 0.66F, 0.66F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x596370, 0.83F, 0.48F, 0.34F, 0.97F, 0.66F, 0.66F);

        // When inactive, the head rests at yaw 0 and pitch -12 degrees; when active, it takes the
        // same angles that renderLaser uses for the beam.
        float headYaw = active ? motion.yaw() : 0.0F;
        float headPitch = active ? motion.pitch() : -12.0F;
        poseStack.pushPose();
        // Translate to the pivot, rotate, then translate back, so the head turns about (0.5, 0.68,
        // 0.5) instead of the block corner; yaw is applied outside pitch.
        poseStack.translate(0.5D, 0.68D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(headYaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(headPitch));
        poseStack.translate(-0.5D, -0.68D, -0.5D);

        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x101217, 0.22F, 0.38F, 0.18F, 0.78F, 1.02F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x343B45, 0.18F, 0.44F, 0.24F, 0.82F, 0.96F, 0.76F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0A0B0D, 0.24F, 0.50F, 0.12F, 0.76F, 0.90F, 0.24F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x14161B, 0.30F, 0.56F, 0.08F, 0.70F, 0.84F, 0.15F);
        // The front lens takes the resolved beam color, so it changes with the rainbow and
        // color-change animations.
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, colorRgb, 0.33F, 0.58F, 0.05F, 0.67F, 0.82F, 0.09F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xF2E9FF, 0.43F, 0.65F, 0.03F, 0.57F, 0.77F, 0.05F);

        poseStack.popPose();
    }

    /**
     * The base, arms and housing are static. The ball boxes spin about a vertical axis through
     * (0.5, 0.72, 0.5), and all of them are full-bright.
     */
    private static void renderDiscoModel(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, boolean active, float ageInTicks, int speed, int effectMode) {
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0B0D10, -0.08F, 0.0F, -0.06F, 1.08F, 0.08F, 1.06F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x2E3640, -0.02F, 0.08F, 0.0F, 1.02F, 0.15F, 1.0F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x49545F, 0.18F, 0.15F, 0.18F, 0.82F, 0.20F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x20242A, 0.12F, 0.0F, 0.12F, 0.88F, 0.16F, 0.88F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111419, 0.18F, 0.16F, 0.18F, 0.82F, 0.30F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0B0D10, 0.42F, 0.30F, 0.42F, 0.58F, 0.52F, 0.58F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0xB82222, 0.26F, 0.10F, -0.05F, 0.38F, 0.24F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x32F6FF, 0.50F, 0.12F, -0.05F, 0.58F, 0.20F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x62FF9A, 0.62F, 0.12F, -0.05F, 0.70F, 0.20F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0xB077FF, 0.74F, 0.12F, -0.05F, 0.82F, 0.20F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x2A3038, -0.04F, 0.24F, 0.26F, 0.14F, 0.96F, 0.74F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x2A3038, 0.86F, 0.24F, 0.26F, 1.04F, 0.96F, 0.74F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x48525C, 0.00F, 0.38F, 0.32F, 0.12F, 0.84F, 0.68F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x48525C, 0.88F, 0.38F, 0.32F, 1.00F, 0.84F, 0.68F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B444D, 0.14F, 0.66F, 0.40F, 0.86F, 0.82F, 0.60F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x6A7480, 0.24F, 0.78F, 0.44F, 0.76F, 0.92F, 0.56F);

        // The angle is in radians, because Axis.YP.rotation is used here instead of
        // rotationDegrees; an inactive ball stops at angle 0.
        float spin = active ? resolveDiscoModelRotation(ageInTicks, speed, effectMode) : 0.0F;
        poseStack.pushPose();
        poseStack.translate(0.5D, 0.72D, 0.5D);
        poseStack.mulPose(Axis.YP.rotation(spin));
        poseStack.translate(-0.5D, -0.72D, -0.5D);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xFF4141, 0.08F, 0.42F, 0.28F, 0.22F, 1.03F, 0.72F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xFF9A32, 0.20F, 0.34F, 0.20F, 0.36F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xFFE35C, 0.34F, 0.28F, 0.14F, 0.50F, 1.20F, 0.86F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0x58FF6E, 0.50F, 0.28F, 0.14F, 0.66F, 1.20F, 0.86F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0x42D9FF, 0.64F, 0.34F, 0.20F, 0.80F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xB077FF, 0.78F, 0.42F, 0.28F, 0.92F, 1.03F, 0.72F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xFF4FA3, 0.18F, 0.86F, 0.28F, 0.82F, 1.28F, 0.72F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0x32F6FF, 0.18F, 0.30F, 0.28F, 0.82F, 0.52F, 0.72F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xFFFFFF, 0.24F, 0.66F, 0.15F, 0.34F, 0.80F, 0.20F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xFFFFFF, 0.56F, 0.95F, 0.15F, 0.68F, 1.08F, 0.20F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xFFFFFF, 0.74F, 0.58F, 0.26F, 0.86F, 0.72F, 0.32F);
        renderBox(consumer, poseStack, sprite, LightTexture.FULL_BRIGHT, packedOverlay, 0xFFFFFF, 0.42F, 0.36F, 0.10F, 0.52F, 0.48F, 0.16F);
        poseStack.popPose();
    }

    /**
     * Beam widths are half-widths for putBeamQuad. At beamSize 100, mainWidth is 0.055 + 0.64 =
     * 0.695 and softWidth is 0.695 × 4.05 ≈ 2.81. At beamSize 0, they are 0.055 and about 0.146.
     */
    private static void renderLaser(StageLightBlockEntity blockEntity, VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, Direction attachment, Direction facing, LaserMotion motion, int colorRgb, int effectMode, int brightness, int beamSize, int beamRange) {
        float brightnessScale = brightness / 100.0F;
        float beamScale = beamSize / 100.0F;
        // Mode 1 pulses the base alpha between 62 and 166 at three times the phase rate of the
        // head's slow yaw, and other modes use a steady 135. scaledAlpha then applies brightness
        // and caps the result at 165.
        int alpha = scaledAlpha(effectMode == 1 ? 62 + (int) ((Mth.sin(motion.phase() * 3.8F) + 1.0F) * 52.0F) : 135, brightnessScale);
        float mainWidth = 0.055F + beamScale * 0.64F;
        float softWidth = mainWidth * (2.65F + beamScale * 1.40F);
        Vec3 start = new Vec3(0.5D, 0.70D, 0.18D);

        poseStack.pushPose();
        applyStageLightTransform(poseStack, attachment, facing);
        // The soft halo gets a quarter of the core alpha, so at alpha 135 the halo uses 33.
        renderMovingHeadBeamStack(blockEntity, consumer, poseStack, sprite, packedOverlay, attachment, facing, start, motion.yaw(), motion.pitch(), beamRange, softWidth, mainWidth, colorRgb, alpha / 4, alpha);

        // Mode 2 adds two side beams. Their yaw is offset by plus and minus fanOpening (12 to 34
        // degrees) and their pitch by 3 degrees in opposite directions. They are drawn at 72% core
        // alpha and 18% soft alpha.
        if (effectMode == 2) {
            int outerAlpha = Math.round(alpha * 0.72F);
            int outerSoftAlpha = Math.round(alpha * 0.18F);
            renderMovingHeadBeamStack(blockEntity, consumer, poseStack, sprite, packedOverlay, attachment, facing, start, motion.yaw() - motion.fanOpening(), motion.pitch() + 3.0F, beamRange, softWidth, mainWidth, colorRgb, outerSoftAlpha, outerAlpha);
            renderMovingHeadBeamStack(blockEntity, consumer, poseStack, sprite, packedOverlay, attachment, facing, start, motion.yaw() + motion.fanOpening(), motion.pitch() - 3.0F, beamRange, softWidth, mainWidth, colorRgb, outerSoftAlpha, outerAlpha);
        }
        poseStack.popPose();
    }

    /**
     * All beams start at local (0.5, 0.74, 0.5). Their count depends on spread and mode: wide
     * spread gives 18 in mode 2 and 14 otherwise, and narrow spread gives 14 and 10. Each beam is
     * spaced evenly around the local Y axis, then animated by mode.
     */
    private static void renderDiscoBall(StageLightBlockEntity blockEntity, VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, Direction attachment, Direction facing, float ageInTicks, int colorRgb, int speed, int effectMode, int brightness, int beamSize, int beamRange, boolean wideSpread) {
        float brightnessScale = brightness / 100.0F;
        float beamScale = beamSize / 100.0F;
        // Same rate formula as resolveDiscoModelRotation's phase, so in the default mode the beams
        // turn at 1.75 radians per unit, the same rate as the ball model.
        float time = ageInTicks * (0.008F + speed * 0.00062F);
        int beamCount = wideSpread ? effectMode == 2 ? 18 : 14 : effectMode == 2 ? 14 : 10;
        int alpha = scaledAlpha(144, brightnessScale);
        float coreWidth = 0.035F + beamScale * 0.26F;
        float softWidth = coreWidth * (2.80F + beamScale * 1.70F);
        float dotRadius = 0.18F + beamScale * 0.72F;

        poseStack.pushPose();
        applyStageLightTransform(poseStack, attachment, facing);
        for (int i = 0; i < beamCount; i++) {
            // Four rings cycle by index, giving 0, 1/3, 2/3 and 1; outer rings tilt wider, move
            // faster in mode 2 and have larger end dots.
            float ring = (i % 4) / 3.0F;
            float baseAngle = i * (Mth.TWO_PI / beamCount);
            int beamAlpha = alpha;

            float angle;
            if (effectMode == 1) {
                angle = baseAngle
                        + Mth.sin(time * 0.86F + i * 0.61F) * 0.58F
                        + Mth.sin(time * 2.45F + i * 1.37F) * 0.12F;
                // The sparkle value runs from 0 to 1, so mode-1 beam alpha runs from 45 to 165
                // before brightness scaling, each beam out of step with its neighbors.
                float sparkle = (Mth.sin(time * 6.4F + i * 2.399F) + 1.0F) * 0.5F;
                beamAlpha = scaledAlpha(45 + Math.round(sparkle * 120.0F), brightnessScale);
            } else if (effectMode == 2) {
                // Beams alternate direction in pairs: indices 0 and 1 turn forward, 2 and 3
                // backward, 4 and 5 forward, and so on.
                float direction = ((i / 2) & 1) == 0 ? 1.0F : -1.0F;
                angle = baseAngle + direction * time * (1.05F + ring * 0.78F)
                        + Mth.sin(time * 1.12F + i * 0.37F) * 0.10F;
            } else {
                angle = baseAngle + time * 1.75F + Mth.sin(time * 0.70F + i) * 0.12F;
            }

            float horizontalSpread = wideSpread
                    ? getWideDiscoHorizontalSpread(i, ring)
                    : 0.08F + ring * 0.22F;
            float verticalSpread = wideSpread
                    ? getWideDiscoVerticalSpread(i)
                    : 0.82F + ring * 0.18F;
            // Normalizing the (horizontal, vertical) pair makes each beam exactly beamRange long
            // before clipping. For example, narrow ring 0 gives (0.08, 0.82) → about (0.097,
            // 0.995), so the beam is nearly straight along local Y.
            float directionLength = Mth.sqrt(horizontalSpread * horizontalSpread + verticalSpread * verticalSpread);
            float horizontalScale = horizontalSpread / Math.max(0.0001F, directionLength);
            float verticalScale = verticalSpread / Math.max(0.0001F, directionLength);
            float endX = 0.5F + Mth.cos(angle) * horizontalScale * beamRange;
            float endZ = 0.5F + Mth.sin(angle) * horizontalScale * beamRange;
            float endY = 0.74F + verticalScale * beamRange;
            // Receives the raw stored value as well, because resolveDiscoBeamColor treats the two
            // animated markers differently from a fixed color.
            int beamColor = resolveDiscoBeamColor(blockEntity.getColorRgb(), colorRgb, i, ageInTicks);
            renderClippedDiscoBeamStack(
                    blockEntity,
                    consumer,
                    poseStack,
                    sprite,
                    packedOverlay,
                    attachment,
                    facing,
                    0.5F,
                    0.74F,
                    0.5F,
                    endX,
                    endY,
                    endZ,
                    softWidth,
                    coreWidth,
                    dotRadius * (0.78F + ring * 0.28F),
                    beamColor,
                    beamAlpha / 3,
                    beamAlpha
            );
        }
        poseStack.popPose();
    }

    /**
     * Angles are in degrees and feed both the model head pose and rotateHeadDirection. Mode 0
     * sweeps yaw ±55 with pitch -36 to -4. Mode 1 holds yaw within ±11 with pitch -31 to -13. Mode
     * 2 uses yaw ±28, pitch -28 to -8 and a fan opening of 12 to 34. At speed 50, the phase grows
     * by 0.0475 per tick.
     */
    private static LaserMotion resolveLaserMotion(float ageInTicks, int speed, int effectMode) {
        float phase = ageInTicks * (0.010F + speed * 0.00075F);
        return switch (effectMode) {
            case 1 -> new LaserMotion(phase, Mth.sin(phase * 0.48F) * 11.0F, -22.0F + Mth.sin(phase * 2.25F) * 9.0F, 0.0F);
            case 2 -> new LaserMotion(
                    phase,
                    Mth.sin(phase * 0.64F) * 28.0F,
                    -18.0F + Mth.sin(phase * 0.92F + 1.2F) * 10.0F,
                    12.0F + (Mth.sin(phase * 1.42F) + 1.0F) * 11.0F
            );
            default -> new LaserMotion(phase, Mth.sin(phase) * 55.0F, -20.0F + Mth.sin(phase * 0.61F + 0.7F) * 16.0F, 0.0F);
        };
    }

    /**
     * Returns radians. Mode 2 spins in the negative direction at 1.48 per phase unit, and mode 1
     * only rocks back and forth without a net turn.
     */
    private static float resolveDiscoModelRotation(float ageInTicks, int speed, int effectMode) {
        float phase = ageInTicks * (0.008F + speed * 0.00062F);
        return switch (effectMode) {
            case 1 -> Mth.sin(phase * 0.86F) * 0.70F + Mth.sin(phase * 2.45F) * 0.12F;
            case 2 -> -phase * 1.48F;
            default -> phase * 1.75F;
        };
    }

    /**
     * The beam end is clipped and its alpha scale computed once per beam. The soft and core quads
     * then share one pair of side vectors, so the wide halo and the narrow core stay coaxial.
     */
    private static void renderMovingHeadBeamStack(StageLightBlockEntity blockEntity, VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, Direction attachment, Direction facing, Vec3 start, float headYaw, float headPitch, int beamRange, float softWidth, float coreWidth, int colorRgb, int softAlpha, int coreAlpha) {
        Vec3 direction = rotateHeadDirection(headYaw, headPitch);
        Vec3 end = start.add(direction.scale(beamRange));
        float[] clippedEnd = clipLocalBeam(blockEntity, attachment, facing, (float) start.x, (float) start.y, (float) start.z, (float) end.x, (float) end.y, (float) end.z);
        float alphaScale = getBeamDirectionAlphaScale(blockEntity, attachment, facing, (float) start.x, (float) start.y, (float) start.z, clippedEnd[0], clippedEnd[1], clippedEnd[2]);
        BeamSides sides = calculateBeamSides((float) start.x, (float) start.y, (float) start.z, clippedEnd[0], clippedEnd[1], clippedEnd[2]);
        renderLaserBeam(consumer, poseStack, sprite, packedOverlay, (float) start.x, (float) start.y, (float) start.z, clippedEnd[0], clippedEnd[1], clippedEnd[2], sides, softWidth, colorRgb, Math.round(softAlpha * alphaScale));
        renderLaserBeam(consumer, poseStack, sprite, packedOverlay, (float) start.x, (float) start.y, (float) start.z, clippedEnd[0], clippedEnd[1], clippedEnd[2], sides, coreWidth, colorRgb, Math.round(coreAlpha * alphaScale));
    }

    /**
     * Rotating local -Z by pitch about X and then by yaw about Y gives exactly this vector, so the
     * beam leaves along the axis the rotated head model faces; a negative pitch gives a negative Y
     * component.
     */
    private static Vec3 rotateHeadDirection(float yawDegrees, float pitchDegrees) {
        double yaw = yawDegrees * ((float) Math.PI / 180.0F);
        double pitch = pitchDegrees * ((float) Math.PI / 180.0F);
        double x = -Math.sin(yaw) * Math.cos(pitch);
        double y = Math.sin(pitch);
        double z = -Math.cos(yaw) * Math.cos(pitch);
        return new Vec3(x, y, z).normalize();
    }

    /**
     * The soft halo is a single plane and the core is crossed. The dot at the clipped end uses the
     * same direction-boosted alpha as the core before renderDiscoDot halves it.
     */
    private static void renderClippedDiscoBeamStack(StageLightBlockEntity blockEntity, VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, Direction attachment, Direction facing, float startX, float startY, float startZ, float endX, float endY, float endZ, float softWidth, float coreWidth, float dotRadius, int colorRgb, int softAlpha, int coreAlpha) {
        float[] clippedEnd = clipLocalBeam(blockEntity, attachment, facing, startX, startY, startZ, endX, endY, endZ);
        float alphaScale = getBeamDirectionAlphaScale(blockEntity, attachment, facing, startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2]);
        int boostedCoreAlpha = Math.round(coreAlpha * alphaScale);
        BeamSides sides = calculateBeamSides(startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2]);
        renderDiscoBeam(consumer, poseStack, sprite, packedOverlay, startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2], sides, softWidth, colorRgb, Math.round(softAlpha * alphaScale), false);
        renderDiscoBeam(consumer, poseStack, sprite, packedOverlay, startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2], sides, coreWidth, colorRgb, boostedCoreAlpha, true);
        renderDiscoDot(consumer, poseStack, sprite, packedOverlay, clippedEnd[0], clippedEnd[1], clippedEnd[2], dotRadius, colorRgb, boostedCoreAlpha);
    }

    /**
     * Uses the world-space direction, so attachment rotation is included. Vertical is the Y share
     * of the unit direction: -1 (down) gives 1.30, 0 gives 1.0 and +1 gives 0.82. A
     * near-zero-length beam keeps its alpha.
     */
    private static float getBeamDirectionAlphaScale(StageLightBlockEntity blockEntity, Direction attachment, Direction facing, float startX, float startY, float startZ, float endX, float endY, float endZ) {
        Vec3 startWorld = localToWorld(blockEntity.getBlockPos(), attachment, facing, startX, startY, startZ);
        Vec3 endWorld = localToWorld(blockEntity.getBlockPos(), attachment, facing, endX, endY, endZ);
        Vec3 delta = endWorld.subtract(startWorld);
        double length = delta.length();
        if (length <= 0.0001D) {
            return 1.0F;
        }

        float vertical = (float) (delta.y / length);
        float upward = Mth.clamp(vertical, 0.0F, 1.0F);
        float downward = Mth.clamp(-vertical, 0.0F, 1.0F);
        return 1.0F + downward * MAX_DOWNWARD_ALPHA_BOOST - upward * MAX_UPWARD_ALPHA_REDUCTION;
    }

    /**
     * Wide spread picks the tilt by index mod 5 while ring repeats mod 4, so the combined pattern
     * only repeats every 20 beams.
     */
    private static float getWideDiscoHorizontalSpread(int beamIndex, float ring) {
        return switch (beamIndex % 5) {
            case 0 -> 0.14F + ring * 0.18F;
            case 1, 2 -> 0.44F + ring * 0.22F;
            case 3 -> 0.58F + ring * 0.16F;
            default -> 0.30F + ring * 0.26F;
        };
    }

    private static float getWideDiscoVerticalSpread(int beamIndex) {
        return switch (beamIndex % 5) {
            case 0 -> 0.92F;
            case 1 -> 0.34F;
            case 2 -> 0.08F;
            // The only negative value, which aims these beams slightly below the local horizontal
            // plane.
            case 3 -> -0.20F;
            default -> 0.58F;
        };
    }

    /**
     * Returns the beam end in local coordinates. The world segment is walked in RAY_STEP
     * increments, and the containing block is tested at each step. On an unloaded chunk, the beam
     * ends at the previous step. On another stage light or a blocking block, clipToBeamStop
     * refines the stop point. If nothing is hit, the end is returned unchanged.
     */
    private static float[] clipLocalBeam(StageLightBlockEntity blockEntity, Direction attachment, Direction facing, float startX, float startY, float startZ, float endX, float endY, float endZ) {
        Level level = blockEntity.getLevel();
        if (level == null) {
            return new float[] {endX, endY, endZ};
        }

        Vec3 startWorld = localToWorld(blockEntity.getBlockPos(), attachment, facing, startX, startY, startZ);
        Vec3 endWorld = localToWorld(blockEntity.getBlockPos(), attachment, facing, endX, endY, endZ);
        Vec3 delta = endWorld.subtract(startWorld);
        double length = delta.length();
        if (length <= 0.0001D) {
            return new float[] {endX, endY, endZ};
        }

        // Each step moves one block along the beam. A 10.4-block beam gives steps = 11, with
        // samples at distances 1 to 11 from the start.
        double stepScale = RAY_STEP / length;
        double stepX = delta.x * stepScale;
        double stepY = delta.y * stepScale;
        double stepZ = delta.z * stepScale;
        int steps = Mth.ceil(length / RAY_STEP);
        BlockPos sourcePos = blockEntity.getBlockPos();
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();

        for (int i = 1; i <= steps; i++) {
            samplePos.set(
                    Mth.floor(startWorld.x + stepX * i),
                    Mth.floor(startWorld.y + stepY * i),
                    Mth.floor(startWorld.z + stepZ * i)
            );

            // Skipping the light's own block keeps its own fixture from cutting the beam off at
            // zero length.
            if (samplePos.equals(sourcePos)) {
                continue;
            }
            if (!level.hasChunkAt(samplePos)) {
                return interpolateLocal(startX, startY, startZ, endX, endY, endZ, Math.max(0.0D, (double) (i - 1) / steps));
            }

            BlockState sampleState = level.getBlockState(samplePos);
            // Other stage lights stop beams even when blocksBeam would let them through.
            if (sampleState.getBlock() instanceof StageLightBlock || blocksBeam(level, samplePos, sampleState)) {
                return clipToBeamStop(level, sourcePos, startWorld, endWorld, startX, startY, startZ, endX, endY, endZ, Math.max(0.0D, (double) (i - 1) / steps), Math.min(1.0D, (double) i / steps));
            }
        }

        return new float[] {endX, endY, endZ};
    }

    /**
     * Bisects between the last clear ratio and the first blocked ratio. Six halvings shrink the
     * interval to 1/64, so an interval of 0.3 to 0.4 narrows to about 0.0016. The clear bound
     * minus 0.001 is returned, leaving the end just short of the obstacle.
     */
    private static float[] clipToBeamStop(Level level, BlockPos sourcePos, Vec3 startWorld, Vec3 endWorld, float startX, float startY, float startZ, float endX, float endY, float endZ, double clearRatio, double blockedRatio) {
        double low = clearRatio;
        double high = blockedRatio;

        for (int i = 0; i < 6; i++) {
            double mid = (low + high) * 0.5D;
            Vec3 sample = startWorld.lerp(endWorld, mid);
            if (isBeamStoppedAt(level, sourcePos, sample)) {
                high = mid;
            } else {
                low = mid;
            }
        }

        return interpolateLocal(startX, startY, startZ, endX, endY, endZ, Math.max(0.0D, low - 0.001D));
    }

    /**
     * Unlike the coarse march, an unloaded chunk counts as stopped here, so the bisection keeps
     * the beam on the loaded side.
     */
    private static boolean isBeamStoppedAt(Level level, BlockPos sourcePos, Vec3 sample) {
        BlockPos samplePos = BlockPos.containing(sample);
        if (samplePos.equals(sourcePos)) {
            return false;
        }
        if (!level.hasChunkAt(samplePos)) {
            return true;
        }

        BlockState sampleState = level.getBlockState(samplePos);
        return sampleState.getBlock() instanceof StageLightBlock || blocksBeam(level, samplePos, sampleState);
    }

    /**
     * Interpolating local endpoints by a world-segment ratio is valid because localToWorld is only
     * rotation plus translation, so ratios along the segment are preserved.
     */
    private static float[] interpolateLocal(float startX, float startY, float startZ, float endX, float endY, float endZ, double ratio) {
        float clampedRatio = (float) Mth.clamp(ratio, 0.0D, 1.0D);
        return new float[] {
                Mth.lerp(clampedRatio, startX, endX),
                Mth.lerp(clampedRatio, startY, endY),
                Mth.lerp(clampedRatio, startZ, endZ)
        };
    }

    /**
     * Air and source fluids never stop a beam, and LED screen blocks always do. Any other block
     * stops it only if it can occlude and does not let skylight through.
     */
    private static boolean blocksBeam(Level level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.getFluidState().isSource()) {
            return false;
        }
        if (state.getBlock() instanceof StageLedScreenBlock) {
            return true;
        }
        return state.canOcclude() && !state.propagatesSkylightDown(level, pos);
    }

    /**
     * Applies the same rotations as applyStageLightTransform in the order they act on vertices:
     * facing yaw about Y first, then the attachment turn, around the block center. This keeps
     * clipping positions aligned with what is drawn.
     */
    private static Vec3 localToWorld(BlockPos blockPos, Direction attachment, Direction facing, float localX, float localY, float localZ) {
        Vec3 vector = new Vec3(localX - 0.5D, localY - 0.5D, localZ - 0.5D);
        float yaw = -getYRotation(facing) * ((float) Math.PI / 180.0F);
        double cos = Mth.cos(yaw);
        double sin = Mth.sin(yaw);
        vector = new Vec3(
                vector.x * cos + vector.z * sin,
                vector.y,
                -vector.x * sin + vector.z * cos
        );
        vector = rotateForAttachment(vector, attachment);
        return new Vec3(blockPos.getX() + 0.5D + vector.x, blockPos.getY() + 0.5D + vector.y, blockPos.getZ() + 0.5D + vector.z);
    }

    /**
     * The rotations happen about the block center. Because PoseStack multiplies on the right,
     * vertices get the facing yaw before the attachment turn; UP needs no attachment rotation.
     */
    private static void applyStageLightTransform(PoseStack poseStack, Direction attachment, Direction facing) {
        poseStack.translate(0.5D, 0.5D, 0.5D);

        switch (attachment) {
            case DOWN -> poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
            case NORTH -> poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            case SOUTH -> poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
            case EAST -> poseStack.mulPose(Axis.ZP.rotationDegrees(-90.0F));
            case WEST -> poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
            default -> {
            }
        }

        poseStack.mulPose(Axis.YP.rotationDegrees(-getYRotation(facing)));
        poseStack.translate(-0.5D, -0.5D, -0.5D);
    }

    /**
     * Each case equals the matching Axis rotation in applyStageLightTransform. For example, DOWN
     * is a 180-degree turn about X, mapping (x, y, z) to (x, -y, -z).
     */
    private static Vec3 rotateForAttachment(Vec3 vector, Direction attachment) {
        return switch (attachment) {
            case DOWN -> new Vec3(vector.x, -vector.y, -vector.z);
            case NORTH -> new Vec3(vector.x, vector.z, -vector.y);
            case SOUTH -> new Vec3(vector.x, -vector.z, vector.y);
            case EAST -> new Vec3(vector.y, -vector.x, vector.z);
            case WEST -> new Vec3(-vector.y, vector.x, vector.z);
            default -> vector;
        };
    }

    /**
     * Draws two perpendicular planes along the beam, so it keeps visible width from any viewing
     * angle. Each plane flares to 1.35 times its start width at the end and fades to the end
     * alpha.
     */
    private static void renderLaserBeam(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, float startX, float startY, float startZ, float endX, float endY, float endZ, BeamSides sides, float halfWidth, int colorRgb, int alpha) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix4f = pose.pose();
        Matrix3f matrix3f = pose.normal();
        int red = (colorRgb >> 16) & 0xFF;
        int green = (colorRgb >> 8) & 0xFF;
        int blue = colorRgb & 0xFF;
        int endAlpha = resolveBeamEndAlpha(alpha);

        putBeamQuad(consumer, matrix4f, matrix3f, sprite, packedOverlay, startX, startY, startZ, endX, endY, endZ, sides.firstX(), sides.firstY(), sides.firstZ(), halfWidth, 1.35F, red, green, blue, alpha, endAlpha);
        putBeamQuad(consumer, matrix4f, matrix3f, sprite, packedOverlay, startX, startY, startZ, endX, endY, endZ, sides.secondX(), sides.secondY(), sides.secondZ(), halfWidth, 1.35F, red, green, blue, alpha, endAlpha);
    }

    /**
     * A single plane is cheaper but can look edge-on from some angles; callers pass crossed only
     * for the core.
     */
    private static void renderDiscoBeam(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, float startX, float startY, float startZ, float endX, float endY, float endZ, BeamSides sides, float halfWidth, int colorRgb, int alpha, boolean crossed) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix4f = pose.pose();
        Matrix3f matrix3f = pose.normal();
        int red = (colorRgb >> 16) & 0xFF;
        int green = (colorRgb >> 8) & 0xFF;
        int blue = colorRgb & 0xFF;
        int endAlpha = resolveBeamEndAlpha(alpha);

        putBeamQuad(consumer, matrix4f, matrix3f, sprite, packedOverlay, startX, startY, startZ, endX, endY, endZ, sides.firstX(), sides.firstY(), sides.firstZ(), halfWidth, 1.35F, red, green, blue, alpha, endAlpha);
        if (crossed) {
            putBeamQuad(consumer, matrix4f, matrix3f, sprite, packedOverlay, startX, startY, startZ, endX, endY, endZ, sides.secondX(), sides.secondY(), sides.secondZ(), halfWidth, 1.35F, red, green, blue, alpha, endAlpha);
        }
    }

    /**
     * The first side is horizontal and perpendicular to the beam, and the second is their cross
     * product, giving two unit vectors perpendicular to the beam and to each other. For direction
     * (1, 0, 0), the sides are (0, 0, 1) and (0, -1, 0). A vertical beam falls back to (1, 0, 0)
     * for the first side, and a zero-length beam gets fixed X and Z sides.
     */
    private static BeamSides calculateBeamSides(float startX, float startY, float startZ, float endX, float endY, float endZ) {
        float directionX = endX - startX;
        float directionY = endY - startY;
        float directionZ = endZ - startZ;
        float directionLength = Mth.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        if (directionLength <= 0.0001F) {
            return new BeamSides(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        }

        directionX /= directionLength;
        directionY /= directionLength;
        directionZ /= directionLength;

        float firstX = -directionZ;
        float firstY = 0.0F;
        float firstZ = directionX;
        float firstLength = Mth.sqrt(firstX * firstX + firstZ * firstZ);
        if (firstLength <= 0.0001F) {
            firstX = 1.0F;
            firstZ = 0.0F;
        } else {
            firstX /= firstLength;
            firstZ /= firstLength;
        }

        float secondX = directionY * firstZ - directionZ * firstY;
        float secondY = directionZ * firstX - directionX * firstZ;
        float secondZ = directionX * firstY - directionY * firstX;
        return new BeamSides(firstX, firstY, firstZ, secondX, secondY, secondZ);
    }

    /**
     * Emits a trapezoid whose full width is 2 × halfWidth at the start and that width times
     * endWidthScale at the end. The vertices run start-left, start-right, end-right, end-left,
     * which is the winding QUADS mode expects; the whole sprite is stretched along it.
     */
    private static void putBeamQuad(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, TextureAtlasSprite sprite, int packedOverlay, float startX, float startY, float startZ, float endX, float endY, float endZ, float sideX, float sideY, float sideZ, float halfWidth, float endWidthScale, int red, int green, int blue, int startAlpha, int endAlpha) {
        float startSideX = sideX * halfWidth;
        float startSideY = sideY * halfWidth;
        float startSideZ = sideZ * halfWidth;
        float endSideX = startSideX * endWidthScale;
        float endSideY = startSideY * endWidthScale;
        float endSideZ = startSideZ * endWidthScale;

        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, startX - startSideX, startY - startSideY, startZ - startSideZ, u0, v1, red, green, blue, startAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, startX + startSideX, startY + startSideY, startZ + startSideZ, u1, v1, red, green, blue, startAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, endX + endSideX, endY + endSideY, endZ + endSideZ, u1, v0, red, green, blue, endAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, endX - endSideX, endY - endSideY, endZ - endSideZ, u0, v0, red, green, blue, endAlpha);
    }

    /**
     * Alphas of 4 or less pass through, with negatives raised to 0. Larger ones drop to 72% but
     * never below 4, so 135 becomes 97 and 5 becomes 4.
     */
    private static int resolveBeamEndAlpha(int alpha) {
        return alpha <= 4 ? Math.max(0, alpha) : Math.max(4, Math.round(alpha * 0.72F));
    }

    /**
     * A flat square of side 2 × radius in the local XZ plane, centered on the clipped beam end, at
     * half the given alpha.
     */
    private static void renderDiscoDot(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, float centerX, float centerY, float centerZ, float radius, int colorRgb, int alpha) {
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
        int dotAlpha = alpha / 2;

        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX - radius, centerY, centerZ - radius, u0, v1, red, green, blue, dotAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + radius, centerY, centerZ - radius, u1, v1, red, green, blue, dotAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + radius, centerY, centerZ + radius, u1, v0, red, green, blue, dotAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX - radius, centerY, centerZ + radius, u0, v0, red, green, blue, dotAlpha);
    }

    /**
     * Each of the six faces gets the whole sprite, an axis-aligned normal and full opacity.
     * Lighting comes from packedLight, which callers set to FULL_BRIGHT for glowing parts.
     */
    private static void renderBox(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, int colorRgb, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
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

        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, u0, v1, u1, v0, 0.0F, 0.0F, -1.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, u0, v1, u1, v0, 0.0F, 0.0F, 1.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, u0, v1, u1, v0, -1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, u0, v1, u1, v0, 1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, u0, v1, u1, v0, 0.0F, 1.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, u0, v1, u1, v0, 0.0F, -1.0F, 0.0F);
    }

    private static void putBoxQuad(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedLight, int packedOverlay, int red, int green, int blue, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float u0, float v0, float u1, float v1, float normalX, float normalY, float normalZ) {
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x1, y1, z1, u0, v0, red, green, blue, normalX, normalY, normalZ);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x2, y2, z2, u1, v0, red, green, blue, normalX, normalY, normalZ);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x3, y3, z3, u1, v1, red, green, blue, normalX, normalY, normalZ);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x4, y4, z4, u0, v1, red, green, blue, normalX, normalY, normalZ);
    }

    private static void putBoxVertex(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedLight, int packedOverlay, float x, float y, float z, float u, float v, int red, int green, int blue, float normalX, float normalY, float normalZ) {
        // Normals go through the pose's normal matrix so shading follows the rotations applied by
        // applyStageLightTransform and the head or ball spin.
        Vector3f normal = matrix3f.transform(new Vector3f(normalX, normalY, normalZ)).normalize();
        consumer.addVertex(matrix4f, x, y, z)
                .setColor(red, green, blue, 255)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(normal.x(), normal.y(), normal.z());
    }

    private static void putBeamVertex(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedOverlay, float x, float y, float z, float u, float v, int red, int green, int blue, int alpha) {
        // Beams always get an upward normal and full-bright light, so world lighting does not
        // darken them.
        Vector3f normal = matrix3f.transform(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        consumer.addVertex(matrix4f, x, y, z)
                .setColor(red, green, blue, Mth.clamp(alpha, 0, 165))
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normal.x(), normal.y(), normal.z());
    }

    /**
     * With the rainbow marker, hue advances 0.012 per tick for lasers (a full cycle in about 83
     * ticks) and 0.009 otherwise (about 111). With the change marker, the color blends between six
     * colors over 16 or 22 ticks each. For example, a laser at age 40 has index 2 and progress
     * 0.5, halfway from 0x62FF9A to 0xFFD966.
     */
    private static int resolveColor(int colorValue, float ageInTicks, StageLightType lightType) {
        if (colorValue == COLOR_RAINBOW) {
            // The mask drops any alpha bits from the HSV result so it matches the other branches.
            return Mth.hsvToRgb((ageInTicks * (lightType == StageLightType.LASER ? 0.012F : 0.009F)) % 1.0F, 0.88F, 1.0F) & 0x00FFFFFF;
        }
        if (colorValue == COLOR_CHANGE) {
            int[] colors = {0x32F6FF, 0xFF4FA3, 0x62FF9A, 0xFFD966, 0xB077FF, 0xFFFFFF};
            int index = Math.floorMod((int) (ageInTicks / (lightType == StageLightType.LASER ? 16.0F : 22.0F)), colors.length);
            int nextIndex = (index + 1) % colors.length;
            float progress = (ageInTicks % (lightType == StageLightType.LASER ? 16.0F : 22.0F)) / (lightType == StageLightType.LASER ? 16.0F : 22.0F);
            return lerpColor(colors[index], colors[nextIndex], progress);
        }
        return colorValue & 0x00FFFFFF;
    }

    /**
     * Blends each 8-bit channel separately, so the result never carries bits into a neighboring
     * channel.
     */
    private static int lerpColor(int from, int to, float progress) {
        int red = Mth.lerpInt(progress, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int green = Mth.lerpInt(progress, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int blue = Mth.lerpInt(progress, from & 0xFF, to & 0xFF);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The palette position moves one entry every 9 ticks, offset by beam index, so neighboring
     * beams differ. Animated settings and pure white use the palette directly, and any other color
     * is blended 58% of the way toward the palette entry.
     */
    private static int resolveDiscoBeamColor(int rawColorValue, int resolvedColor, int beamIndex, float ageInTicks) {
        int paletteIndex = Math.floorMod(beamIndex + (int) (ageInTicks / 9.0F), DISCO_BEAM_COLORS.length);
        int paletteColor = DISCO_BEAM_COLORS[paletteIndex];
        if (rawColorValue == COLOR_RAINBOW
                || rawColorValue == COLOR_CHANGE
                || (resolvedColor & 0x00FFFFFF) == 0xFFFFFF) {
            return paletteColor;
        }
        return lerpColor(resolvedColor, paletteColor, 0.58F);
    }

    /**
     * Brightness is clamped to 0 to 1 and the product truncated, so 144 at 50% gives 72; the
     * result never exceeds 165.
     */
    private static int scaledAlpha(int alpha, float brightnessScale) {
        return Mth.clamp((int) (alpha * Mth.clamp(brightnessScale, 0.0F, 1.0F)), 0, 165);
    }

    /**
     * Returns false when there is no camera entity, so no beams are drawn then. Otherwise it
     * measures from the block center.
     */
    private static boolean isCameraNear(StageLightBlockEntity blockEntity) {
        if (Minecraft.getInstance().cameraEntity == null) {
            return false;
        }
        return Minecraft.getInstance().cameraEntity.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos())) <= RENDER_DISTANCE_SQR;
    }

    /**
     * North and both vertical directions map to 0 degrees.
     */
    private static float getYRotation(Direction direction) {
        return switch (direction) {
            case SOUTH -> 180.0F;
            case EAST -> 90.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Looks up the sprite in the block atlas, the same atlas both render types bind as their
     * texture.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(texture);
    }

    /**
     * Carries the animation phase plus head yaw, pitch and side-beam fan opening, all in degrees.
     */
    private record LaserMotion(float phase, float yaw, float pitch, float fanOpening) {
    }

    /**
     * Two unit vectors perpendicular to a beam, used as the width directions of its crossed quads.
     */
    private record BeamSides(float firstX, float firstY, float firstZ, float secondX, float secondY, float secondZ) {
    }

    /**
     * Extends RenderStateShard only so create() can reach its protected shard constants; its own
     * setup and clear actions do nothing.
     */
    private static final class StageLightBeamRenderState extends RenderStateShard {
        private StageLightBeamRenderState() {
            super("stagebox_light_beam_state", () -> {
            }, () -> {
            });
        }

        private static RenderType create() {
            // Uses the translucent entity shader with lightning transparency, no culling so both
            // sides of each quad show, and color-only writes. Depth testing still hides beams
            // behind solid geometry. Because depth is not written, overlapping beams do not hide
            // each other.
            RenderType.CompositeState compositeState = RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .setOutputState(TRANSLUCENT_TARGET)
                    .createCompositeState(true);
            // NEW_ENTITY fits the position, color, UV, overlay, light and normal set on each
            // vertex, and QUADS fits the four-vertex groups. The two booleans turn off crumbling
            // and turn on sorting on upload.
            return RenderType.create(
                    "stagebox_light_beam",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    512,
                    false,
                    true,
                    compositeState
            );
        }
    }
}
