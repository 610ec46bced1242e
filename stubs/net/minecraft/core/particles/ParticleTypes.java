// Stand-in for the Minecraft/Forge type net.minecraft.core.particles.ParticleTypes, written from StageBox's calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType(true);

    private ParticleTypes() {}
}
