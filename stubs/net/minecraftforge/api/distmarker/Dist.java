// Stand-in for the Minecraft/Forge type net.minecraftforge.api.distmarker.Dist, written from StageBox's calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
