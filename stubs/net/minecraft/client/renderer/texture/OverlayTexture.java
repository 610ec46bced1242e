// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.texture.OverlayTexture, written from StageBox's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
