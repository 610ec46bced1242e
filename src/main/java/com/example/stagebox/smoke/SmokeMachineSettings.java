/*
 * Holds one smoke machine's configuration as an immutable record whose constructor forces every
 * numeric field into its MIN..MAX range and the mode into a valid SmokeMachineMode ordinal.
 * defaults() builds an inactive CONTINUOUS starting state, and withActive copies all other fields
 * while changing the active flag, so callers change settings by building new records rather than
 * mutating one.
 */
package com.example.stagebox.smoke;

import net.minecraft.util.Mth;

public record SmokeMachineSettings(
        boolean active,
        boolean syncWithSpeaker,
        int mode,
        int densityPercent,
        int outputSpeedPercent,
        int spreadPercent,
        int risePercent,
        int lifetimeTicks,
        int frequencyPercent
) {
    public static final int MIN_DENSITY = 10;
    public static final int MAX_DENSITY = 200;
    public static final int DEFAULT_DENSITY = 100;

    public static final int MIN_OUTPUT_SPEED = 10;
    public static final int MAX_OUTPUT_SPEED = 200;
    public static final int DEFAULT_OUTPUT_SPEED = 100;

    public static final int MIN_SPREAD = 0;
    public static final int MAX_SPREAD = 200;
    public static final int DEFAULT_SPREAD = 75;

    public static final int MIN_RISE = 0;
    public static final int MAX_RISE = 200;
    public static final int DEFAULT_RISE = 60;

    public static final int MIN_LIFETIME_TICKS = 40;
    public static final int MAX_LIFETIME_TICKS = 300;
    public static final int DEFAULT_LIFETIME_TICKS = 120;

    public static final int MIN_FREQUENCY = 10;
    public static final int MAX_FREQUENCY = 200;
    public static final int DEFAULT_FREQUENCY = 100;

    /**
     * Runs on every construction, including defaults() and withActive, so a record can never hold
     * an out-of-range value; for example densityPercent 500 becomes 200 and lifetimeTicks 10
     * becomes 40.
     */
    public SmokeMachineSettings {
        // Round-trips through byId so an invalid mode id such as 12 is stored as SWELL's ordinal
        // 9, not as the raw number.
        mode = SmokeMachineMode.byId(mode).ordinal();
        densityPercent = Mth.clamp(densityPercent, MIN_DENSITY, MAX_DENSITY);
        outputSpeedPercent = Mth.clamp(outputSpeedPercent, MIN_OUTPUT_SPEED, MAX_OUTPUT_SPEED);
        spreadPercent = Mth.clamp(spreadPercent, MIN_SPREAD, MAX_SPREAD);
        risePercent = Mth.clamp(risePercent, MIN_RISE, MAX_RISE);
        lifetimeTicks = Mth.clamp(lifetimeTicks, MIN_LIFETIME_TICKS, MAX_LIFETIME_TICKS);
        frequencyPercent = Mth.clamp(frequencyPercent, MIN_FREQUENCY, MAX_FREQUENCY);
    }

    public static SmokeMachineSettings defaults() {
        return new SmokeMachineSettings(
                false,
                false,
                SmokeMachineMode.CONTINUOUS.ordinal(),
                DEFAULT_DENSITY,
                DEFAULT_OUTPUT_SPEED,
                DEFAULT_SPREAD,
                DEFAULT_RISE,
                DEFAULT_LIFETIME_TICKS,
                DEFAULT_FREQUENCY
        );
    }

    /**
     * Re-running the clamps on already valid values leaves them unchanged, so toggling active
     * never alters the other settings.
     */
    public SmokeMachineSettings withActive(boolean active) {
        return new SmokeMachineSettings(
                active,
                syncWithSpeaker,
                mode,
                densityPercent,
                outputSpeedPercent,
                spreadPercent,
                risePercent,
                lifetimeTicks,
                frequencyPercent
        );
    }
}
