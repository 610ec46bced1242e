// Stand-in for the Minecraft/Forge type net.minecraftforge.fml.loading.FMLPaths, written from StageBox's calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** GAMEDIR = system property stagebox.gameDir, else run/ under the working directory; CONFIGDIR = GAMEDIR/config. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    public static final String GAME_DIR_PROPERTY = "stagebox.gameDir"; // host

    public Path get() {
        String property = System.getProperty(GAME_DIR_PROPERTY);
        // Forge gets this from the launcher instead.
        Path gameDir = (property == null || property.isBlank() ? Paths.get("run") : Paths.get(property))
                .toAbsolutePath().normalize();
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
