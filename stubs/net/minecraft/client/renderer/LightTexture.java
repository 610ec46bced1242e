// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.LightTexture, written from StageBox's calls.
package net.minecraft.client.renderer;

// Packed light: block light in bits 4-7, sky light in bits 20-23.
public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }
}
