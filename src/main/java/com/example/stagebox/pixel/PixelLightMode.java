/*
 * Lists the lighting modes, each with a translation key and three capability flags. byId turns a
 * stored integer index back into a mode by its position in declaration order.
 */
package com.example.stagebox.pixel;

import net.minecraft.util.Mth;

/**
 * Constant order defines the ids byId accepts, so reordering or inserting constants changes which
 * mode an already stored id selects.
 */
public enum PixelLightMode {
    /**
     * The arguments after the key are secondary color, tail length and direction. COMET sets all
     * three, while SOLID, PULSE, COLOR_CYCLE and STROBE set none.
     */
    SOLID("gui.stagebox.pixel_mode_solid", false, false, false),
    CHASE("gui.stagebox.pixel_mode_chase", false, true, true),
    COMET("gui.stagebox.pixel_mode_comet", true, true, true),
    RAINBOW("gui.stagebox.pixel_mode_rainbow", false, false, true),
    RAINBOW_CHASE("gui.stagebox.pixel_mode_rainbow_chase", false, false, true),
    PULSE("gui.stagebox.pixel_mode_pulse", false, false, false),
    ALTERNATE("gui.stagebox.pixel_mode_alternate", true, false, true),
    WIPE("gui.stagebox.pixel_mode_wipe", true, false, true),
    BOUNCE("gui.stagebox.pixel_mode_bounce", true, true, true),
    COLOR_CYCLE("gui.stagebox.pixel_mode_color_cycle", false, false, false),
    SCANNER("gui.stagebox.pixel_mode_scanner", true, true, true),
    TWINKLE("gui.stagebox.pixel_mode_twinkle", true, false, true),
    FILL("gui.stagebox.pixel_mode_fill", true, false, true),
    WAVE("gui.stagebox.pixel_mode_wave", true, false, true),
    RANDOM_CHASE("gui.stagebox.pixel_mode_random_chase", true, true, true),
    STROBE("gui.stagebox.pixel_mode_strobe", false, false, false);

    private final String translationKey;
    private final boolean usesSecondaryColor;
    private final boolean usesTailLength;
    private final boolean usesDirection;

    PixelLightMode(String translationKey, boolean usesSecondaryColor, boolean usesTailLength, boolean usesDirection) {
        this.translationKey = translationKey;
        this.usesSecondaryColor = usesSecondaryColor;
        this.usesTailLength = usesTailLength;
        this.usesDirection = usesDirection;
    }

    public String translationKey() {
        return translationKey;
    }

    public boolean usesSecondaryColor() {
        return usesSecondaryColor;
    }

    public boolean usesTailLength() {
        return usesTailLength;
    }

    public boolean usesDirection() {
        return usesDirection;
    }

    /**
     * Out-of-range ids are clamped rather than rejected: -3 gives SOLID, and 99 gives STROBE, the
     * last of the sixteen constants.
     */
    public static PixelLightMode byId(int id) {
        PixelLightMode[] modes = values();
        return modes[Mth.clamp(id, 0, modes.length - 1)];
    }
}
