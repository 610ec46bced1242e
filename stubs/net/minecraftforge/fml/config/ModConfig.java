// Stand-in for the Minecraft/Forge type net.minecraftforge.fml.config.ModConfig, written from StageBox's calls.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER;
    }
}
