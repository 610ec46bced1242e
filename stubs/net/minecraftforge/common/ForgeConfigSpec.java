// Stand-in for the Minecraft/Forge type net.minecraftforge.common.ForgeConfigSpec, written from StageBox's calls.
package net.minecraftforge.common;

/** A config spec; StageBox defines no values, so a built spec holds none. */
public class ForgeConfigSpec {
    private ForgeConfigSpec() {}

    public static class Builder {
        public ForgeConfigSpec build() {
            return new ForgeConfigSpec();
        }
    }
}
