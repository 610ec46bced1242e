// Stand-in for the Minecraft/Forge type net.minecraft.client.particle.ParticleRenderType, written from StageBox's calls.
package net.minecraft.client.particle;

public final class ParticleRenderType {
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT");

    private ParticleRenderType(String name) {
    }
}
