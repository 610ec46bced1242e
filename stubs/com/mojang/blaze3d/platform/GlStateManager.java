// Stand-in for the Minecraft/Forge type com.mojang.blaze3d.platform.GlStateManager, written from StageBox's calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor { ZERO, ONE_MINUS_DST_COLOR }

    public enum DestFactor { ONE }
}
