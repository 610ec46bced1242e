// Stand-in for the Minecraft/Forge type net.minecraft.client.particle.TextureSheetParticle, written from StageBox's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1F * (this.random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        super(level, x, y, z, dx, dy, dz);
    }

    public void pickSprite(SpriteSet sprites) {
        this.sprite = sprites.get(this.random);
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!this.removed) {
            this.sprite = sprites.get(this.age, this.lifetime);
        }
    }

    public float getQuadSize(float partialTick) {
        return this.quadSize;
    }
}
