/*
 * Ten DJ controller variants, each giving a registry id: ORIGINAL maps to dj_controller, and every
 * other variant appends its lower-case name, so BLUE gives dj_controller_blue.
 */
package com.example.stagebox.block;

import java.util.Locale;

public enum DjControllerVariant {
    ORIGINAL,
    BLUE,
    CYAN,
    GREEN,
    ORANGE,
    PINK,
    PURPLE,
    RED,
    WHITE,
    YELLOW;

    public String getRegistryId() {
        return this == ORIGINAL ? "dj_controller" : "dj_controller_" + name().toLowerCase(Locale.ROOT);
    }
}
