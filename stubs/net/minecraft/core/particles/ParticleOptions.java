// Stand-in for the Minecraft/Forge type net.minecraft.core.particles.ParticleOptions, written from StageBox's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
