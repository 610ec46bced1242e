/*
 * Exposes an empty Forge config spec; the class has no instances.
 */
package com.example.stagebox;

import net.minecraftforge.common.ForgeConfigSpec;

public final class Config {
    public static final ForgeConfigSpec SPEC = new ForgeConfigSpec.Builder().build();

    private Config() {
    }
}
