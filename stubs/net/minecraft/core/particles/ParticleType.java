// Stand-in for the Minecraft/Forge type net.minecraft.core.particles.ParticleType, written from StageBox's calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType(boolean overrideLimitter) {
    }
}
