// Stand-in for the Minecraft/Forge type net.minecraft.core.particles.SimpleParticleType, written from StageBox's calls.
package net.minecraft.core.particles;

// A particle type without options: it is its own options.
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimitter) {
        super(overrideLimitter);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
