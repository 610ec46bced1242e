// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.blockentity.BlockEntityRenderer, written from StageBox's calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay);

    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    default int getViewDistance() {
        return 64;
    }

    // Within the view distance of the block centre.
    default boolean shouldRender(T blockEntity, Vec3 cameraPos) {
        double dx = blockEntity.getBlockPos().getX() + 0.5D - cameraPos.x;
        double dy = blockEntity.getBlockPos().getY() + 0.5D - cameraPos.y;
        double dz = blockEntity.getBlockPos().getZ() + 0.5D - cameraPos.z;
        double range = getViewDistance();
        return dx * dx + dy * dy + dz * dz < range * range;
    }
}
