/*
 * Draws the DJ controller block entity as an animated triangle mesh from the currently loaded
 * model, tinting each primitive with the palette for the block's variant. render returns early if
 * the block type, model, either clip or palette is missing. Otherwise it applies facing, offset,
 * model scale and yaw once, then hands each animated part to renderPart. renderPart builds the
 * part's translation, rotation and scale, either sampled from a clip or frozen at a stored off
 * pose. renderPrimitive then emits that part's triangles through emitVertex into a custom opaque
 * triangle render type.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.client.model.DjControllerAnimatedModel;
import com.example.stagebox.client.model.DjControllerAnimatedModelReloadListener;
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
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DjControllerBlockEntityRenderer implements BlockEntityRenderer<DjControllerBlockEntity> {
    /**
     * Only the centre texel of this sprite is sampled, so visible colour comes from the vertex
     * tint.
     */
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "stagebox",
            "block/dj_material_base"
    );

    /**
     * Platter parts play this clip whatever phase the controller is in.
     */
    private static final String ON_LOOP_CLIP = "stagebox_on_loop";
    private static final double LOCAL_FRONT_OFFSET = 0.100D;

    /**
     * These scratch values are reused by renderPart for every part and frame instead of allocating
     * new ones. Each is reseeded before use, so nothing carries over between parts.
     */
    private final float[] translationScratch = new float[3];
    private final float[] scaleScratch = new float[3];
    private final Quaternionf rotationScratch = new Quaternionf();

    /**
     * The context is not kept; everything needed is fetched per frame in render.
     */
    public DjControllerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            DjControllerBlockEntity controller,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        BlockState state = controller.getBlockState();
        if (!(state.getBlock() instanceof DjControllerBlock block)) {
            return;
        }

        DjControllerAnimatedModel model = DjControllerAnimatedModelReloadListener.current();
        if (model.isEmpty()) {
            return;
        }

        DjControllerBlockEntity.DjControllerAnimationPhase phase = controller.getAnimationPhase();
        DjControllerAnimatedModel.AnimationClip phaseClip = model.animation(phase.clipName());
        DjControllerAnimatedModel.AnimationClip playClip = model.animation(ON_LOOP_CLIP);
        // Both clips must resolve even if no part is a platter, because either lookup failing
        // skips the whole block.
        if (phaseClip == null || playClip == null) {
            return;
        }

        DjControllerAnimatedModel.Palette palette = model.palette(block.getVariant());
        if (palette == null) {
            return;
        }

        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(WHITE);

        VertexConsumer consumer = buffer.getBuffer(DjRenderType.ANIMATED_TRIANGLES);
        float phaseTime = controller.getAnimationTimeSeconds(partialTick);
        float platterTime = controller.getPlatterPoseTimeSeconds(partialTick);
        // Once the OFF clip has played to its end, non-platter parts stop sampling and hold their
        // stored off pose. For example, with an OFF duration of 2 s, any phaseTime of 2.0 or more
        // freezes them.
        boolean completedOffClip = phase == DjControllerBlockEntity.DjControllerAnimationPhase.OFF
                && phaseTime >= phase.durationSeconds();

        // Later stack operations act on vertices first. The model's yaw and scale therefore apply
        // before its offset, and the facing rotation applies last to the whole result.
        poseStack.pushPose();
        applyFacing(poseStack, state.getValue(DjControllerBlock.FACING));
        // Shift the model slightly forward in its local space.
        poseStack.translate(0.0D, 0.0D, LOCAL_FRONT_OFFSET);
        poseStack.translate(model.translateX(), model.translateY(), model.translateZ());
        poseStack.scale(
                model.modelScale(),
                model.modelScale(),
                model.modelScale()
        );
        poseStack.mulPose(Axis.YP.rotationDegrees(model.rotationYDegrees()));

        // Platter parts always loop the on-loop clip on the platter clock and are never frozen.
        // All other parts follow the phase clip and loop only when the phase does.
        for (DjControllerAnimatedModel.AnimatedPart part : model.animatedParts()) {
            renderPart(
                    part,
                    part.platter ? playClip : phaseClip,
                    part.platter ? platterTime : phaseTime,
                    part.platter || phase.looping(),
                    completedOffClip && !part.platter,
                    palette,
                    poseStack,
                    consumer,
                    sprite,
                    packedLight,
                    packedOverlay
            );
        }

        poseStack.popPose();
    }

    private void renderPart(
            DjControllerAnimatedModel.AnimatedPart part,
            DjControllerAnimatedModel.AnimationClip clip,
            float timeSeconds,
            boolean looping,
            boolean frozenPose,
            DjControllerAnimatedModel.Palette palette,
            PoseStack poseStack,
            VertexConsumer consumer,
            TextureAtlasSprite sprite,
            int packedLight,
            int packedOverlay
    ) {
        DjControllerAnimatedModel.Node node = part.root;

        poseStack.pushPose();
        // The scratch is seeded with either the frozen off pose or the node's rest translation.
        // When not frozen, that rest value is what sampleTranslation receives along with the time.
        translationScratch[0] = frozenPose ? part.offTx : node.tx;
        translationScratch[1] = frozenPose ? part.offTy : node.ty;
        translationScratch[2] = frozenPose ? part.offTz : node.tz;
        if (!frozenPose) {
            clip.sampleTranslation(node.index, timeSeconds, looping, translationScratch);
        }
        poseStack.translate(translationScratch[0], translationScratch[1], translationScratch[2]);

        rotationScratch.set(
                frozenPose ? part.offQx : node.qx,
                frozenPose ? part.offQy : node.qy,
                frozenPose ? part.offQz : node.qz,
                frozenPose ? part.offQw : node.qw
        );
        if (!frozenPose) {
            clip.sampleRotation(node.index, timeSeconds, looping, rotationScratch);
        }
        poseStack.mulPose(rotationScratch);

        scaleScratch[0] = frozenPose ? part.offSx : node.sx;
        scaleScratch[1] = frozenPose ? part.offSy : node.sy;
        scaleScratch[2] = frozenPose ? part.offSz : node.sz;
        if (!frozenPose) {
            clip.sampleScale(node.index, timeSeconds, looping, scaleScratch);
        }
        // With translate, then rotate, then scale on the stack, each vertex is scaled first, then
        // rotated, then moved.
        poseStack.scale(scaleScratch[0], scaleScratch[1], scaleScratch[2]);

        for (DjControllerAnimatedModel.CompiledPrimitive primitive : part.primitives) {
            renderPrimitive(primitive, palette, poseStack, consumer, sprite, packedLight, packedOverlay);
        }

        poseStack.popPose();
    }

    private static void renderPrimitive(
            DjControllerAnimatedModel.CompiledPrimitive primitive,
            DjControllerAnimatedModel.Palette palette,
            PoseStack poseStack,
            VertexConsumer consumer,
            TextureAtlasSprite sprite,
            int packedLight,
            int packedOverlay
    ) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        Matrix3f normalMatrix = pose.normal();
        // Every vertex uses the sprite's centre UV, giving one texel for the whole mesh, so the
        // palette tint sets the colour.
        float midU = (sprite.getU0() + sprite.getU1()) * 0.5F;
        float midV = (sprite.getV0() + sprite.getV1()) * 0.5F;
        int material = primitive.materialIndex;
        int red = palette.red(material);
        int green = palette.green(material);
        int blue = palette.blue(material);
        int alpha = palette.alpha(material);
        // Emissive materials ignore world light and draw at full brightness.
        int light = palette.isEmissive(material) ? LightTexture.FULL_BRIGHT : packedLight;
        float[] positions = primitive.positions;
        float[] normals = primitive.normals;

        // Positions are xyz triples, three per triangle, so each step consumes 9 floats. The i + 8
        // bound drops an incomplete tail; for example, 20 floats yield two triangles and the last
        // 2 floats are skipped. Normals are read at the same offsets, so that array must be at
        // least as long as positions.
        for (int i = 0; i + 8 < positions.length; i += 9) {
            emitVertex(consumer, matrix, normalMatrix, positions, normals, i, midU, midV, red, green, blue, alpha, packedOverlay, light);
            emitVertex(consumer, matrix, normalMatrix, positions, normals, i + 3, midU, midV, red, green, blue, alpha, packedOverlay, light);
            emitVertex(consumer, matrix, normalMatrix, positions, normals, i + 6, midU, midV, red, green, blue, alpha, packedOverlay, light);
        }
    }

    private static void emitVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float[] positions,
            float[] normals,
            int index,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha,
            int packedOverlay,
            int light
    ) {
        // The normal matrix carries the stack's rotation and scale, so the normal is renormalised;
        // any scale in the pose would otherwise change its length.
        Vector3f normal = normalMatrix.transform(new Vector3f(normals[index], normals[index + 1], normals[index + 2])).normalize();
        consumer.addVertex(
                        matrix,
                        positions[index],
                        positions[index + 1],
                        positions[index + 2]
                )
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(light)
                .setNormal(normal.x(), normal.y(), normal.z());
    }

    private static void applyFacing(PoseStack poseStack, Direction facing) {
        // NORTH is the unrotated orientation. UP, DOWN and any other value also leave the model
        // unrotated.
        float rotation = switch (facing) {
            case NORTH -> 0.0F;
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
        if (rotation == 0.0F) {
            return;
        }
        // Rotating between these two translations turns the model about the block's vertical
        // centre line rather than its corner; for example, EAST turns it -90° around x = z = 0.5.
        poseStack.translate(0.5D, 0.0D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        poseStack.translate(-0.5D, 0.0D, -0.5D);
    }

    @Override
    public int getViewDistance() {
        // Distance in blocks within which this renderer still draws the block entity.
        return 64;
    }

    private static final class DjRenderType extends RenderType {
        /**
         * Opaque, depth-writing, back-face-culled triangles in the NEW_ENTITY layout that
         * emitVertex fills with position, colour, UV, overlay, light and normal. The block atlas
         * is bound without blur or mipmaps. The buffer size is 256, crumbling is on and upload
         * sorting is off, and createCompositeState(true) enables outline rendering.
         */
        private static final RenderType ANIMATED_TRIANGLES = RenderType.create(
                "stagebox_dj_animated_triangles",
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.TRIANGLES,
                256,
                true,
                false,
                CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_SOLID_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                        .setTransparencyState(NO_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setCullState(CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setWriteMaskState(COLOR_DEPTH_WRITE)
                        .createCompositeState(true)
        );

        private DjRenderType(
                String name,
                VertexFormat format,
                VertexFormat.Mode mode,
                int buffer,
                boolean crumbling,
                boolean sort,
                Runnable setup,
                Runnable clear
        ) {
            super(name, format, mode, buffer, crumbling, sort, setup, clear);
        }
    }
}
