/*
 * Lists the smoke machine's playback modes, each tied to a translation key for display, and maps
 * stored integer ids back to modes. Ids follow declaration order, so reordering the constants
 * changes which mode a saved id selects.
 */
package com.example.stagebox.smoke;

import net.minecraft.util.Mth;

public enum SmokeMachineMode {
    CONTINUOUS("gui.stagebox.smoke_mode_continuous"),
    PULSE("gui.stagebox.smoke_mode_pulse"),
    BURST("gui.stagebox.smoke_mode_burst"),
    INTERMITTENT("gui.stagebox.smoke_mode_intermittent"),
    WAVE("gui.stagebox.smoke_mode_wave"),
    RAMP("gui.stagebox.smoke_mode_ramp"),
    ROLLING("gui.stagebox.smoke_mode_rolling"),
    HAZE("gui.stagebox.smoke_mode_haze"),
    RANDOM("gui.stagebox.smoke_mode_random"),
    SWELL("gui.stagebox.smoke_mode_swell");

    private final String translationKey;

    SmokeMachineMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    public static SmokeMachineMode byId(int id) {
        SmokeMachineMode[] modes = values();
        // Out-of-range ids clamp rather than fail: -3 gives CONTINUOUS and 99 gives SWELL.
        return modes[Mth.clamp(id, 0, modes.length - 1)];
    }

    public boolean usesFrequency() {
        return this != CONTINUOUS && this != ROLLING && this != HAZE;
    }
}
