// Stand-in for the Minecraft/Forge type net.minecraftforge.client.event.RegisterParticleProvidersEvent, written from StageBox's calls.
package net.minecraftforge.client.event;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus at client start; registers providers into the client's ParticleEngine. */
public class RegisterParticleProvidersEvent extends Event {
    private final ParticleEngine particleEngine;

    // host: the engine is Minecraft.getInstance().particleEngine
    public RegisterParticleProvidersEvent(ParticleEngine particleEngine) {
        this.particleEngine = particleEngine;
    }

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
            ParticleEngine.SpriteParticleRegistration<T> registration) {
        particleEngine.register(type, registration);
    }
}
