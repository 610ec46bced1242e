/*
 * Client-side smoke puff that starts small and faint, then swells, sways with sinusoidal sideways
 * and vertical turbulence, accelerates upward, spins and fades over its lifetime. The Provider
 * builds each particle with default settings through configure, which is public so callers can
 * re-tune lifetime, size, opacity, rise, spin and the turbulence axis afterwards. A static counter
 * shared by all instances is raised in the constructor and lowered once per particle in remove;
 * clearActiveCount resets it without removing any particle.
 */
package com.example.stagebox.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

public final class StageBoxSmokeParticle extends TextureSheetParticle {
    /**
     * Never driven below zero by remove, so a reset followed by later removals leaves it at zero.
     */
    private static int activeCount;

    private final SpriteSet spriteSet;
    private final double turbulencePhase;
    private final double turbulenceFrequency;
    private final double verticalWobbleFrequency;

    private float initialSize;
    private float initialAlpha;
    private double riseAcceleration;
    private float spinSpeed;
    private double rightAxisX;
    private double rightAxisZ;
    private double turbulenceStrength;
    private double riseScale;
    private boolean counted = true;

    private StageBoxSmokeParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double dx,
            double dy,
            double dz,
            SpriteSet spriteSet
    ) {
        super(level, x, y, z, dx, dy, dz);
        this.spriteSet = spriteSet;
        // A random phase and frequencies per particle keep neighbouring puffs swaying out of step.
        this.turbulencePhase = this.random.nextDouble() * (float) (Math.PI * 2.0D);
        this.turbulenceFrequency = 0.095D + this.random.nextDouble() * 0.075D;
        this.verticalWobbleFrequency = 0.060D + this.random.nextDouble() * 0.055D;
        // Grey level falls in 0.76–0.92; green and blue are raised 0.5% and 1% for a slight cool
        // tint, capped at 1.
        float greySoftness = 0.76F + this.random.nextFloat() * 0.16F;
        this.rCol = greySoftness;
        this.gCol = Math.min(1.0F, greySoftness * 1.005F);
        this.bCol = Math.min(1.0F, greySoftness * 1.010F);
        // Neutral friction and zero gravity leave all drag and rise to tick.
        this.friction = 1.0F;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.roll = this.random.nextFloat() * (float) (Math.PI * 2.0D);
        this.oRoll = this.roll;
        this.pickSprite(spriteSet);
        // Defaults: 120 ticks, size 0.32, opacity 0.24, sideways turbulence along X.
        this.configure(120, 0.32F, 0.24F, 0.00038D, 0.0045F, 1.0D, 0.0D, 0.00042D, 0.5D);
        activeCount++;
    }

    public void configure(
            int lifetimeTicks,
            float size,
            float opacity,
            double riseAcceleration,
            float spinSpeed,
            double rightAxisX,
            double rightAxisZ,
            double turbulenceStrength,
            double riseScale
    ) {
        // With the defaults the puff starts at quadSize 0.32 × 0.62 ≈ 0.198 and alpha 0.24 × 0.32
        // = 0.0768.
        this.lifetime = Mth.clamp(lifetimeTicks, 40, 300);
        this.initialSize = Math.max(0.01F, size);
        this.initialAlpha = Mth.clamp(opacity, 0.01F, 0.35F);
        this.riseAcceleration = riseAcceleration;
        this.spinSpeed = spinSpeed;
        this.rightAxisX = rightAxisX;
        this.rightAxisZ = rightAxisZ;
        this.turbulenceStrength = turbulenceStrength;
        this.riseScale = riseScale;
        this.quadSize = Math.max(0.01F, this.initialSize * 0.62F);
        this.alpha = Math.max(0.01F, this.initialAlpha * 0.32F);
        this.setSpriteFromAge(this.spriteSet);
    }

    public static int getActiveCount() {
        return activeCount;
    }

    public static void clearActiveCount() {
        activeCount = 0;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        // The comparison uses the old age, so removal happens on the tick after age reaches
        // lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        this.move(this.xd, this.yd, this.zd);

        float ageProgress = (float) this.age / this.lifetime;
        // Expansion ramps 0 to 1 between 8% and 70% of life, about ticks 10 to 84 for 120 ticks,
        // so turbulence grows as the puff spreads.
        double expansion = smoothstep(Mth.clamp((ageProgress - 0.08D) / 0.62D, 0.0D, 1.0D));
        double horizontalTurbulence = Math.sin(this.age * this.turbulenceFrequency + this.turbulencePhase)
                * this.turbulenceStrength * expansion;
        this.xd += this.rightAxisX * horizontalTurbulence;
        this.zd += this.rightAxisZ * horizontalTurbulence;
        this.yd += Math.cos(this.age * this.verticalWobbleFrequency + this.turbulencePhase * 1.37D)
                * this.turbulenceStrength * 0.22D * expansion;

        // Horizontal drag strengthens from 0.972 to 0.942 per tick over the lifetime.
        double horizontalDrag = Mth.lerp(smoothstep(ageProgress), 0.972D, 0.942D);
        this.xd *= horizontalDrag;
        this.zd *= horizontalDrag;

        double accelerationBlend = smoothstep(Mth.clamp((ageProgress - 0.10D) / 0.45D, 0.0D, 1.0D));
        // Vertical speed decays 1.8% per tick while rise acceleration blends in between 10% and
        // 55% of life; the cap with riseScale 1 is 0.046.
        this.yd = this.yd * 0.982D + this.riseAcceleration * accelerationBlend;
        this.yd = Mth.clamp(this.yd, -0.030D, 0.028D + this.riseScale * 0.018D);
        this.roll += this.spinSpeed * (0.55F + (float) expansion * 0.65F);

        this.setSpriteFromAge(this.spriteSet);

        // Alpha climbs from 32% to full over the first 8 ticks, fades to zero across the last 52%
        // of life, and expansion dims it by up to 18%.
        float fadeIn = 0.32F + 0.68F * (float) smoothstep(Mth.clamp(this.age / 8.0F, 0.0F, 1.0F));
        float decayIntensity = Mth.clamp((ageProgress - 0.48F) / 0.52F, 0.0F, 1.0F);
        float fadeOut = 1.0F - (float) smoothstep(decayIntensity);
        this.alpha = this.initialAlpha * fadeIn * fadeOut * (1.0F - (float) expansion * 0.18F);

        // Size grows fastest early: at half life spread ≈ 0.69, giving about 4.5× initialSize, and
        // it reaches 6.22× at the end.
        float spread = 1.0F - (float) Math.pow(1.0F - ageProgress, 1.7D);
        this.quadSize = this.initialSize * (0.62F + spread * 5.60F);
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // Ignores partialTicks, so size changes in per-tick steps rather than interpolating.
        return this.quadSize;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * Clamped cubic 3x² − 2x³, mapping 0→0, 0.5→0.5, 1→1 with flat ends.
     */
    private static double smoothstep(double value) {
        double clamped = Mth.clamp(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    @Override
    public void remove() {
        // The flag makes repeated remove calls decrement the counter only once.
        if (this.counted) {
            activeCount = Math.max(0, activeCount - 1);
            this.counted = false;
        }
        super.remove();
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle createParticle(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double dx,
                double dy,
                double dz
        ) {
            // Every particle from this provider shares its sprite set and gets the default
            // configure settings.
            return new StageBoxSmokeParticle(level, x, y, z, dx, dy, dz, this.spriteSet);
        }
    }
}
