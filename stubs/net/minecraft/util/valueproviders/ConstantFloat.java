// Stand-in for the Minecraft/Forge type net.minecraft.util.valueproviders.ConstantFloat, written from StageBox's calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public final class ConstantFloat implements SampledFloat {
    public static final ConstantFloat ZERO = new ConstantFloat(0.0F);

    private final float value;

    private ConstantFloat(float value) {
        this.value = value;
    }

    public static ConstantFloat of(float value) {
        return value == 0.0F ? ZERO : new ConstantFloat(value);
    }

    public float getValue() {
        return value;
    }

    @Override
    public float sample(RandomSource random) {
        return value;
    }

    public float getMinValue() {
        return value;
    }

    public float getMaxValue() {
        return value;
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
