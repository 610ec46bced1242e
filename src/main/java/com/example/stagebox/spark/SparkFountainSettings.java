/*
 * Holds one spark fountain's configuration as an immutable record: the constructor clamps every
 * numeric field into its MIN..MAX range and turns mode and color into valid enum ordinals.
 * defaults() yields an inactive gold FOUNTAIN, and withActive copies the record with only the
 * active flag changed, passing every field back through the same normalisation.
 */
package com.example.stagebox.spark;

import net.minecraft.util.Mth;

public record SparkFountainSettings(
        boolean active,
        boolean syncWithSpeaker,
        int mode,
        int heightBlocks,
        int widthPercent,
        int intensityPercent,
        int densityPercent,
        int durationTicks,
        int frequencyPercent,
        int sparklePercent,
        int color
) {
    public static final int MIN_HEIGHT_BLOCKS = 2;
    public static final int MAX_HEIGHT_BLOCKS = 20;
    public static final int DEFAULT_HEIGHT_BLOCKS = 7;

    public static final int MIN_WIDTH = 25;
    public static final int MAX_WIDTH = 200;
    public static final int DEFAULT_WIDTH = 100;

    public static final int MIN_INTENSITY = 10;
    public static final int MAX_INTENSITY = 200;
    public static final int DEFAULT_INTENSITY = 100;

    /**
     * Density alone allows up to 1000 percent, five times the 200 ceiling of the other percentage
     * fields.
     */
    public static final int MIN_DENSITY = 10;
    public static final int MAX_DENSITY = 1000;
    public static final int DEFAULT_DENSITY = 100;

    public static final int MIN_DURATION_TICKS = 5;
    public static final int MAX_DURATION_TICKS = 100;
    public static final int DEFAULT_DURATION_TICKS = 30;

    public static final int MIN_FREQUENCY = 10;
    public static final int MAX_FREQUENCY = 200;
    public static final int DEFAULT_FREQUENCY = 100;

    public static final int MIN_SPARKLE = 0;
    public static final int MAX_SPARKLE = 200;
    public static final int DEFAULT_SPARKLE = 100;

    /**
     * Executes for every instance, so no SparkFountainSettings can hold raw out-of-range values;
     * heightBlocks 0 becomes 2 and durationTicks 250 becomes 100.
     */
    public SparkFountainSettings {
        // Mode ids past the last constant are stored as RANDOM's ordinal 9, and negative ids as
        // FOUNTAIN's 0.
        mode = SparkFountainMode.byId(mode).ordinal();
        heightBlocks = Mth.clamp(heightBlocks, MIN_HEIGHT_BLOCKS, MAX_HEIGHT_BLOCKS);
        widthPercent = Mth.clamp(widthPercent, MIN_WIDTH, MAX_WIDTH);
        intensityPercent = Mth.clamp(intensityPercent, MIN_INTENSITY, MAX_INTENSITY);
        densityPercent = Mth.clamp(densityPercent, MIN_DENSITY, MAX_DENSITY);
        durationTicks = Mth.clamp(durationTicks, MIN_DURATION_TICKS, MAX_DURATION_TICKS);
        frequencyPercent = Mth.clamp(frequencyPercent, MIN_FREQUENCY, MAX_FREQUENCY);
        sparklePercent = Mth.clamp(sparklePercent, MIN_SPARKLE, MAX_SPARKLE);
        // Colour ids clamp too: -1 stores GOLD (0) and 15 stores RAINBOW (8), so a bad id maps to
        // an end of the list rather than failing.
        color = SparkFountainColor.byId(color).ordinal();
    }

    public static SparkFountainSettings defaults() {
        return new SparkFountainSettings(
                false,
                false,
                SparkFountainMode.FOUNTAIN.ordinal(),
                DEFAULT_HEIGHT_BLOCKS,
                DEFAULT_WIDTH,
                DEFAULT_INTENSITY,
                DEFAULT_DENSITY,
                DEFAULT_DURATION_TICKS,
                DEFAULT_FREQUENCY,
                DEFAULT_SPARKLE,
                SparkFountainColor.GOLD.ordinal()
        );
    }

    /**
     * Because the fields are already clamped, re-normalising them here leaves them as they were.
     */
    public SparkFountainSettings withActive(boolean active) {
        return new SparkFountainSettings(
                active,
                syncWithSpeaker,
                mode,
                heightBlocks,
                widthPercent,
                intensityPercent,
                densityPercent,
                durationTicks,
                frequencyPercent,
                sparklePercent,
                color
        );
    }
}
