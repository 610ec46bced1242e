/*
 * Lists the spark fountain's effect modes with their translation keys, reports which modes read
 * the frequency setting, and maps stored ids back to modes, clamping out-of-range ids to the first
 * or last constant.
 */
package com.example.stagebox.spark;

import net.minecraft.util.Mth;

public enum SparkFountainMode {
    FOUNTAIN("gui.stagebox.spark_mode_fountain"),
    BURST("gui.stagebox.spark_mode_burst"),
    PULSE("gui.stagebox.spark_mode_pulse"),
    DOUBLE("gui.stagebox.spark_mode_double"),
    TRIPLE("gui.stagebox.spark_mode_triple"),
    WAVE("gui.stagebox.spark_mode_wave"),
    BUILDUP("gui.stagebox.spark_mode_buildup"),
    RAPID("gui.stagebox.spark_mode_rapid"),
    TWINKLE("gui.stagebox.spark_mode_twinkle"),
    RANDOM("gui.stagebox.spark_mode_random");

    private final String translationKey;

    SparkFountainMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    public boolean usesFrequency() {
        // FOUNTAIN and TWINKLE are the only modes that ignore frequencyPercent.
        return this != FOUNTAIN && this != TWINKLE;
    }

    public static SparkFountainMode byId(int id) {
        SparkFountainMode[] modes = values();
        return modes[Mth.clamp(id, 0, modes.length - 1)];
    }
}
