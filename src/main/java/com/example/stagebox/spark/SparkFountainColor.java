/*
 * Lists the spark fountain's selectable colours, each with a translation key and a packed 0xRRGGBB
 * value, and maps stored integer ids back to colours by declaration order with clamping.
 */
package com.example.stagebox.spark;

import net.minecraft.util.Mth;

public enum SparkFountainColor {
    GOLD("gui.stagebox.spark_color_gold", 0xFFD25A),
    WHITE("gui.stagebox.spark_color_white", 0xFFFDF2),
    ORANGE("gui.stagebox.spark_color_orange", 0xFF7A24),
    RED("gui.stagebox.spark_color_red", 0xFF3A2F),
    GREEN("gui.stagebox.spark_color_green", 0x69FF65),
    BLUE("gui.stagebox.spark_color_blue", 0x5B7DFF),
    CYAN("gui.stagebox.spark_color_cyan", 0x4DFFFF),
    MAGENTA("gui.stagebox.spark_color_magenta", 0xFF55D7),
    /**
     * RAINBOW carries 0xFFFFFF, so its rgb value alone does not set it apart from a plain white
     * colour.
     */
    RAINBOW("gui.stagebox.spark_color_rainbow", 0xFFFFFF);

    private final String translationKey;
    private final int rgb;

    SparkFountainColor(String translationKey, int rgb) {
        this.translationKey = translationKey;
        this.rgb = rgb;
    }

    public String translationKey() {
        return translationKey;
    }

    public int rgb() {
        return rgb;
    }

    public static SparkFountainColor byId(int id) {
        SparkFountainColor[] colors = values();
        // Ids below 0 give GOLD and ids past the end give RAINBOW.
        return colors[Mth.clamp(id, 0, colors.length - 1)];
    }
}
