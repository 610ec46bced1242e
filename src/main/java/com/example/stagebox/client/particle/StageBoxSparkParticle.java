/*
 * Client-side spark particle that moves under its own drag and gravity, fades over the last part
 * of its life, and twinkles in size and opacity. The Provider builds each spark from a shared
 * sprite set, and callers may then call configure to override lifetime, size, opacity, colour and
 * twinkle strength. A static counter is raised in the constructor and lowered once in remove, so
 * it tracks how many sparks are alive across all instances.
 */
package com.example.stagebox.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

public final class StageBoxSparkParticle extends TextureSheetParticle {
    static final double DRAG = 0.986D;
    static final double GRAVITY = 0.04D;

    /**
     * Shared by every instance; read through getActiveCount and reset by clearActiveCount.
     */
    private static int activeCount;

    private final SpriteSet spriteSet;
    private final float sparklePhase;
    private final float sparkleFrequency;
    private float baseSize = 0.055F;
    private float baseAlpha = 0.95F;
    private float sparkleStrength = 1.0F;
    private boolean counted = true;

    private StageBoxSparkParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet spriteSet) {
        super(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.spriteSet = spriteSet;
        this.sparklePhase = this.random.nextFloat() * (float) (Math.PI * 2.0D);
        this.sparkleFrequency = 0.7F + this.random.nextFloat() * 0.85F;
        // Vanilla friction and gravity are neutralised because tick applies DRAG and GRAVITY
        // itself; with physics off, move skips block collisions.
        this.friction = 1.0F;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.lifetime = 48;
        this.quadSize = baseSize;
        this.alpha = baseAlpha;
        this.pickSprite(spriteSet);
        activeCount++;
    }

    /**
     * Values are clamped, so maxAge 200 becomes 140 and size 0.2 becomes 0.13. Sparkle is a
     * percentage: 100 gives strength 1.0, and 0 or less disables twinkling. Colour is read as
     * 0xRRGGBB, so 0xFF8000 gives red 1.0, green about 0.5 and blue 0.
     */
    public void configure(int maxAge, float size, float opacity, int color, int sparkle) {
        this.lifetime = Mth.clamp(maxAge, 5, 140);
        this.baseSize = Mth.clamp(size, 0.025F, 0.13F);
        this.baseAlpha = Mth.clamp(opacity, 0.15F, 1.0F);
        this.sparkleStrength = sparkle / 100.0F;
        this.rCol = ((color >>> 16) & 0xFF) / 255.0F;
        this.gCol = ((color >>> 8) & 0xFF) / 255.0F;
        this.bCol = (color & 0xFF) / 255.0F;
        this.quadSize = baseSize;
        this.alpha = baseAlpha;
        this.setSpriteFromAge(spriteSet);
    }

    public static int getActiveCount() {
        return activeCount;
    }

    public static void clearActiveCount() {
        activeCount = 0;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        // The age is compared before it is incremented, so with lifetime 48 the spark moves on
        // ages 0 to 47 and is removed on the following tick.
        if (age++ >= lifetime) {
            remove();
            return;
        }

        move(xd, yd, zd);
        xd *= DRAG;
        zd *= DRAG;
        yd = yd * DRAG - GRAVITY;
        this.setSpriteFromAge(spriteSet);
        // With lifetime 48 and age 36, progress is 0.75, which falls in the middle band, so
        // visibility is about 1 - 0.18 × 0.667 ≈ 0.88. From progress 0.80 on, a smoothstep takes
        // visibility from 0.82 down to 0.
        float progress = age / (float) lifetime;
        float visibility;
        if (progress <= 0.65F) {
            visibility = 1.0F;
        } else if (progress <= 0.80F) {
            visibility = Mth.lerp((progress - 0.65F) / 0.15F, 1.0F, 0.82F);
        } else {
            visibility = 0.82F * (1.0F - (float) smoothstep(Mth.clamp((progress - 0.80F) / 0.20F, 0.0F, 1.0F)));
        }

        float sparkle = 1.0F;
        if (sparkleStrength > 0.0F) {
            float twinkle = 0.5F + 0.5F * Mth.sin(age * sparkleFrequency + sparklePhase);
            // With strength 1.0 the dip is 0.28, so sparkle swings between about 0.87 and 1.0. A
            // strength of 2.0 or more reaches the 0.56 cap, which gives a floor near 0.75.
            float dip = Mth.clamp(sparkleStrength * 0.28F, 0.0F, 0.56F);
            sparkle = Mth.lerp(dip, 1.0F, 0.55F + twinkle * 0.45F);
        }

        this.alpha = baseAlpha * visibility * sparkle;
        this.quadSize = baseSize * (0.82F + sparkle * 0.30F);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public void remove() {
        // The flag makes repeated remove calls decrement only once. The max keeps the counter from
        // going negative if clearActiveCount ran while sparks were still alive.
        if (counted) {
            activeCount = Math.max(0, activeCount - 1);
            counted = false;
        }
        super.remove();
    }

    private static double smoothstep(double value) {
        return value * value * (3.0D - 2.0D * value);
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            return new StageBoxSparkParticle(level, x, y, z, dx, dy, dz, spriteSet);
        }
    }
}
