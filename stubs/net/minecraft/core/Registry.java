// Stand-in for the Minecraft/Forge type net.minecraft.core.Registry, written from StageBox's calls.
package net.minecraft.core;

public interface Registry<T> {
}
