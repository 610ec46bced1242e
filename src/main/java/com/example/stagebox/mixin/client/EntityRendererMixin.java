/*
 * Injects at the return of EntityRenderer.getPackedLightCoords and lets
 * TrackingSpotlightClientLighting.adjustPackedLight replace the packed light computed for each
 * entity.
 */
package com.example.stagebox.mixin.client;

import com.example.stagebox.client.renderer.TrackingSpotlightClientLighting;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
    @Inject(method = "getPackedLightCoords", at = @At("RETURN"), cancellable = true)
    private void stagebox$lightEntitiesInSpotlightBeams(Entity entity, float partialTick, CallbackInfoReturnable<Integer> callback) {
        int packedLight = callback.getReturnValueI();
        int adjusted = TrackingSpotlightClientLighting.adjustPackedLight(entity, partialTick, packedLight);
        // The return value is set only when the adjusted light differs, so an unchanged value
        // leaves the original result in place.
        if (adjusted != packedLight) {
            callback.setReturnValue(adjusted);
        }
    }
}
