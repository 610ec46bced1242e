// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.texture.TextureAtlasSprite, written from StageBox's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

// No atlas is stitched: every sprite covers the unit rectangle.
public class TextureAtlasSprite {
    public TextureAtlasSprite(ResourceLocation name) { // host:
    }

    public float getU0() {
        return 0.0F;
    }

    public float getU1() {
        return 1.0F;
    }

    public float getV0() {
        return 0.0F;
    }

    public float getV1() {
        return 1.0F;
    }

    public float getU(float fraction) {
        return getU0() + (getU1() - getU0()) * fraction;
    }

    public float getV(float fraction) {
        return getV0() + (getV1() - getV0()) * fraction;
    }
}
