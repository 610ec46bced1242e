// Stand-in for the Minecraft/Forge type net.minecraft.core.particles.ParticleType, written from StageBox's calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimitter;

    protected ParticleType(boolean overrideLimitter) {
        this.overrideLimitter = overrideLimitter;
    }

    public boolean getOverrideLimiter() {
        return overrideLimitter;
    }
}
