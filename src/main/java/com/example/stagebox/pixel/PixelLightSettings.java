/*
 * Immutable pixel-light parameters whose compact constructor normalizes every value, so an
 * instance built from out-of-range input is still valid. mode is mapped through
 * PixelLightMode.byId to an ordinal, colours are cut to 24-bit RGB, speed is clamped to 1–1000,
 * brightness to 0–100 and tail length to 1–200.
 */
package com.example.stagebox.pixel;

import net.minecraft.util.Mth;

public record PixelLightSettings(
        boolean active,
        boolean syncWithSpeaker,
        int mode,
        int mainColorRgb,
        int secondaryColorRgb,
        int speedPercent,
        int brightnessPercent,
        boolean reverse,
        int tailLength
) {
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 1000;
    public static final int DEFAULT_SPEED = 50;
    public static final int DEFAULT_BRIGHTNESS = 100;
    public static final int MIN_TAIL_LENGTH = 1;
    public static final int MAX_TAIL_LENGTH = 200;
    public static final int DEFAULT_TAIL_LENGTH = 6;
    public static final int DEFAULT_MAIN_COLOR = 0x32F6FF;
    public static final int DEFAULT_SECONDARY_COLOR = 0xFF4FA3;

    /**
     * Masking drops the top byte, so 0xFF32F6FF becomes 0x32F6FF; clamping turns a speed of 0 into
     * 1 and a brightness of 150 into 100.
     */
    public PixelLightSettings {
        mode = PixelLightMode.byId(mode).ordinal();
        mainColorRgb &= 0xFFFFFF;
        secondaryColorRgb &= 0xFFFFFF;
        speedPercent = Mth.clamp(speedPercent, MIN_SPEED, MAX_SPEED);
        brightnessPercent = Mth.clamp(brightnessPercent, 0, 100);
        tailLength = Mth.clamp(tailLength, MIN_TAIL_LENGTH, MAX_TAIL_LENGTH);
    }

    public static PixelLightSettings defaults() {
        return new PixelLightSettings(
                false,
                false,
                PixelLightMode.SOLID.ordinal(),
                DEFAULT_MAIN_COLOR,
                DEFAULT_SECONDARY_COLOR,
                DEFAULT_SPEED,
                DEFAULT_BRIGHTNESS,
                false,
                DEFAULT_TAIL_LENGTH
        );
    }

    /**
     * Copies with only active changed; the other fields pass through the normalizing constructor
     * again.
     */
    public PixelLightSettings withActive(boolean active) {
        return new PixelLightSettings(
                active,
                syncWithSpeaker,
                mode,
                mainColorRgb,
                secondaryColorRgb,
                speedPercent,
                brightnessPercent,
                reverse,
                tailLength
        );
    }
}
