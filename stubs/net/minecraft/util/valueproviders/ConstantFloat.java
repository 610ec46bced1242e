// Stand-in for the Minecraft/Forge type net.minecraft.util.valueproviders.ConstantFloat, written from StageBox's calls.
package net.minecraft.util.valueproviders;

public final class ConstantFloat implements SampledFloat {
    public static final ConstantFloat ZERO = new ConstantFloat(0.0F);

    private ConstantFloat(float value) {
    }

    public static ConstantFloat of(float value) {
        return value == 0.0F ? ZERO : new ConstantFloat(value);
    }
}
