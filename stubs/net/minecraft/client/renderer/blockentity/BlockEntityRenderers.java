// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.blockentity.BlockEntityRenderers, written from StageBox's calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

// Registry of block entity renderer providers (EntityRenderersEvent.RegisterRenderers fills it).
public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers() { // host:
        return Collections.unmodifiableMap(PROVIDERS);
    }

    // host: one renderer per registered type, as the game makes them on resource reload.
    public static Map<BlockEntityType<?>, BlockEntityRenderer<?>> createRenderers(BlockEntityRendererProvider.Context context) {
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return renderers;
    }

    // host: what the dispatcher does for one block entity: shouldRender check, move to the block's
    // position relative to the camera, render. Returns whether render was called.
    @SuppressWarnings("unchecked")
    public static boolean render(BlockEntityRenderer<?> renderer, BlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                 MultiBufferSource bufferSource, Vec3 cameraPos, int packedLight) {
        BlockEntityRenderer<BlockEntity> typed = (BlockEntityRenderer<BlockEntity>) renderer;
        if (!typed.shouldRender(blockEntity, cameraPos)) {
            return false;
        }
        poseStack.pushPose();
        poseStack.translate(blockEntity.getBlockPos().getX() - cameraPos.x, blockEntity.getBlockPos().getY() - cameraPos.y,
                blockEntity.getBlockPos().getZ() - cameraPos.z);
        try {
            typed.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY);
        } finally {
            poseStack.popPose();
        }
        return true;
    }
}
