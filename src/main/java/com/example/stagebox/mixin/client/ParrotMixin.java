/*
 * Makes parrots dance to StageBox music on the client by widening the result of isPartyParrot.
 * When the method's own result is false, a nearby StageBox music check can still turn it true.
 */
package com.example.stagebox.mixin.client;

import com.example.stagebox.client.sound.StageBoxParrotDanceManager;

import net.minecraft.world.entity.animal.Parrot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Parrot.class)
public abstract class ParrotMixin {
    @Inject(method = "isPartyParrot", at = @At("RETURN"), cancellable = true)
    private void stagebox$includeStageBoxMusic(CallbackInfoReturnable<Boolean> callback) {
        // A true result is kept as is, so the music lookup only runs for parrots that would not
        // dance anyway.
        if (callback.getReturnValueZ()) {
            return;
        }

        if (StageBoxParrotDanceManager.isStageBoxMusicNearby((Parrot) (Object) this)) {
            callback.setReturnValue(true);
        }
    }
}
