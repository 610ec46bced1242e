// Stand-in for the Minecraft/Forge type net.minecraft.util.valueproviders.SampledFloat, written from StageBox's calls.
package net.minecraft.util.valueproviders;

public interface SampledFloat {
}
