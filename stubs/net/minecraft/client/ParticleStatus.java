// Stand-in for the Minecraft/Forge type net.minecraft.client.ParticleStatus, written from StageBox's calls.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
