// Stand-in for the Minecraft/Forge type net.minecraft.util.valueproviders.SampledFloat, written from StageBox's calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface SampledFloat {
    float sample(RandomSource random);
}
