/*
 * Lists the three ways a tracking spotlight can aim, each carrying the translation key for its
 * on-screen label.
 */
package com.example.stagebox.spotlight;

import net.minecraft.util.Mth;

public enum TrackingSpotlightMode {
    FIXED("gui.stagebox.tracking_spotlight_mode_fixed"),
    NEAREST_PLAYER("gui.stagebox.tracking_spotlight_mode_nearest"),
    SELECTED_PLAYER("gui.stagebox.tracking_spotlight_mode_selected");

    private final String translationKey;

    TrackingSpotlightMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    /**
     * Clamps the id instead of throwing, so -1 yields FIXED and 7 yields SELECTED_PLAYER.
     */
    public static TrackingSpotlightMode byId(int id) {
        TrackingSpotlightMode[] modes = values();
        return modes[Mth.clamp(id, 0, modes.length - 1)];
    }
}
