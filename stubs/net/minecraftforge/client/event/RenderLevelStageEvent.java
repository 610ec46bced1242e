// Stand-in for the Minecraft/Forge type net.minecraftforge.client.event.RenderLevelStageEvent, written from StageBox's calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the Forge bus during a frame, once per stage. */
public class RenderLevelStageEvent extends Event {
    public enum Stage {
        AFTER_SKY,
        AFTER_BLOCK_ENTITIES
    }

    private final Stage stage;
    private final float partialTick;
    private final Camera camera;
    private final Frustum frustum;

    // host
    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, float partialTick, Camera camera, Frustum frustum) {
        this.stage = stage;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() {
        return stage;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    public Frustum getFrustum() {
        return frustum;
    }
}
