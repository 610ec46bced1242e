// Stand-in for the Minecraft/Forge type net.minecraft.client.particle.ParticleProvider, written from StageBox's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    Particle createParticle(T type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz);
}
