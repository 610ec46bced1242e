/*
 * Maps a fixed palette of RGB values to translation keys. fromRgb turns a stored int back into a
 * constant, and nextRgb steps through the palette in declaration order. Both compare only the low
 * 24 bits.
 */
package com.example.stagebox.pixel;

public enum PixelLightColor {
    WHITE(0xFFFFFF, "gui.stagebox.pixel_color_white"),
    RED(0xFF4141, "gui.stagebox.pixel_color_red"),
    ORANGE(0xFF9A32, "gui.stagebox.pixel_color_orange"),
    YELLOW(0xFFE35C, "gui.stagebox.pixel_color_yellow"),
    GREEN(0x58FF6E, "gui.stagebox.pixel_color_green"),
    CYAN(0x32F6FF, "gui.stagebox.pixel_color_cyan"),
    BLUE(0x4287FF, "gui.stagebox.pixel_color_blue"),
    PURPLE(0xB077FF, "gui.stagebox.pixel_color_purple"),
    PINK(0xFF4FA3, "gui.stagebox.pixel_color_pink"),
    RAINBOW(0x010101, "gui.stagebox.pixel_color_rainbow");

    private final int rgb;
    private final String translationKey;

    PixelLightColor(int rgb, String translationKey) {
        this.rgb = rgb;
        this.translationKey = translationKey;
    }

    public int rgb() {
        return rgb;
    }

    public String translationKey() {
        return translationKey;
    }

    public boolean isRainbow() {
        return this == RAINBOW;
    }

    /**
     * Only the low 24 bits are compared, so a set alpha byte in the argument is ignored.
     */
    public static boolean isRainbow(int rgb) {
        return (rgb & 0xFFFFFF) == RAINBOW.rgb;
    }

    public static PixelLightColor fromRgb(int rgb) {
        int normalized = rgb & 0xFFFFFF;
        for (PixelLightColor color : values()) {
            if (color.rgb == normalized) {
                return color;
            }
        }
        // Any value outside the palette falls back to WHITE rather than failing.
        return WHITE;
    }

    /**
     * Wraps after the last constant: PINK gives RAINBOW's value and RAINBOW gives WHITE's. An
     * unknown value is read as WHITE, so it yields RED's.
     */
    public static int nextRgb(int rgb) {
        PixelLightColor current = fromRgb(rgb);
        PixelLightColor[] colors = values();
        return colors[(current.ordinal() + 1) % colors.length].rgb;
    }
}
